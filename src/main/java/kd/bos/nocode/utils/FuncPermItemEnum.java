package kd.bos.nocode.utils;

/**
 * The permission items a role grants on a no-code form.
 */
public enum FuncPermItemEnum {
    view, input, edit, delete, _import;

    /** The item's id in the role permissions: its name without the leading underscore. */
    public String getId() {
        return name().startsWith("_") ? name().substring(1) : name();
    }
}
