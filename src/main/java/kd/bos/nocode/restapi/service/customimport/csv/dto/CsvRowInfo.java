package kd.bos.nocode.restapi.service.customimport.csv.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a CSV import preview: its cells in column order, its row number (relative to the
 * start row), the bill it replaces and its errors.
 */
public class CsvRowInfo {
    private List<CsvCellInfo> cellInfos = new ArrayList<>();
    private String rowSeq;
    private String billId;
    private String rowErrMsg;
    private boolean error;

    public List<CsvCellInfo> getCellInfos() {
        return cellInfos;
    }

    public void setCellInfos(List<CsvCellInfo> cellInfos) {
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
