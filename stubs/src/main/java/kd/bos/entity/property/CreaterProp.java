/* Stand-in for the hosting platform: the creator of a record. */
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {

    /** Filled by the save, so an import does not take it. */
    @Override
    public boolean isImportable() {
        return false;
    }
}
