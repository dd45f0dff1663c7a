/* Stand-in for the hosting platform: the last modifier of a record. */
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {

    /** Filled by the save, so an import does not take it. */
    @Override
    public boolean isImportable() {
        return false;
    }
}
