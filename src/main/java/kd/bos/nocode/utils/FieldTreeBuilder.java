package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * The fields of a form as columns, in design order: those of the main entity, then those of its
 * entries (of kind EntryField). A field whose design says Hidden is not visible.
 */
public class FieldTreeBuilder {
    /** Kinds of fields, by the designer type of the field; the fields of entries are EntryField. */
    public enum FieldType {
        NoCodeRichTextField, NoCodeGraphicDisplayField, NoCodeAttachmentUploadField, NoCodeImageUploadField,
        NoCodeBillNoField, EntryField
    }

    private final String formId;
    private final Set<String> without = new HashSet<>();
    private int top = Integer.MAX_VALUE;

    public FieldTreeBuilder(String formId) {
        this.formId = formId;
    }

    /** Leaves out fields of these kinds. */
    public FieldTreeBuilder withoutFieldTypes(FieldType[] types) {
        Arrays.stream(types).forEach(t -> without.add(t.name()));
        return this;
    }

    /** Keeps the first n columns. */
    public FieldTreeBuilder withTopColumn(int n) {
        top = n;
        return this;
    }

    /** The columns; none for a form without entity design. */
    public List<ShowColumnInfo> build() {
        List<ShowColumnInfo> columns = new ArrayList<>();
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        if (meta == null) {
            return columns;
        }
        String rootId = meta.getRootEntity().getId();
        List<EntityItem<?>> entryFields = new ArrayList<>();
        for (EntityItem<?> item : meta.getItems()) {
            if (!(item instanceof Field)) {
                continue;
            }
            if (item.getParentId() == null || item.getParentId().equals(rootId)) {
                add(columns, item, item.getTypeName());
            } else {
                entryFields.add(item);
            }
        }
        entryFields.forEach(item -> add(columns, item, FieldType.EntryField.name()));
        return columns.size() > top ? new ArrayList<>(columns.subList(0, top)) : columns;
    }

    private void add(List<ShowColumnInfo> columns, EntityItem<?> item, String kind) {
        if (without.contains(kind)) {
            return;
        }
        LocaleString name = item.getName();
        boolean visible = !Boolean.parseBoolean(String.valueOf(item.toDesignMap().get("Hidden")));
        columns.add(new ShowColumnInfo(item.getKey(), name == null ? item.getKey() : name.getLocaleValue(), visible));
    }
}
