package kd.bos.nocode.ext.property.annotations;

/**
 * Reads the {@link PropInfo} of no-code property classes.
 */
public class PropInfoParser {

    /** The field type name of the property class (its own or inherited PropInfo), "" when it has none. */
    public String getPropName(Class<?> propClass) {
        PropInfo info = propClass.getAnnotation(PropInfo.class);
        return info == null ? "" : info.name();
    }
}
