/* Stand-in for the hosting platform: the designed main entity of a form that is no bill (a custom page). */
package kd.bos.metadata.entity;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class MainEntity extends Entity {
    @Override
    public EntityType createEntityType() {
        return new MainEntityType(getKey());
    }
}
