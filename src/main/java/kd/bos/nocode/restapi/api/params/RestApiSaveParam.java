package kd.bos.nocode.restapi.api.params;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An insert or update (POST with {"data":[...]}); each item of the data list is one record.
 */
public class RestApiSaveParam extends RestApiParam<List<Map<String, Object>>> {

    private List<Map<String, Object>> dataList = new ArrayList<>();

    /** The records to save; never null. */
    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList == null ? new ArrayList<>() : new ArrayList<>(dataList);
    }

    public boolean isEmptyOfDataList() {
        return dataList.isEmpty();
    }
}
