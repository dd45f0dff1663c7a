/*
 * Base of the single- and multi-select fields, which keeps its options in the design map under
 * CustomContent and reads them lazily into a CustomSelectContent. Edits go to that cached object,
 * and toDesignMap writes it back as a JSON map. setupDynamicProperty turns each option into a
 * ValueMapItem of value and caption on the combo property.
 */
package kd.bos.nocode.ext.metadata.entity.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * A select field of the no-code designer: its options are the designer's "CustomContent".
 */
public abstract class NoCodeSelectItemField<T extends ComboProp> extends Field<T> {
    private static final String CUSTOM_CONTENT = "CustomContent";
    private CustomSelectContent customContent;

    public CustomSelectContent getCustomContent() {
        // Parsed only once, by a JSON round trip, and a missing entry gives an empty option list;
        // later changes to the design map are not seen here.
        if (customContent == null) {
            Object content = get(CUSTOM_CONTENT);
            customContent = content == null ? new CustomSelectContent()
                    : JSON.parseObject(JSON.toJSONString(content), CustomSelectContent.class);
        }
        return customContent;
    }

    public void setCustomContent(CustomSelectContent customContent) {
        this.customContent = customContent;
    }

    @Override
    public Map<String, Object> toDesignMap() {
        if (customContent != null) {
            put(CUSTOM_CONTENT, JSON.parseObject(JSON.toJSONString(customContent)));
        }
        return super.toDesignMap();
    }

    @Override
    protected void setupDynamicProperty(T prop) {
        List<ValueMapItem> items = new ArrayList<>();
        for (SelectItem op : getCustomContent().getOps()) {
            items.add(new ValueMapItem(op.getValue(), op.getLabel()));
        }
        prop.setComboItems(items);
    }
}
