/* Stand-in for the hosting platform: a field that refers to base data. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IBasedataField {
    /** The entity type of the referenced base data. */
    IDataEntityType getComplexType();
}
