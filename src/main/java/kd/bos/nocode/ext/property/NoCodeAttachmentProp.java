package kd.bos.nocode.ext.property;

import kd.bos.entity.property.AttachmentProp;

/**
 * The attachment field of a no-code form. The REST filter reads it through its
 * {@code <field>.fbasedataid.name} path (see FilterVisitor).
 */
public class NoCodeAttachmentProp extends AttachmentProp {
}
