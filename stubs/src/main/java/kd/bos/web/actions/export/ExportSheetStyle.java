/* Stand-in for the hosting platform: the cell styles of an exported or template workbook. */
package kd.bos.web.actions.export;

import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
    private final SXSSFWorkbook wb;

    public ExportSheetStyle(SXSSFWorkbook wb) {
        this.wb = wb;
    }

    /** A grey bold heading. */
    public CellStyle getTitleStyle() {
        return title(IndexedColors.BLACK);
    }

    /** The heading of a required column: red bold text. */
    public CellStyle getTitleMustInputStyle() {
        return title(IndexedColors.RED);
    }

    /** Text ("@" format). */
    public CellStyle getTextStyle() {
        return format("@");
    }

    public CellStyle getDateStyle() {
        return format("yyyy-mm-dd");
    }

    public CellStyle getDatetimeStyle() {
        return format("yyyy-mm-dd hh:mm:ss");
    }

    /** A number with as many decimals as the format's "precision". */
    public CellStyle getDecimalStyle(SXSSFWorkbook workbook, Map<String, Object> decimalFormat) {
        Object precision = decimalFormat == null ? null : decimalFormat.get("precision");
        int scale = precision instanceof Number ? ((Number) precision).intValue() : 2;
        return format(scale <= 0 ? "0" : "0." + "0".repeat(scale));
    }

    /** Text on a yellow ground. */
    public CellStyle getTextHighLightStyle() {
        CellStyle style = getTextStyle();
        style.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    private CellStyle title(IndexedColors color) {
        CellStyle style = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(color.getIndex());
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    private CellStyle format(String pattern) {
        CellStyle style = wb.createCellStyle();
        style.setDataFormat(wb.createDataFormat().getFormat(pattern));
        return style;
    }
}
