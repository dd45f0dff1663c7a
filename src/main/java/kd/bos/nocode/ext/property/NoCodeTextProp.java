/*
 * A no-code text field property that holds two designer settings, a password flag and a maximum
 * length, as plain bean fields with getters and setters.
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.TextProp;
import kd.bos.nocode.ext.property.annotations.PropInfo;

/**
 * A no-code text field; a password field hides its value.
 */
@PropInfo(name = "文本")
public class NoCodeTextProp extends TextProp implements NoCodeProp {
    /**
     * False until set; this class only stores the flag.
     */
    private boolean password;
    /**
     * Stays 0 until set, and the setter accepts any int unchecked.
     */
    private int maxLength;

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
