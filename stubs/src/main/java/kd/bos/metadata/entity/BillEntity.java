/* Stand-in for the hosting platform: the designed main entity of a bill form. */
package kd.bos.metadata.entity;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;

public class BillEntity extends Entity {
    @Override
    public EntityType createEntityType() {
        return new BillEntityType(getKey());
    }
}
