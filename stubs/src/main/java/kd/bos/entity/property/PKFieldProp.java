/* Stand-in for the hosting platform: a field kind that can be an entity's primary key (long or varchar). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public interface PKFieldProp extends ISimpleProperty {

    /** Tells whether a key value is empty (a new data entity): null, "" or 0. */
    default ValueComparator getValueComparator() {
        return new ValueComparator();
    }

    /** The empty-value test of a key. */
    class ValueComparator {
        /** True when the value is empty: the data entity has no key yet. */
        public boolean compareValue(Object value) {
            return value == null || "".equals(value) || Long.valueOf(0L).equals(value);
        }
    }
}
