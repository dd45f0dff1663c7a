/* Stand-in for the hosting platform: a field as the import and export see it. */
package kd.bos.entity.property;

public interface IFieldHandle {
    /** True when an import may fill the field. */
    default boolean isImportable() {
        return true;
    }

    /** True when an export writes the field. */
    default boolean isExportable() {
        return true;
    }
}
