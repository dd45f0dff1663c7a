/*
 * Checks the custom import's xlsx and CSV readers on files put into the temporary file cache. The
 * Excel test writes a workbook with Apache POI: a title line, a header row, two data rows, an
 * empty line, a trailing row and an embedded picture. Through preview, which turns 1-based start
 * rows and columns into 0-based ones and fills a CustomImportContext through CustomSheetHandler,
 * it checks sheet names, header and row values, the picture cell, paging and a shifted start
 * column. Further tests cover files that are not workbooks or inflate too much, and CSV headers,
 * paging, shifted starts and a parse failure.
 */
package kd.bos.nocode.restapi.service.customimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.restapi.service.customimport.csv.NoCodeCsvReader;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvCellInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvDataInfo;
import kd.bos.nocode.restapi.service.customimport.mapping.CellMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.utils.DateTimeUtils;

/** The custom import's xlsx and CSV readers, called as CustomImportServiceImpl calls them. */
class CustomImportReadersTest {

    private static String upload(String name, byte[] bytes) {
        // The bytes are stored in the temp file cache with a lifetime argument of 600, and the
        // returned URL is what the readers take.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, new ByteArrayInputStream(bytes), 600);
    }

    /** As createPreviewData: 1-based start row/col made 0-based, a handler per read, the page from the context. */
    private static CustomImportContext preview(String url, String sheet, int row, int col, int pageSize, int pageNo) {
        // Start row 2 and column 1 become 1 and 0, so the second sheet row is the header and the
        // title line above it is skipped.
        CustomImportContext ctx = new CustomImportContext(url, sheet, row - 1, col - 1, pageSize, pageNo);
        // The handler gets the same 0-based start, and the reader leaves its results in ctx.
        NoCodeExcelReader.getPreviewData(url, sheet, new CustomSheetHandler(ctx, row - 1, col - 1), ctx);
        return ctx;
    }

    private static List<String> texts(ExcelRowMappingInformation row) {
        // Cell values are taken in the map's order, which the test expects to run by column.
        return row.getCellInfos().values().stream().map(CellMappingInformation::getCellValue).collect(Collectors.toList());
    }

    @Test
    void excelSheetsHeaderValuesPicturesAndPages() throws Exception {
        byte[] bytes;
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.createSheet("订单");
            wb.createSheet("备注");
            short dateFmt = wb.createDataFormat().getFormat("yyyy-mm-dd");
            short timeFmt = wb.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss");
            // Rows by index: 0 title line, 1 header, 2 and 3 data, 4 empty, 5 after the gap; day()
            // takes a 0-based month, as Calendar does.
            Object[][] rows = {{"说明"}, {"名称", "数量", "日期", "图片"}, {"苹果", 12.5, day(2026, 0, 31, 0), null},
                {"梨", 3.0, day(2026, 1, 1, 8), true}, {}, {"空行之后", 1.0}};
            for (int r = 0; r < rows.length; r++) {
                // The empty entry creates no row at all, and reading stops at that gap, so the
                // count is 2.
                Row row = rows[r].length == 0 ? null : sheet.createRow(r); // a blank line is no row in the file
                for (int c = 0; row != null && c < rows[r].length; c++) {
                    Object v = rows[r][c];
                    if (v instanceof String) {
                        row.createCell(c).setCellValue((String) v);
                    } else if (v instanceof Double) {
                        row.createCell(c).setCellValue((Double) v);
                    } else if (v instanceof Boolean) {
                        row.createCell(c).setCellValue((Boolean) v);
                    } else if (v instanceof Calendar) {
                        row.createCell(c).setCellValue((Calendar) v);
                        row.getCell(c).setCellStyle(wb.createCellStyle());
                        // Row index 2 gets the date-only format and the other date cell the date
                        // and time format, which is why pear's date text includes a time.
                        row.getCell(c).getCellStyle().setDataFormat(r == 2 ? dateFmt : timeFmt);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
            int pic = wb.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG);
            // The anchor spans columns 3 to 4 and rows 2 to 3, placing the picture on apple's
            // empty 图片 cell.
            sheet.createDrawingPatriarch().createPicture(new XSSFClientAnchor(0, 0, 0, 0, 3, 2, 4, 3), pic);
            wb.write(out);
            bytes = out.toByteArray();
        }
        String url = upload("订单.xlsx", bytes);
        // Sheet names come back in workbook order.
        assertEquals(List.of("订单", "备注"), NoCodeExcelReader.getSheetName(url));

        // header on row 2, rows up to the first blank line; the picture's cell holds its uploaded name
        CustomImportContext ctx = preview(url, "订单", 2, 1, 10, 1);
        Map<String, List<ExcelRowMappingInformation>> data = ctx.getPreviewData();
        assertEquals(List.of("名称", "数量", "日期", "图片"), texts(data.get("importHead").get(0)));
        // Only apple and pear count, and the row after the gap is left out.
        assertEquals(2, ctx.getTotalCount());
        ExcelRowMappingInformation apple = data.get("importRows").get(0);
        // rowSeq is the record's 0-based sheet row index, 2 for apple.
        assertEquals("2", apple.getRowSeq());
        assertEquals(List.of("0", "1", "2", "3"), List.copyOf(apple.getCellInfos().keySet()));
        List<String> appleTexts = texts(apple);
        assertEquals("12.5", appleTexts.get(1));
        // The date text is parsed back and compared as an instant, so its exact format does not
        // matter here.
        assertEquals(day(2026, 0, 31, 0).getTime(), DateTimeUtils.loopParse(appleTexts.get(2)));
        CellMappingInformation picCell = apple.getCellInfos().get("3");
        assertEquals(1, picCell.getPictureInformations().size());
        String picName = picCell.getPictureInformations().iterator().next().getName();
        // The picture's uploaded name ends with .png and is also the cell's value.
        assertTrue(picName.endsWith(".png") && picName.equals(picCell.getCellValue()), picName);
        // 3.0 reads as "3", the date and time cell comes out with seconds, and the boolean as
        // "TRUE".
        assertEquals(List.of("梨", "3", "2026-02-01 08:00:00", "TRUE"), texts(data.get("importRows").get(1)));

        // a later page of the same start comes from the cached parse; another start column reads again
        ctx = preview(url, "订单", 2, 1, 1, 2);
        assertEquals(2, ctx.getTotalCount());
        assertEquals(List.of("梨", "3", "2026-02-01 08:00:00", "TRUE"), texts(ctx.getPreviewData().get("importRows").get(0)));
        // Starting at column 2 drops 名称 from the header.
        ctx = preview(url, "订单", 2, 2, 10, 1);
        assertEquals(List.of("数量", "日期", "图片"), texts(ctx.getPreviewData().get("importHead").get(0)));
    }

    @Test
    void excelReaderGivesNothingForAFileThatIsNoWorkbook() throws Exception {
        // CSV bytes under an xlsx name yield no sheet names and null preview data instead of an
        // exception.
        String url = upload("坏.xlsx", "名称,数量".getBytes(Charset.forName("GBK")));
        assertEquals(List.of(), NoCodeExcelReader.getSheetName(url));
        assertNull(preview(url, "Sheet1", 1, 1, 10, 1).getPreviewData());
        byte[] dense;
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.createSheet("Sheet1");
            // A hundred rows of 30000 repeated letters compress to very little and grow greatly
            // when read, so the reader gives no preview data.
            for (int i = 0; i < 100; i++) {
                sheet.createRow(i).createCell(0).setCellValue("A".repeat(30000) + i);
            }
            wb.write(out);
            dense = out.toByteArray();
        }
        assertNull(preview(upload("密.xlsx", dense), "Sheet1", 1, 1, 10, 1).getPreviewData(), "nor for one that inflates over a hundredfold");
    }

