/* Stand-in for the hosting platform: a designer element, kept as the designer's JSON map of PascalCase keys. */
package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {
    public static final String TYPE = "_Type_";
    private static final String[] PACKAGES = {
            "kd.bos.nocode.ext.metadata.entity.field.", "kd.bos.nocode.ext.metadata.entity.",
            "kd.bos.nocode.ext.metadata.form.control.", "kd.bos.nocode.ext.metadata.form.",
            "kd.bos.metadata.entity.commonfield.", "kd.bos.metadata.entity.",
            "kd.bos.metadata.form.control.", "kd.bos.metadata.form."};

    protected final Map<String, Object> data = new LinkedHashMap<>();

    protected Object get(String key) {
        return data.get(key);
    }

    protected void put(String key, Object value) {
        data.put(key, value);
    }

    protected String getText(String key) {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    public String getId() {
        return getText("Id");
    }

    public void setId(String id) {
        put("Id", id);
    }

    public String getKey() {
        return getText("Key");
    }

    public void setKey(String key) {
        put("Key", key);
    }

    public String getParentId() {
        return getText("ParentId");
    }

    public void setParentId(String parentId) {
        put("ParentId", parentId);
    }

    @SuppressWarnings("unchecked")
    public LocaleString getName() {
        Object name = data.get("Name");
        if (name instanceof Map) {
            return LocaleString.fromMap((Map<String, String>) name);
        }
        return name == null ? null : new LocaleString(name.toString());
    }

    public void setName(LocaleString name) {
        put("Name", name == null ? null : new LinkedHashMap<>(name));
    }

    /** The designer JSON of this element. */
    public Map<String, Object> toDesignMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE, getTypeName());
        map.putAll(data);
        return map;
    }

    /** Makes the element its "_Type_" names (searched in the no-code and platform packages), else the fallback. */
    public static AbstractElement fromDesignMap(Map<String, Object> map, Class<? extends AbstractElement> fallback) {
        String type = (String) map.get(TYPE);
        AbstractElement element = null;
        if (type != null) {
            for (String pkg : PACKAGES) {
                try {
                    Class<?> cls = Class.forName(pkg + type);
                    if (fallback.isAssignableFrom(cls)) {
                        element = (AbstractElement) cls.getDeclaredConstructor().newInstance();
                        break;
                    }
                } catch (ReflectiveOperationException e) {
                    // not in this package
                }
            }
        }
        if (element == null) {
            try {
                element = fallback.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!TYPE.equals(entry.getKey())) {
                element.data.put(entry.getKey(), entry.getValue());
            }
        }
        element.typeName = type;
        return element;
    }

    private String typeName;

    /** The designer type of this element ("_Type_"). */
    public String getTypeName() {
        return typeName == null ? getClass().getSimpleName() : typeName;
    }
}
