/* Stand-in for the hosting platform: a group of a designer's property panel. */
package kd.bos.metadata.domainmodel;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.entity.LocaleString;

@JSONType(naming = PropertyNamingStrategy.PascalCase)
public class PropertyGroup {
    private String id;
    private String key;
    private LocaleString name;
    private int seq;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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
}
