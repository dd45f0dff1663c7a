/* Stand-in for the hosting platform: an attachment field, whose rows refer to bd_attachment records. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class AttachmentProp extends DynamicCollectionProperty {
}
