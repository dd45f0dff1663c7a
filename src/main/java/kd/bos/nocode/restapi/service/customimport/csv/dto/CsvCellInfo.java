package kd.bos.nocode.restapi.service.customimport.csv.dto;

/**
 * One cell of a CSV import preview: its column (seq, relative to the start column), its text and,
 * once mapped, its form field, resolved option values or referenced bill ids and its error.
 * {@code rowTag} marks the column appended for the 新增/替换/标签 tag.
 */
public class CsvCellInfo {
    private String seq;
    private String cellValue;
    private String billFieldId;
    private String selectValue;
    private String refBillId;
    private String errMessage;
    private boolean error;
    private boolean dataAutoOptions;
    private boolean rowTag;

    public CsvCellInfo() {
    }

    public CsvCellInfo(String seq, String cellValue, boolean rowTag) {
        this.seq = seq;
        this.cellValue = cellValue;
        this.rowTag = rowTag;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    public String getBillFieldId() {
        return billFieldId;
    }

    public void setBillFieldId(String billFieldId) {
        this.billFieldId = billFieldId;
    }

    public String getSelectValue() {
        return selectValue;
    }

    public void setSelectValue(String selectValue) {
        this.selectValue = selectValue;
    }

    public String getRefBillId() {
        return refBillId;
    }

    public void setRefBillId(String refBillId) {
        this.refBillId = refBillId;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isDataAutoOptions() {
        return dataAutoOptions;
    }

    public void setDataAutoOptions(boolean dataAutoOptions) {
        this.dataAutoOptions = dataAutoOptions;
    }

    public boolean isRowTag() {
        return rowTag;
    }

    public void setRowTag(boolean rowTag) {
        this.rowTag = rowTag;
    }
}
