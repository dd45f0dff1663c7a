/*
 * Reads an uploaded xlsx held in the temporary file cache to serve the custom import preview.
 * getSheetName lists its named sheets. getPreviewData serves a cached preview when there is one.
 * Otherwise it opens the workbook fully once to collect merged regions and pictures, uploads the
 * pictures and puts both into the context. It then streams the chosen sheet through a SAX parser
 * into CustomSheetHandler, whose endDocument caches and pages the result. Errors in both entry
 * points are logged and swallowed.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * xlsx表格自定义导入工具类
 */

public class NoCodeExcelReader {

    private static Log log = LogFactory.getLog(NoCodeExcelReader.class);

    private static final String TEMP_LOCAL_DIR = "CUSTOM_IMPORT_TEMPFILE_PATH:";
    /**
     * Must match the key part CustomSheetHandler uses when it writes the preview cache.
     */
    private static final String PREVIEW_DATA = "_nocode_preview_data_";
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));


    /**
     * Returns the non-blank sheet names in workbook order, or an empty list if the file cannot be
     * opened or read.
     */
    public static List<String> getSheetName(String url){
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = tempFileCache.getInputStream(url);
        OPCPackage pkg = null;
        try{
            // Lifts POI's cap on single byte-array allocations so large parts are not rejected;
            // the setting is static and holds for the whole process.
            IOUtils.setByteArrayMaxOverride(Integer.MAX_VALUE);
            pkg = OPCPackage.open(in);
            XSSFReader r = new XSSFReader( pkg );
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
            List<String> sheetNames = new LinkedList<String>();
            while (sheets.hasNext()) {
                sheets.next();
                if(StringUtils.isNotBlank(sheets.getSheetName())) {
                    sheetNames.add(sheets.getSheetName());
                }
            }
            return sheetNames;
        } catch (Exception e) {
            log.warn(e);
        } finally {
            if (pkg != null) {
                // revert closes the package without writing anything back to the source.
                pkg.revert();
            }
            IOUtils.closeQuietly(in);
        }
        return Collections.emptyList();
    }

    /**
     * Returns nothing: it fills ctx with the page given by its page number and size, and reports
     * failures only through the log.
     */
    public static void getPreviewData(String url, String sheetName, CustomSheetHandler customSheetHandler, CustomImportContext ctx){

        // The key is built from the sheetName argument, while the writer uses ctx.getSheetName(),
        // so the two must be equal for a hit.
        String cacheDataStr = (String) cache.get(url + PREVIEW_DATA + sheetName + "_row_" + ctx.getRow() + "_col_" + ctx.getCol());
        if(cacheDataStr != null){
            // Read as a plain Map, so the lists hold untyped entries until createPreviewData
            // converts them.
            Map<String, List<ExcelRowMappingInformation>> cacheData = SerializationUtils.fromJsonString(cacheDataStr, Map.class);
            customSheetHandler.createPreviewData(cacheData);
            return;
        }

        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = tempFileCache.getInputStream(url);
        File tempFile = null;
        Workbook wb = null;
        OPCPackage pkg = null;
        try {
            log.debug("get file available is:" + in.available());
            // The stream is copied to a file because it is opened twice below, once as a full
            // workbook and once as a package for streaming.
            tempFile = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            // 拷贝文件
            FileUtils.copyInputStreamToFile(in, tempFile);
            wb = new XSSFWorkbook(tempFile);
            // An unknown sheet name gives null here, and the next call then throws, ending in the
            // catch below.
            Sheet wbSheet =  wb.getSheet(sheetName);
            List<CellRangeAddress> mergedRegions = wbSheet.getMergedRegions();
            // 根据工作簿得到合并单元格内容列表。
            ctx.setMergedRegions(mergedRegions);
            Map<PictureInformation, PictureData> pictures = getPictures((XSSFSheet)wbSheet);
            // Uploading first gives each picture the stored name that the handler writes into the
            // cell value.
            Set<PictureInformation> pictureInformations = uploadImg(pictures);
            ctx.setPictureInfo(pictureInformations);

            // Reopens the same file as a package for event-based reading, so the sheet XML is
            // streamed instead of built into cell objects.
            pkg = OPCPackage.open(tempFile);
            XSSFReader r = new XSSFReader(pkg);
            // With the read-only table turned off, getSharedStringsTable returns a
            // SharedStringsTable, which the cast two lines down relies on.
            r.setUseReadOnlySharedStringsTable(false);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
            customSheetHandler.setSharedStringsTable((SharedStringsTable) r.getSharedStringsTable());
            customSheetHandler.setStylesTable(r.getStylesTable());
            customSheetHandler.setSheetName(sheetName);
            // Uses the JDK's built-in Xerces parser with secure processing on and external
            // entities off, so entity references in the sheet XML are not resolved from outside
            // sources.
            XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
            parser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setContentHandler(customSheetHandler);

            ReaderWay readerWay = new CommonReaderWay(customSheetHandler, parser, sheets);
            // The iterator opens every sheet stream, but only the sheet with the matching name is
            // parsed; each stream is closed in the finally.
            while (sheets.hasNext()) {
                InputStream sheet = sheets.next();
                try {
                    if(!sheetName.equals(sheets.getSheetName())){
                        continue;
                    }
                    readerWay.handle(sheet, sheetName);
                } finally {
                    sheet.close();
                }
            }
        } catch (Exception e) {
            // Any failure, including one from uploadImg, is logged and not rethrown; pictures
            // uploaded before the failure stay uploaded.
            log.warn(e);
        } finally {
            IOUtils.closeQuietly(wb);
            if (pkg != null) {
                pkg.revert();
            }
            IOUtils.closeQuietly(in);
            // The temp file is removed whatever happened, and a failed delete is only logged.
            if (tempFile != null && tempFile.exists()) {
                boolean delete = tempFile.delete();
                if (!delete) {
                    log.debug("删除失败");
                }
            }
        }
    }

    /**
     * Collects each readable picture in the sheet's drawings, keyed by the zero-based row and
     * column of its top-left anchor; shapes that are not pictures are ignored.
     */
    public static Map<PictureInformation, PictureData> getPictures(XSSFSheet sheet)  {
        Map<PictureInformation, PictureData> map = new HashMap<>();
        for (POIXMLDocumentPart dr : sheet.getRelations()) {
            if (dr instanceof XSSFDrawing) {
                XSSFDrawing drawing = (XSSFDrawing) dr;
                List<XSSFShape> shapes = drawing.getShapes();
                for (XSSFShape shape : shapes) {
                    if (!(shape instanceof XSSFPicture)) {
                        continue;
                    }
                    XSSFPicture pic = (XSSFPicture) shape;
                    XSSFPictureData pictureData = getPictureData(pic);
                    // 无法读取的图片， 跳过
                    if (null == pictureData) {
                        continue;
                    }
                    XSSFClientAnchor anchor = (XSSFClientAnchor) shape.getAnchor();
                    // Only the from marker is used, so a picture spanning several cells is tied to
                    // its top-left cell.
                    CTMarker ctMarker = anchor.getFrom();
                    PictureInformation pictureInformation = new PictureInformation();
                    pictureInformation.setCurRow(ctMarker.getRow());
                    pictureInformation.setCurCol(ctMarker.getCol());
                    map.put(pictureInformation, pictureData);
                }
            }
        }
        return map;
    }

    /**
     * Returns null instead of throwing when a picture's data cannot be read, which getPictures
     * treats as a skip.
     */
    private static XSSFPictureData getPictureData(XSSFPicture pic) {
        XSSFPictureData pictureData = null;
        try {
            pictureData = pic.getPictureData();
        } catch (Exception e) {
            log.debug("get error picture", e);
        }
        return pictureData;
    }

    /**
     * Uploads each picture's bytes to the image file service and writes the result into its
     * PictureInformation key. The returned set is the map's own key set, so the caller gets the
     * same updated objects.
     */
    public static Set<PictureInformation> uploadImg(Map<PictureInformation, PictureData> mapList) throws  IOException{
        Set<PictureInformation> pictureInformations = mapList.keySet();
        for (PictureInformation pictureInformation : pictureInformations) {
            PictureData pic = mapList.get(pictureInformation);
            String ext = pic.suggestFileExtension();
            byte[] data = pic.getData();
            InputStream in = new ByteArrayInputStream(data);
            try {
                FileService service = FileServiceFactory.getImageFileService();
                RequestContext ctx = RequestContext.getOrCreate();
                // A short random name plus the extension POI suggests from the image type.
                String imgName = Uuid8.generateShortUuid() + "." + ext;
                String path = getUploadImgPath(ctx.getTenantId(), ctx.getAccountId(), imgName);
                String url = service.upload(new FileItem(imgName, path, in));

                // 记录上传结果
                String uid = String.format("kd-upload-%s-1",  DB.genGlobalLongId());
                pictureInformation.setUid(uid);
                pictureInformation.setName(imgName);
                // Size is the byte count of the raw image data.
                pictureInformation.setSize(data.length);
                pictureInformation.setUrl(url);
                pictureInformation.setStatus("success");
            } finally {
                in.close();
            }
        }
        return pictureInformations;
    }

    /**
     * Groups uploads by tenant, account and upload month: tenant t1, account a1 and file x.png
     * give /t1/a1/<yyyyMM>/nocode/x.png.
     */
    private static String getUploadImgPath(String tenantId, String accountId, String filename) {
        String dateStr = new SimpleDateFormat("yyyyMM").format(new Date());
        return String.format("/%s/%s/%s/nocode/%s", tenantId, accountId, dateStr, filename);
    }


    /**
     * Parses one sheet stream with the shared parser and handler, reading the sheet's name and
     * comments from the iterator's current position, so it must be called right after that
     * iterator's next.
     */
    static class CommonReaderWay implements ReaderWay {

        protected CustomSheetHandler customSheetHandler;
        protected XMLReader parser;
        protected XSSFReader.SheetIterator sheets;

        public CommonReaderWay(CustomSheetHandler customSheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            this.customSheetHandler = customSheetHandler;
            this.parser = parser;
            this.sheets = sheets;
        }

        @Override
        public void handle(InputStream sheet, String sheetName) throws Exception {
            InputSource sheetSource = new InputSource(sheet);
            // 只处理有名称的sheet
            if(StringUtils.isNotBlank(sheets.getSheetName())) {
                customSheetHandler.setSheetName(sheets.getSheetName());
                Comments comments = sheets.getSheetComments();
                if (comments != null) {
                    // Comments are registered under the sheet name before parsing starts.
                    customSheetHandler.addSheetComments(sheets.getSheetName(), (CommentsTable) comments);
                }
                // parse drives the handler's row callbacks and ends with its endDocument, which
                // stores and pages the preview.
                parser.parse(sheetSource);
                sheet.close();
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            if(StringUtils.isNotBlank(sheets.getSheetName())) {
                return customSheetHandler.isInterrupt();
            }
            return true;
        }

    }

    /**
     * Strategy for processing one sheet stream, with a query for whether to stop.
     */
    interface ReaderWay {
        /**
         * 处理sheet
         */
        void handle(InputStream sheet, String sheetName) throws Exception;
        /**
         * 中断sheet
         */
        boolean interrupt(InputStream sheet, String sheetName);
    }

}
