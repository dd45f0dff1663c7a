/* Stand-in for the hosting platform: the kinds of runtime metadata rows in T_META_ENTITY. */
package kd.bos.entity;

public enum RuntimeMetaType {
    NOCODE(7);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
