/* Stand-in for the hosting platform: an attachment field, a multi-select reference whose rows refer to bd_attachment records. */
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
