/* Stand-in for the hosting platform: one bill read from an import sheet: its values by field key and the rows it spans. */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private final ImportEntityMapping entityMapping;
    private int dataIndex;
    private int startRowIndex;
    private Integer emptyRowNum;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this(data, startIndex, endIndex, null);
    }

    public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping entityMapping) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.entityMapping = entityMapping;
    }

    /** True when the bill holds no values. */
    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    public JSONObject getData() {
        return data;
    }

    /** The first row (0-based) of the bill. */
    public int getStartIndex() {
        return startIndex;
    }

    /** The last row of the bill. */
    public int getEndIndex() {
        return endIndex;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }

    /** The position of the bill in the sheet. */
    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public void setEmptyRowNum(Integer emptyRowNum) {
        this.emptyRowNum = emptyRowNum;
    }
}
