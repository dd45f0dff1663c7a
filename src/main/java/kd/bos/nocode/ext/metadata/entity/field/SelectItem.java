/*
 * Holds one option of a select field as the CustomContent JSON stores it; NoCodeSelectItemField
 * turns its value and label into a combo item.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * One option of a select field: its value, caption and background colour.
 */
public class SelectItem {
    private String value;
    private LocaleString label;
    private String bgc;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getLabel() {
        return label;
    }

    public void setLabel(LocaleString label) {
        this.label = label;
    }

    public String getBgc() {
        return bgc;
    }

    public void setBgc(String bgc) {
        this.bgc = bgc;
    }
}