    @Test
    void csvHeaderValuesPagesAndParseError() throws Exception {
        // The GBK-encoded CSV has a header, apple, a quoted value holding a comma, a line of empty
        // cells and a trailing row; reading stops at the empty line, so there are 2 rows.
        String csv = "名称,数量,日期\r\n苹果,12.5,2026-01-31\r\n\"梨,大\",3,2026/02/01 08:30\r\n,,\r\n空行之后,1,2026-01-01\r\n";
        String url = upload("订单.csv", csv.getBytes(Charset.forName("GBK")));
        // The CSV reader takes 0-based start row and column, then page size and page number.
        CsvDataInfo data = NoCodeCsvReader.getPreviewDataByCsv(url, 0, 0, 10, 1);
        assertEquals(List.of("名称", "数量", "日期"), data.getImportHead().getCellInfos().stream().map(CsvCellInfo::getCellValue).collect(Collectors.toList()));
        assertEquals(2, data.getTotalRow());
        List<CsvCellInfo> apple = data.getImportRows().get(0).getCellInfos();
        assertEquals("12.5", apple.get(1).getCellValue());
        assertEquals(day(2026, 0, 31, 0).getTime(), DateTimeUtils.loopParse(apple.get(2).getCellValue()));

        // page 2 of size 1 from the cached read; start row 2, column 2 (0-based 1, 1) renumbers rows and cells
        CsvDataInfo page = NoCodeCsvReader.getPreviewDataByCsv(url, 0, 0, 1, 2);
        assertEquals(2, page.getTotalRow());
        // The quoted comma stays inside the single value 梨,大.
        assertEquals("梨,大", page.getImportRows().get(0).getCellInfos().get(0).getCellValue());
        // Starting at row 1 and column 1 makes apple's amount the header, and rowSeq and cell seq
        // are counted from the new start.
        CsvDataInfo shifted = NoCodeCsvReader.getPreviewDataByCsv(url, 1, 1, 10, 1);
        assertEquals("12.5", shifted.getImportHead().getCellInfos().get(0).getCellValue());
        assertEquals("1", shifted.getImportRows().get(0).getRowSeq());
        assertEquals("1", shifted.getImportRows().get(0).getCellInfos().get(1).getSeq());

        // An unclosed quote makes the CSV reader throw KDBizException with the message 数据解析失败.
        String bad = upload("坏.csv", "名称,\"数量\r\n".getBytes(Charset.forName("GBK")));
        KDBizException e = assertThrows(KDBizException.class, () -> NoCodeCsvReader.getPreviewDataByCsv(bad, 0, 0, 10, 1));
        assertEquals("数据解析失败", e.getMessage());
    }

    private static Calendar day(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, seconds and milliseconds included, so getTime matches the
        // parsed texts exactly.
        c.clear();
        c.set(year, month, day, hour, 0);
        return c;
    }
}
