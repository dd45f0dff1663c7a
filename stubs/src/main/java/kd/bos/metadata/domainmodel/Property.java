/* Stand-in for the hosting platform: a property of an element type, with its editor in the designer. */
package kd.bos.metadata.domainmodel;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.entity.LocaleString;

@JSONType(naming = PropertyNamingStrategy.PascalCase)
public class Property {
    private LocaleString name;
    private String propertyName;
    private String groupId;
    private int groupSubSeq;
    private String group;
    private Map<String, Object> editor;
    private Map<String, Object> hide;
    private Map<String, Object> action;
    private List<Map<String, Object>> validators;
    private LocaleString description;
    private int seq;
    private boolean readOnly;
    private String tag;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getGroupSubSeq() {
        return groupSubSeq;
    }

    public void setGroupSubSeq(int groupSubSeq) {
        this.groupSubSeq = groupSubSeq;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Map<String, Object> getEditor() {
        return editor;
    }

    public void setEditor(Map<String, Object> editor) {
        this.editor = editor;
    }

    public Map<String, Object> getHide() {
        return hide;
    }

    public void setHide(Map<String, Object> hide) {
        this.hide = hide;
    }

    public Map<String, Object> getAction() {
        return action;
    }

    public void setAction(Map<String, Object> action) {
        this.action = action;
    }

    public List<Map<String, Object>> getValidators() {
        return validators;
    }

    public void setValidators(List<Map<String, Object>> validators) {
        this.validators = validators;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
