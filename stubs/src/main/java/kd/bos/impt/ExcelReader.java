/* Stand-in for the hosting platform: reads an xlsx workbook row by row into a SheetHandler. */
package kd.bos.impt;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.exception.KDBizException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {

    /**
     * Hands every row of each sheet (0-based, missing rows as empty ones) to the handler, then
     * ends its document. A KDBizException with code NEXT_SHEET from the handler stops the current
     * sheet. With {@code firstSheetOnly} only the first sheet is read.
     */
    public void read(InputStream in, SheetHandler handler, boolean firstSheetOnly) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Sheet sheet : wb) {
                handler.setRowCount(sheet.getLastRowNum() + 1);
                try {
                    for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                        Map<Integer, String> data = new TreeMap<>();
                        Row row = sheet.getRow(r);
                        for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                            Cell cell = row.getCell(c);
                            String text = cell == null ? "" : cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)
                                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue())
                                : formatter.formatCellValue(cell);
                            if (!text.isEmpty()) {
                                data.put(c, text);
                            }
                        }
                        handler.handleRow(new SheetHandler.ParsedRow(r, data));
                    }
                } catch (KDBizException e) {
                    if (e.getErrorCode() == null || !"NEXT_SHEET".equals(e.getErrorCode().getCode())) {
                        throw e;
                    }
                }
                handler.endDocument();
                if (firstSheetOnly) {
                    break;
                }
            }
        }
    }
}
