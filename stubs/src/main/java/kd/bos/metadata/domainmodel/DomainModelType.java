/* Stand-in for the hosting platform: a designer's domain model: the palette of element types, by category. */
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

@JSONType(naming = PropertyNamingStrategy.PascalCase)
public class DomainModelType {
    private String id;
    private LocaleString name;
    private List<Category> categories = new ArrayList<>();

    /** The types a serializer needs for a domain model, the model first. */
    public static List<IDataEntityType> getDomainModelTypeEntityTypes() {
        return Arrays.asList(new DataEntityType(DomainModelType.class), new DataEntityType(Category.class),
                new DataEntityType(ElementType.class), new DataEntityType(Property.class));
    }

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

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    private List<PropertyGroup> propertyGroups = new ArrayList<>();

    /** The groups of the designer's property panel. */
    public List<PropertyGroup> getPropertyGroups() {
        return propertyGroups;
    }

    public void setPropertyGroups(List<PropertyGroup> propertyGroups) {
        this.propertyGroups = propertyGroups;
    }
}
