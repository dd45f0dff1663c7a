package kd.bos.nocode.ext.metadata.form.control;

/**
 * The layout control of an image field; FileMaxSize, in MB, overrides the field's limit.
 */
public class NoCodeImageUploadFieldAp extends NoCodeFieldAp {
    public String getFileMaxSize() {
        String size = getText("FileMaxSize");
        return size == null || size.isEmpty() ? "0" : size;
    }
}
