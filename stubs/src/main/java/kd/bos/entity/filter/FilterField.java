/* Stand-in for the hosting platform: a field a filter may compare, by its full path from the main entity. */
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FilterField {
    private final IDataEntityProperty fieldProp;
    private final LocaleString caption;
    private String fullFieldName;

    /** A field of a property; fullFieldName is its path ("title", "ref.name"). */
    public FilterField(IDataEntityProperty fieldProp, String fullFieldName) {
        this.fieldProp = fieldProp;
        this.caption = fieldProp instanceof DynamicProperty ? ((DynamicProperty) fieldProp).getDisplayName() : null;
        this.fullFieldName = fullFieldName;
    }

    /** A field with no property of its own (a virtual field). */
    public FilterField(LocaleString caption, String fieldName, String refEntityId, String refPropName, int level) {
        this.fieldProp = null;
        this.caption = caption;
        this.fullFieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** The property the path starts from; here the field's own property. */
    public IDataEntityProperty getSrcFieldProp() {
        return fieldProp;
    }

    /** True for a field stored nowhere (a property without a column). */
    public boolean isFieldPropAliasEmpty() {
        return fieldProp instanceof DynamicProperty && (((DynamicProperty) fieldProp).isDbIgnore()
                || ((DynamicProperty) fieldProp).getAlias() == null || ((DynamicProperty) fieldProp).getAlias().isEmpty());
    }
}
