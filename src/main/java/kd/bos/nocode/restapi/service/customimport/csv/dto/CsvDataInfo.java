package kd.bos.nocode.restapi.service.customimport.csv.dto;

import java.util.ArrayList;
import java.util.List;

/** A CSV import preview: the header row, one page of data rows and the count of all data rows. */
public class CsvDataInfo {
    private CsvRowInfo importHead;
    private List<CsvRowInfo> importRows = new ArrayList<>();
    private int totalRow;

    public CsvRowInfo getImportHead() {
        return importHead;
    }

    public void setImportHead(CsvRowInfo importHead) {
        this.importHead = importHead;
    }

    public List<CsvRowInfo> getImportRows() {
        return importRows;
    }

    public void setImportRows(List<CsvRowInfo> importRows) {
        this.importRows = importRows;
    }

    public int getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(int totalRow) {
        this.totalRow = totalRow;
    }
}
