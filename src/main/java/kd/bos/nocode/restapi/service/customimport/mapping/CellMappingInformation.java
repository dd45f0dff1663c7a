/*
 * A plain holder with no logic of its own: each setter stores the value it is given, so any
 * reference field, the picture set included, can be set to null. ExcelRowMappingInformation keeps
 * these per row, keyed by column index text. The Excel-create preview reads only seq and cellValue
 * from them.
 */
package kd.bos.nocode.restapi.service.customimport.mapping;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One cell of a custom import preview: its column (seq), its text and, once the user's mapping is
 * applied, the form field it goes to, the resolved option values or referenced bill ids, the
 * pictures anchored on it and the error found in it.
 */
public class CellMappingInformation {
    /**
     * Column index as decimal text. The Excel-create preview parses it and adds one, so seq "0"
     * gives the field key field1.
     */
    private String seq;
    /**
     * May be null; the Excel-create preview reads a null value as "".
     */
    private String cellValue;
    private String billFieldId;
    private String selectValue;
    private String refBillId;
    private String errMessage;
    private boolean error;
    private boolean dataAutoOptions;
    /**
     * Starts as an empty LinkedHashSet, so pictures keep the order they were added in.
     */
    private Set<PictureInformation> pictureInformations = new LinkedHashSet<>();

    public CellMappingInformation() {
    }

    /**
     * Sets only position and text; the mapping fields stay null and both flags false.
     */
    public CellMappingInformation(String seq, String cellValue) {
        this.seq = seq;
        this.cellValue = cellValue;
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

    public Set<PictureInformation> getPictureInformations() {
        return pictureInformations;
    }

    /**
     * Stores the given set itself, so later changes to that set show here.
     */
    public void setPictureInformations(Set<PictureInformation> pictureInformations) {
        this.pictureInformations = pictureInformations;
    }
}
