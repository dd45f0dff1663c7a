package kd.bos.nocode.restapi.service.sys.common.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * One section of the API doc: its title, its items and its samples.
 */
public class ApiInfoNewDO {
    private String title;
    private final List<Item> items = new ArrayList<>();
    private final List<PreviewInfo> previewInfos = new ArrayList<>();

    public ApiInfoNewDO() {
    }

    public ApiInfoNewDO(String title) {
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Item> getItems() {
        return items;
    }

    public List<PreviewInfo> getPreviewInfos() {
        return previewInfos;
    }

    /** The section as an answer row: {title, items, previewInfos}, items and samples as plain maps. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("title", title);
        map.put("items", JSON.toJSON(items));
        map.put("previewInfos", JSON.toJSON(previewInfos));
        return map;
    }
}
