/* Stand-in for the hosting platform: the key of a base-data lookup: the base entity, the field looked up and its value. */
package kd.bos.entity.datamodel;

import java.util.Objects;

public class BasedataItem {
    private final String entityNumber;
    private final String field;
    private final Object value;

    public BasedataItem(String entityNumber, String field, Object value) {
        this.entityNumber = entityNumber;
        this.field = field;
        this.value = value;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasedataItem)) {
            return false;
        }
        BasedataItem other = (BasedataItem) o;
        return Objects.equals(entityNumber, other.entityNumber) && Objects.equals(field, other.field)
                && Objects.equals(String.valueOf(value), String.valueOf(other.value));
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, field, String.valueOf(value));
    }
}
