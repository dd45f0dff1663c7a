/* Stand-in for the hosting platform: a category of a designer's palette. */
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.entity.LocaleString;

@JSONType(naming = PropertyNamingStrategy.PascalCase)
public class Category {
    private String id;
    private LocaleString name;
    private int seq;
    private List<ElementType> elementTypes = new ArrayList<>();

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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<ElementType> getElementTypes() {
        return elementTypes;
    }

    public void setElementTypes(List<ElementType> elementTypes) {
        this.elementTypes = elementTypes;
    }

    private boolean visible = true;

    /** False for a category the palette does not show (its element types are used in designs only). */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
