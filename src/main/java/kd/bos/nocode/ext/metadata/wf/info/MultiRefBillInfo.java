package kd.bos.nocode.ext.metadata.wf.info;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * The value of a new-bill loop setting that copies a property of each looped record:
 * "multiRefBillInfo:" followed by {formId, propertyName, value}.
 */
public class MultiRefBillInfo {
    private static final String PREFIX = "multiRefBillInfo:";
    private String formId;
    private String propertyName;
    private String value;

    public static boolean isInfo(String text) {
        return text != null && text.startsWith(PREFIX);
    }

    /** The info of the text, or null when it is none or does not parse. */
    public static MultiRefBillInfo decodeMultiRefBillInfo(String text) {
        if (!isInfo(text)) {
            return null;
        }
        try {
            return JSON.parseObject(text.substring(PREFIX.length()), MultiRefBillInfo.class);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The form of the looped records. */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The property copied from each looped record. */
    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /** The loop variable the setting belongs to. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
