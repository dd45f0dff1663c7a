package kd.bos.nocode.restapi.service.customimport.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a custom import preview: its cells keyed by column index text (plus "rowTag", the
 * 新增/替换 tag, once mapped) in column order, its row number, the bill it replaces and its errors.
 */
public class ExcelRowMappingInformation {
    private Map<String, CellMappingInformation> cellInfos = new LinkedHashMap<>();
    private String rowSeq;
    private String billId;
    private String rowErrMsg;
    private boolean error;

    public ExcelRowMappingInformation() {
    }

    public ExcelRowMappingInformation(Map<String, CellMappingInformation> cellInfos) {
        this.cellInfos = cellInfos;
    }

    public Map<String, CellMappingInformation> getCellInfos() {
        return cellInfos;
    }

    public void setCellInfos(Map<String, CellMappingInformation> cellInfos) {
        this.cellInfos = cellInfos;
    }

    public String getRowSeq() {
        return rowSeq;
    }

    public void setRowSeq(String rowSeq) {
        this.rowSeq = rowSeq;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getRowErrMsg() {
        return rowErrMsg;
    }

    public void setRowErrMsg(String rowErrMsg) {
        this.rowErrMsg = rowErrMsg;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
