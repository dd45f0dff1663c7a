/* Stand-in for the hosting platform: the primary key field; its type is Long or String per entity. */
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
    public PKFieldProp(Class<?> keyType) {
        setPropertyType(keyType);
        setPrimaryKey(true);
    }
}
