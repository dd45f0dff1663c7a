package kd.bos.nocode.restapi.service.impt;

/**
 * An int handed to checks by reference: the row their messages are logged at.
 */
public class ReferenceInteger {
    private int value;

    public ReferenceInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
