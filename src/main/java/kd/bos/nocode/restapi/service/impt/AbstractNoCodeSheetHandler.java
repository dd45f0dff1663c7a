package kd.bos.nocode.restapi.service.impt;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.impt.SheetHandler;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;

/**
 * The SAX row parser of one xlsx worksheet, fed the sheet XML that POI's XSSFReader hands out.
 * Each {@code <row>} becomes a {@link SheetHandler.ParsedRow}: its 0-based row number and its
 * non-empty cell texts keyed by 0-based column, handed to {@link #handleRow} in sheet order; rows
 * the XML leaves out between two rows come as empty rows, so a blank line is seen as one. Cell
 * texts: shared and inline strings as written; booleans TRUE/FALSE; numbers in plain notation to
 * 15 significant digits; numbers in a date style as yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss when they
 * hold a time of day; formula results as cached; errors as their code (#DIV/0!).
 */
public abstract class AbstractNoCodeSheetHandler extends SheetHandler {
    private SharedStringsTable sharedStringsTable;
    private StylesTable stylesTable;
    private String sheetName;
    private final Map<String, CommentsTable> sheetComments = new HashMap<>();

    private Map<Integer, String> rowData = new TreeMap<>();
    private int rowNum = -1;
    private int colNum;
    private String cellType;
    private String cellStyle;
    private final StringBuilder text = new StringBuilder();
    private boolean inText;
    private boolean inPhonetic;

    public void setSharedStringsTable(SharedStringsTable sharedStringsTable) {
        this.sharedStringsTable = sharedStringsTable;
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void addSheetComments(String sheetName, CommentsTable comments) {
        sheetComments.put(sheetName, comments);
    }

    @Override
    public void startDocument() {
        rowNum = -1;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        switch (name(localName, qName)) {
            case "dimension":
                String ref = attrs.getValue("ref");
                if (ref != null) {
                    setRowCount(Integer.parseInt(ref.substring(ref.indexOf(':') + 1).replaceAll("[A-Z$]", "")));
                }
                break;
            case "row":
                String r = attrs.getValue("r");
                int num = r == null ? rowNum + 1 : Integer.parseInt(r) - 1;
                while (rowNum + 1 < num) {
                    handleRow(new ParsedRow(++rowNum, new TreeMap<>()));
                }
                rowNum = num;
                rowData = new TreeMap<>();
                colNum = -1;
                break;
            case "c":
                String cell = attrs.getValue("r");
                colNum = cell == null ? colNum + 1 : colIndex(cell);
                cellType = attrs.getValue("t");
                cellStyle = attrs.getValue("s");
                text.setLength(0);
                break;
            case "v":
            case "t":
                inText = !inPhonetic;
                break;
            case "rPh":
                inPhonetic = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        switch (name(localName, qName)) {
            case "v":
            case "t":
                inText = false;
                break;
            case "rPh":
                inPhonetic = false;
                break;
            case "c":
                String value = cellText(text.toString());
                if (!value.isEmpty()) {
                    rowData.put(colNum, value);
                }
                break;
            case "row":
                handleRow(new ParsedRow(rowNum, rowData));
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inText) {
            text.append(ch, start, length);
        }
    }

    private String cellText(String raw) {
        if (raw.isEmpty()) {
            return raw;
        }
        if (cellType == null || "n".equals(cellType)) {
            return number(raw);
        }
        switch (cellType) {
            case "s":
                return sharedStringsTable.getItemAt(Integer.parseInt(raw.trim())).getString();
            case "b":
                return "1".equals(raw.trim()) ? "TRUE" : "FALSE";
            default:
                return raw;
        }
    }

    /** A number as text, or its date when the cell's style is a date format. */
    private String number(String raw) {
        double d = Double.parseDouble(raw);
        if (cellStyle != null && stylesTable != null) {
            XSSFCellStyle style = stylesTable.getStyleAt(Integer.parseInt(cellStyle));
            if (style != null && DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())
                    && DateUtil.isValidExcelDate(d)) {
                String pattern = d % 1 == 0 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                return new SimpleDateFormat(pattern).format(DateUtil.getJavaDate(d));
            }
        }
        return new BigDecimal(raw).round(new MathContext(15)).stripTrailingZeros().toPlainString();
    }

    /** The 0-based column of a cell reference: "A1" 0, "AB7" 27. */
    private static int colIndex(String ref) {
        int col = 0;
        for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
            col = col * 26 + (ref.charAt(i) - 'A' + 1);
        }
        return col - 1;
    }

    private static String name(String localName, String qName) {
        return localName != null && !localName.isEmpty() ? localName : qName.substring(qName.indexOf(':') + 1);
    }
}
