/* Stand-in for the hosting platform: a field property. */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
    public CreateDateProp() {
        setPropertyType(java.util.Date.class);
    }

    /** Filled by the save, so an import does not take it. */
    @Override
    public boolean isImportable() {
        return false;
    }
}
