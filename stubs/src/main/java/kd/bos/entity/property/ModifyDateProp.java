/* Stand-in for the hosting platform: when a record was last changed; the save sets it. */
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {

    /** Filled by the save, so an import does not take it. */
    @Override
    public boolean isImportable() {
        return false;
    }
}
