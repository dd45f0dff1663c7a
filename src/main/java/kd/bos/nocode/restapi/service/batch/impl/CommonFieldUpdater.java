/*
 * Writes pending values into a field kept either as one value or as a comma-separated list. add
 * merges the new values with the stored ones and sorts them, update overwrites the field, and
 * replace does text substitution on the first pending value. add and update both store through
 * updateValue, which chooses null, a single value or a joined string from the list size.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import com.google.common.base.Splitter;
import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;
import kd.bos.nocode.restapi.service.batch.pojo.PendingFieldValue;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CommonFieldUpdater extends AbstractFieldUpdater {
    @Override
    protected void doAdd(DynamicObject dynObj, PendingField pendingField) {
        String fieldName = pendingField.getField();
        Object oldValue = dynObj.get(fieldName);
        List<Object> fieldValues = getConvertedFieldValues(pendingField);
        if (Objects.isNull(oldValue)) {
            // 原本没有值，直接赋值
            // 处理空值、单选与多选
            updateValue(dynObj, fieldName, fieldValues);
        } else {
            // The stored value is split on commas and blank pieces are dropped, so "a,,b" becomes
            // [a, b].
            List<String> oldValueList = new ArrayList<>(Splitter.on(",").splitToList(oldValue.toString()));
            oldValueList = oldValueList.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
            // 与原有数据取并集
            List<Object> unionFieldValues = getUnionFieldValues(oldValueList, fieldValues);
            // Natural ordering, so every element must be comparable with the others.
            Collections.sort(unionFieldValues);
            // 处理空值、单选与多选
            updateValue(dynObj, fieldName, unionFieldValues);
        }
    }

    @Override
    protected void doUpdate(DynamicObject dynObj, PendingField pendingField) {
        List<Object> fieldValues = getConvertedFieldValues(pendingField);
        updateValue(dynObj, pendingField.getField(), fieldValues);
    }

    @Override
    protected void doReplace(DynamicObject dynObj, PendingField pendingField) {
        String fieldName = pendingField.getField();
        List<PendingFieldValue> values = pendingField.getValue();
        // An empty value list leaves the field unchanged.
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        // Only the first pending value is used; its field value must be a String and its search
        // text is the part to replace.
        PendingFieldValue value = values.get(0);
        String fieldValue = (String) value.getFieldValue();
        String search = value.getSearch();
        String oldValue = dynObj.getString(fieldName);
        // Replaces every occurrence, so "a-b-a" with search "a" and value "x" becomes "x-b-x"; a
        // null field stays null.
        String newValue = oldValue == null ? null : oldValue.replace(search, fieldValue);
        dynObj.set(fieldName, newValue);
    }

    private List<Object> getUnionFieldValues(List<String> oldValueList, List<Object> fieldValues) {
        List<Object> unionFieldValues = new ArrayList<>(oldValueList);
        fieldValues.forEach(fieldValue -> {
            if (!unionFieldValues.contains(fieldValue)) {
                unionFieldValues.add(fieldValue);
            }
        });
        return unionFieldValues;
    }

    /**
     * An empty list stores null, one element is stored as it is, and more are joined by their
     * toString with commas, so [1, 2, 3] becomes "1,2,3".
     */
    private void updateValue(DynamicObject dynObj, String fieldName, List<Object> newValues) {
        if (CollectionUtils.isEmpty(newValues)) {
            dynObj.set(fieldName, null);
        } else if (newValues.size() == 1) {
            Object fieldValue = newValues.get(0);
            dynObj.set(fieldName, fieldValue);
        } else {
            String strValue = newValues.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining(","));
            dynObj.set(fieldName, strValue);
        }
    }
}
