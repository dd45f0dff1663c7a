/*
 * Declares the attachment field of the no-code designer and builds its runtime property. That
 * property is a NoCodeAttachmentProp whose item type is a row table named by the field key, and
 * each row holds a long primary key and a reference to one bd_attachment record.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;

/**
 * An attachment field of the no-code designer: its rows refer to the uploaded files (bd_attachment) by fbasedataid.
 */
public class NoCodeAttachmentUploadField extends Field<NoCodeAttachmentProp> {
    @Override
    protected NoCodeAttachmentProp createDynamicProperty() {
        return new NoCodeAttachmentProp();
    }

    @Override
    protected void setupDynamicProperty(NoCodeAttachmentProp prop) {
        EntryType rows = new EntryType(getKey());
        LongProp pk = new LongProp();
        // fpkid is the row key and fbasedataid holds the attachment record, so one field value can
        // list several files.
        pk.setPrimaryKey(true);
        pk.setName("id");
        pk.setAlias("fpkid");
        rows.addProperty(pk);
        BasedataProp file = new BasedataProp();
        file.setName("fbasedataid");
        file.setAlias("fbasedataid");
        file.setBaseEntityId("bd_attachment");
        rows.addProperty(file);
        prop.setItemType(rows);
        prop.setBaseEntityId("bd_attachment");
    }
}
