/* Stand-in for the hosting platform: an element type of a designer's palette (a field or control kind) and its properties. */
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.entity.LocaleString;

@JSONType(naming = PropertyNamingStrategy.PascalCase)
public class ElementType {
    private String id;
    private LocaleString name;
    private Map<String, Object> accept;
    private String baseType;
    private String apType;
    private String packageName;
    private List<Property> properties = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> getAccept() {
        return accept;
    }

    public void setAccept(Map<String, Object> accept) {
        this.accept = accept;
    }

    public String getBaseType() {
        return baseType;
    }

    public void setBaseType(String baseType) {
        this.baseType = baseType;
    }

    public String getApType() {
        return apType;
    }

    public void setApType(String apType) {
        this.apType = apType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
