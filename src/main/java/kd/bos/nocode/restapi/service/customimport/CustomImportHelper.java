/*
 * Runs a custom spreadsheet import for a no-code form, from preview through saving and an error
 * report. buildImportPreviewData merges the form's top-level field settings into the caller's
 * column-to-field config. It tags each preview row as a new bill or a replacement by matching
 * update-condition columns against existing bills. It then checks each cell by field type and
 * writes error flags, messages, resolved reference ids, option values and normalized dates into
 * the shared CellMappingInformation objects. convertDataToDynamicObject reads those values to
 * build bills, and saveData stores them. buildErrorReport maps save errors back to rows and
 * uploads them as a workbook. One distributed cache region holds the field config, preview data
 * and temp-file paths, which clearCache removes.
 */
package kd.bos.nocode.restapi.service.customimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreateDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeCreatorField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeImageUploadField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifierField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeModifyDateField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeImageUploadFieldAp;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeGraphicDisplayProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.metadata.IDateFormatSupport;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiPropertyConfigResult;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvCellInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvDataInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvRowInfo;
import kd.bos.nocode.restapi.service.customimport.mapping.CellMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.PictureInformation;
import kd.bos.nocode.restapi.service.util.NoCodeOperationServiceHelper;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 自定义导入的辅助类
 */
public class CustomImportHelper {
    /**
     * Logger used by the steps that swallow a failure and go on, such as the config merge, date
     * parsing, the report file and temp-file deletion.
     */
    private static final Log log = LogFactory.getLog(CustomImportHelper.class);
    /**
     * Key of the preview-data list whose first element is the head row; its cells carry the column
     * captions and the bill field ids mapped to each column.
     */
    private static final String EXCEL_HEAD = "importHead";
    /**
     * Key of the preview-data list holding the data rows; each row's cells are keyed by column seq
     * as a string.
     */
    private static final String EXCEL_ROW = "importRows";
    /**
     * Extra cell key added to every row and to the head to hold the row label; buildCellErrMsg
     * later overwrites a row's label when a cell fails a check.
     */
    private static final String ROW_TAG = "rowTag";
    /**
     * Config entry key for the field type string produced by getDataType, for example the types
     * checked by isRefBill, "combo", "date", "number" or "image".
     */
    private static final String FIELDTYPE = "fieldType";
    /**
     * Middle part of the cache key url + FORM_CONFIG + formId, under which the form's field
     * settings are stored as JSON for one hour.
     */
    public static final String FORM_CONFIG = "nocode_customimport_form_config_by_";
    /**
     * Prefix of the cache key TEMP_LOCAL_DIR + url whose value is a local temp file path;
     * clearCache deletes that file.
     */
    private static final String TEMP_LOCAL_DIR = "CUSTOM_IMPORT_TEMPFILE_PATH:";
    /**
     * Middle part of the preview cache key url + PREVIEW_DATA + sheetName + "_row_" + r + "_col_"
     * + c, where r and c are zero-based.
     */
    public static final String PREVIEW_DATA = "_nocode_preview_data_";
    /**
     * upload shortens longer file names to exactly this many characters, keeping the extension.
     */
    private static final int MAX_FILE_NAME_LENGTH = 50;
    /**
     * Bytes per megabyte, used to turn an image size limit given in megabytes into bytes.
     */
    public static final int FILE_FACTOR = 1024 * 1024;


    /**
     * One cache region shared by every method here and by any caller of getCache; it is set once
     * by the static block below at class load.
     */
    private static DistributeSessionlessCache cache;

    public static DistributeSessionlessCache getCache() {
        return cache;
    }

    /**
     * Throws so that the class is used only through its static methods, even if reached by
     * reflection.
     */
    private CustomImportHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Case-insensitive; "refbill", "user" and "org" fields are all resolved the same way, by
     * looking up the referenced form through the configured billMatchCond field.
     */
    public static boolean isRefBill(String fieldType) {
        return "refbill".equalsIgnoreCase(fieldType) || "user".equalsIgnoreCase(fieldType) || "org".equalsIgnoreCase(fieldType);
    }

    static {

        // Builds the shared region "NOCODE_CUSTOM_IMPORT" once, when the class is loaded.
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));
    }

    /**
     * Maps lower-case image file extensions to codes; checkImage looks each code up inside the
     * image field's allowed-type string.
     */
    private static HashMap<String, String> imageTypeMapping = new HashMap<>();

    static {
        imageTypeMapping.put("jpg", "0");
        imageTypeMapping.put("jpeg", "1");
        imageTypeMapping.put("png", "2");
        imageTypeMapping.put("gif", "3");
    }


    /**
     * 把传入的excel数据转换为前端需要的数据结构
     *
     * @param formId      单据标识
     * @param previewData excel数据
     * @param url         url
     * @return Map Map数据
     */
    public static Map<String, List<ExcelRowMappingInformation>> buildImportPreviewData(String formId, String url, Map<String, List<ExcelRowMappingInformation>> previewData,
                                                                                       boolean isUpdate, List<String> updateConds, Map<String, Map<String, Object>> config) {
        // 补充单据头的配置信息
        completeConfig(formId, url, config, previewData);
        // 校验配置是否合理
        checkConfig(config);
        // Keeps the tag seq computed for the last row, reused for the head's tag cell; it stays 0
        // when there are no rows.
        int tagSeq = 0;

        // Rows are matched against existing bills only when updating is on and at least one
        // condition field is given; otherwise every row is labelled as new.
        if (isUpdate && CollectionUtil.isNotEmpty(updateConds)) {
            // 开启更新的情况下，根据更新条件查出已经存在的单据数据，构建出一个更新依据与单据id的map
            QFilter qFilter = createQFilter(updateConds, config, previewData, formId);
            // Loads only id and the condition fields of bills whose values are among those found
            // in the spreadsheet, so the match below runs against a narrowed set.
            DynamicObject[] alreadyExistBillData = BusinessDataServiceHelper.load(formId, "id," + String.join(",", updateConds), new QFilter[]{qFilter});
            // Maps each existing bill's joined condition text to its id, built the same way as the
            // row key below so equal data yields equal text.
            Map<String, String> rowUpdateBasisMap = getRowUpdateBasis(formId, updateConds, config, alreadyExistBillData);
            // 遍历导入excel数据构建更新条件，根据更新条件是否能在已经存在的单据数据中找到，打上不同的行标签
            for (ExcelRowMappingInformation rowMappingInformation : previewData.get(EXCEL_ROW)) {
                Map<String, CellMappingInformation> cellInfors = rowMappingInformation.getCellInfos();
                // The row key joins the cell values of all condition columns in updateConds order
                // with no separator, e.g. code "A1" and name "X" give "A1X". Every condition must
                // have a config entry and a cell at its seq, or a NullPointerException follows.
                StringBuilder curValue = new StringBuilder();
                for (String updateCond : updateConds) {
                    curValue.append(cellInfors.get(config.get(updateCond).get("seq").toString()).getCellValue());
                }
                // Picks a seq for the new tag cell that lies beyond the row's existing seqs, so it
                // does not collide with a data column.
                tagSeq = getTagValue(cellInfors);
                // A row whose key matches an existing bill gets the localized "replace" label and
                // that bill's id; convertDataToDynamicObject then loads and overwrites the bill
                // instead of creating one.
                if (rowUpdateBasisMap.containsKey(curValue.toString())) {
                    cellInfors.put(ROW_TAG, new CellMappingInformation(String.valueOf(tagSeq), ResManager.loadKDString("替换", "CustomImportHelper_0", "bos-nocode-service")));
                    rowMappingInformation.setBillId(rowUpdateBasisMap.get(curValue.toString()));
                } else {
                    cellInfors.put(ROW_TAG, new CellMappingInformation(String.valueOf(tagSeq), ResManager.loadKDString("新增", "CustomImportHelper_1", "bos-nocode-service")));
                }
            }
        } else {
            // 没有开启更新的情况下，就是全部视为是新增单据
            for (ExcelRowMappingInformation rowMappingInformation : previewData.get(EXCEL_ROW)) {
                Map<String, CellMappingInformation> cellInfors = rowMappingInformation.getCellInfos();
                tagSeq = getTagValue(cellInfors);
                cellInfors.put(ROW_TAG, new CellMappingInformation(String.valueOf(tagSeq), ResManager.loadKDString("新增", "CustomImportHelper_1", "bos-nocode-service")));
            }
        }
        // 行标签的名称
        Map<String, CellMappingInformation> headCellInfors = previewData.get(EXCEL_HEAD).get(0).getCellInfos();
        // The head gets a "tag" caption cell at the same seq, so the error report and the front
        // end show the label column.
        headCellInfors.put(ROW_TAG, new CellMappingInformation(String.valueOf(tagSeq), ResManager.loadKDString("标签", "CustomImportHelper_2", "bos-nocode-service")));
        // The check runs only after every row has its ROW_TAG cell, because buildCellErrMsg writes
        // into that cell and would fail on a row without it.
        checkPreviewData(config, previewData.get(EXCEL_ROW), formId);
        return previewData;
    }

    /**
     * Returns the largest seq plus the number of cells whose seq equaled the running maximum when
     * visited, with that count at least 1. Order matters: seqs visited as 0,1,2 give 3, as 1,2,2
     * give 4, and as 2,1,0 give 3. Every seq must parse as an int, or parseInt throws.
     */
    private static int getTagValue(Map<String, CellMappingInformation> cellInfors) {
        int value = 1;
        int count = 0;
        for (CellMappingInformation info : cellInfors.values()) {
            int current = Integer.parseInt(info.getSeq());
            if (current == value) {
                count++;
            }
            value = Math.max(value, current);
        }
        if (count == 0) {
            count = count + 1;
        }
        return value + count;
    }

    /**
     * Gets the form's field settings from the cache, rebuilding them on a miss, then rewrites the
     * head cells. Each head cell whose seq equals a config entry's seq gets the field name as its
     * caption and the field id. The first field mapped to a column fills the cell in place under
     * its own key. Later fields on the same column, or a cell that already had a field id, get a
     * copy keyed by the old key plus the field id. Head cells that match no config entry are left
     * out of the new map.
     */
    private static void completeConfig(String formId, String url, Map<String, Map<String, Object>> config, Map<String, List<ExcelRowMappingInformation>> previewData) {
        String cacheFormConfigStr = (String) cache.get(url + FORM_CONFIG + formId);
        List<RestApiPropertyConfigResult> perPropConfig;
        if (cacheFormConfigStr != null) {
            perPropConfig = SerializationUtils.fromJsonStringToList(cacheFormConfigStr, RestApiPropertyConfigResult.class);
        } else {
            // 重新生成一遍单据属性的配置信息
            perPropConfig = buildRestApiPropertyConfigResults(formId, url);
        }
        // Requires a non-empty head list; its first element is the only head row used.
        ExcelRowMappingInformation excelHead = previewData.get(EXCEL_HEAD).get(0);
        // Refreshes names and types before the loop so that the captions written below are the
        // current field names.
        resetConfig(config, perPropConfig);
        try {
            Map<String, CellMappingInformation> cellInfors = excelHead.getCellInfos();
            Map<String, CellMappingInformation> cellInfoCopy = new HashMap<>();
            for (Map.Entry<String, CellMappingInformation> map : cellInfors.entrySet()) {
                CellMappingInformation cellInfo = map.getValue();
                String seq = cellInfo.getSeq();
                for (String billFieldId : config.keySet()) {
                    Map<String, Object> fieldMatchConfig = config.get(billFieldId);
                    if (seq.equals(fieldMatchConfig.get("seq"))) {
                        boolean dataAutoOptions = isDataAutoOptions(fieldMatchConfig);
                        cellInfo.setDataAutoOptions(dataAutoOptions);
                        if (null != cellInfo.getBillFieldId()) {
                            CellMappingInformation information = new CellMappingInformation();
                            // Copies every bean property, so the copy keeps the seq and flags and
                            // only its caption and field id differ from the source cell.
                            BeanUtils.copyProperties(information, cellInfo);
                            information.setCellValue(fieldMatchConfig.get("fieldName").toString());
                            information.setBillFieldId(billFieldId);
                            cellInfoCopy.put(map.getKey() + billFieldId, information);
                        } else {
                            cellInfo.setCellValue(fieldMatchConfig.get("fieldName").toString());
                            cellInfo.setBillFieldId(billFieldId);
                            cellInfoCopy.put(map.getKey(), cellInfo);
                        }
                    }
                }
            }
            // The head map is replaced only on success; on an exception the old map stays, though
            // cells already visited were changed in place.
            excelHead.setCellInfos(cellInfoCopy);
        } catch (Exception e) {
            // Any failure, for example from the bean copy, is only logged at debug level, and the
            // preview goes on with the head as it stands.
            log.debug("completeConfig error:", e);
        }
    }

    /**
     * 用单据属性配置刷新字段名称、字段类型和日期格式
     *
     * @param config         config
     * @param perPropConfig  perPropConfig
     */
    public static void resetConfig(Map<String, Map<String, Object>> config, List<RestApiPropertyConfigResult> perPropConfig) {
        // Only fields already in config are updated; settings for fields outside config are
        // ignored, and config entries with no matching field keep their old values.
        for (RestApiPropertyConfigResult restApiPropertyConfigResult : perPropConfig) {
            String fieldId = restApiPropertyConfigResult.getId();
            if (config.containsKey(fieldId)) {
                config.get(fieldId).put("fieldName", restApiPropertyConfigResult.getName());
                config.get(fieldId).put(FIELDTYPE, restApiPropertyConfigResult.getFieldType());
                // formatType is null for fields that do not support a date format, since
                // buildRestApiPropertyConfigResults only sets it for IDateFormatSupport fields.
                config.get(fieldId).put("formatType", restApiPropertyConfigResult.getConfig().get("formatType"));
            }
        }
    }

    /**
     * 构建导入所需的单据属性信息
     *
     * @param formId 单据标识
     * @param url    url
     * @return List<RestApiPropertyConfigResult> 单据属性信息
     */
    public static List<RestApiPropertyConfigResult> buildRestApiPropertyConfigResults(String formId, String url) {
        // 只需要一级字段，不包含分录里面的字段
        Map<String, IDataEntityProperty> directFields = ListConfigUtils.getDirectFields(formId);
        // The list keeps the order in which getDirectFields returns the fields, so the cached JSON
        // lists fields in that order.
        List<RestApiPropertyConfigResult> perpropConfig = new LinkedList<>();
        for (IDataEntityProperty prop : directFields.values()) {
            // Entry (sub-table) properties are skipped, so only header fields can be imported.
            if (prop instanceof EntryProp) {
                continue;
            }
            LocaleString name = prop.getDisplayName();
            String id = prop.getName();
            String dataType = getDataType(prop);

            RestApiPropertyConfigResult restApiPropertyConfigResult = new RestApiPropertyConfigResult();
            restApiPropertyConfigResult.setId(id);
            restApiPropertyConfigResult.setName(name.toString());
            restApiPropertyConfigResult.setFieldType(dataType);
            Map<String, Object> config = new HashMap<>();
            // 默认不是多选
            config.put("isMulti", false);
            // Reference fields also carry the id and caption of each field of the referenced form,
            // so the user can pick which one to match on, plus the field's showType setting.
            if (prop instanceof NoCodeRefBillProp || prop instanceof NoCodeMulRefBillProp) {
                // 关联字段：返回可匹配的字段列表及显示方式
                List<Map<String, String>> fieldItems = getFieldItems(prop);
                config.put("fieldItems", fieldItems.toArray());
                Object showType = ((DynamicProperty) prop).getCustomProperty("showType");
                config.put("showType", showType);
            }
            // Since && binds before ||, multi-select combos are always multi, while
            // multi-reference fields count as multi only when isMultiSelect is true.
            if (prop instanceof NoCodeMulComboProp || prop instanceof NoCodeMulRefBillProp && ((NoCodeMulRefBillProp) prop).isMultiSelect()) {
                // 多选字段
                config.put("isMulti", true);
            }
            if (prop instanceof IDateFormatSupport) {
                // 存在日期格式：需要选择日期格式
                config.put("formatType", ((IDateFormatSupport) prop).getFormatType());
            }
            restApiPropertyConfigResult.setConfig(config);

            perpropConfig.add(restApiPropertyConfigResult);

        }
        // Every call rebuilds the list and overwrites the cache entry for one hour; completeConfig
        // reads this key before calling here.
        cache.put(url + FORM_CONFIG + formId, SerializationUtils.toJsonString(perpropConfig), 1, TimeUnit.HOURS);
        return perpropConfig;
    }

    /**
     * 获取字段的类型
     *
     * @param prop 字段属性
     * @return 规则api内部字段类型
     */
    public static String getDataType(IDataEntityProperty prop) {
        // Keeps only the text before the first "-" for combo properties, so a type such as "a-b"
        // becomes "a". Rich text and graphic display fields get their own names; the graphic
        // display check runs last and wins if both apply.
        String dataType = NcEntityTypeUtil.getDataType(prop);
        if (prop instanceof ComboProp) {
            dataType = dataType.split("-")[0];
        }
        // 富文本字段单独标识类型
        if (prop instanceof NoCodeRichTextProp) {
            dataType = "richText";
        }
        // 图形展示字段单独标识类型
        if (prop instanceof NoCodeGraphicDisplayProp) {
            dataType = "graphicDisplay";
        }
        return dataType;
    }

    /**
     * Lists the referenced form's fields as {id, name} maps, in the order FieldTreeBuilder.build
     * returns them.
     */
    private static List<Map<String, String>> getFieldItems(IDataEntityProperty prop) {
        List<Map<String, String>> fieldItems = new LinkedList<>();

        FieldTreeBuilder treeBuilder = new FieldTreeBuilder(((INoCodeRefBillProp) prop).getBillEntityNumber());
        List<ShowColumnInfo> treeList = treeBuilder.build();

        for (ShowColumnInfo treeListInfo : treeList) {
            Map<String, String> fieldItem = new LinkedHashMap<>();
            String id = treeListInfo.getId();
            String name = treeListInfo.getCaption();
            fieldItem.put("id", id);
            fieldItem.put("name", name);
            fieldItems.add(fieldItem);
        }
        return fieldItems;
    }

    /**
     * 根据前端确认的配置规则配置的内容进行检查
     *
     * @param config config
     */
    public static void checkConfig(Map<String, Map<String, Object>> config) {
        // Every config entry must carry a non-null fieldType, or toString throws. The first
        // reference field with a blank billMatchCond stops the import with a business error naming
        // that field.
        for (Map<String, Object> fieldMatchConfig : config.values()) {
            String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
            // 对关联字段的匹配内容进行校验
            if (isRefBill(fieldType) && StringUtils.isBlank(fieldMatchConfig.get("billMatchCond"))) {
                throw new KDBizException(fieldMatchConfig.get("fieldName") + ResManager.loadKDString("未配置匹配内容。", "CustomImportHelper_3", "bos-nocode-service"));
            }
        }
    }

    /**
     * ANDs one IN filter per condition field; each uses the distinct values of that field's column
     * across all rows, e.g. a code column "A","B","A" gives code in {A,B}. Conditions missing from
     * config are skipped, and null is returned if none are found.
     */
    private static QFilter createQFilter(List<String> updateConds, Map<String, Map<String, Object>> config, Map<String, List<ExcelRowMappingInformation>> previewData, String formId) {
        QFilter qFilter = null;
        for (String updateCond : updateConds) {
            if (config.containsKey(updateCond)) {
                Map<String, Object> fieldMatchConfig = config.get(updateCond);
                String seq = fieldMatchConfig.get("seq").toString();
                List<ExcelRowMappingInformation> rowLists = previewData.get(EXCEL_ROW);
                Set<String> fieldValues = new HashSet<>(rowLists.size());
                for (ExcelRowMappingInformation rowMappingInformation : rowLists) {
                    Map<String, CellMappingInformation> cellInfors = rowMappingInformation.getCellInfos();
                    // Every row must have a cell at the condition's seq; a missing cell throws a
                    // NullPointerException.
                    fieldValues.add(cellInfors.get(seq).getCellValue());
                }
                qFilter = getFilter(qFilter, fieldMatchConfig, formId, updateCond, fieldValues);
            }
        }
        return qFilter;
    }

    /**
     * Same as createQFilter, but each CSV row is a list, so the seq is parsed as an int and used
     * as the list index.
     */
    public static QFilter createQFilterForCsv(List<String> updateConds, Map<String, Map<String, Object>> config, CsvDataInfo previewData, String formId) {
        QFilter qFilter = null;
        for (String updateCond : updateConds) {
            if (config.containsKey(updateCond)) {
                Map<String, Object> fieldMatchConfig = config.get(updateCond);
                String seq = fieldMatchConfig.get("seq").toString();
                List<CsvRowInfo> csvRowsList = previewData.getImportRows();
                Set<String> fieldValues = new HashSet<>(csvRowsList.size());
                for (CsvRowInfo csvRowInfo : csvRowsList) {
                    List<CsvCellInfo> curRowInfo = csvRowInfo.getCellInfos();
                    fieldValues.add(curRowInfo.get(Integer.parseInt(seq)).getCellValue());
                }
                qFilter = getFilter(qFilter, fieldMatchConfig, formId, updateCond, fieldValues);
            }
        }
        return qFilter;
    }

    /**
     * Builds a filter suited to the field type and ANDs it onto qFilter. Reference fields compare
     * ids, combos compare stored values, dates compare parsed Dates and numbers compare
     * BigDecimals. Other types, or a date set that failed to parse, fall back to an IN on the raw
     * cell strings.
     */
    private static QFilter getFilter(QFilter qFilter, Map<String, Object> fieldMatchConfig, String formId, String updateCond, Set<String> fieldValues) {
        QFilter refBillFilter = null;
        String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
        if (isRefBill(fieldType)) {
            refBillFilter = buildRefBillPropNcFilter(EntityMetadataCache.getDataEntityType(formId)
                    .getProperty(updateCond), updateCond, fieldMatchConfig.get("billMatchCond").toString(), fieldValues);
        } else if ("combo".equalsIgnoreCase(fieldType)) {
            // Combo conditions require a non-null "split" entry in their config, or toString
            // throws.
            refBillFilter = buildComboPropNcFilter(formId, updateCond, fieldMatchConfig.get("split").toString(), fieldValues);
        } else if ("date".equalsIgnoreCase(fieldType)) {
            refBillFilter = buildDateFilter(updateCond, fieldValues);
        } else if ("number".equalsIgnoreCase(fieldType)) {
            refBillFilter = buildNumberFilter(updateCond, fieldValues);
        }
        if (qFilter != null && refBillFilter == null) {
            qFilter.and(updateCond, QCP.in, fieldValues);
        } else if (qFilter != null) {
            qFilter.and(refBillFilter);
        } else if (refBillFilter != null) {
            qFilter = refBillFilter;
        } else {
            qFilter = new QFilter(updateCond, QCP.in, fieldValues);
        }
        return qFilter;
    }

    /**
     * Finds the referenced records whose billMatchCond value is among the cell values and filters
     * the field by their ids. Multi-reference ids are added as strings and single-reference ids as
     * longs. Any other property type leaves the id set empty.
     */
    private static QFilter buildRefBillPropNcFilter(IDataEntityProperty property, String field, String billMatchCond, Set<String> values) {
        INoCodeRefBillProp fieldProp = (INoCodeRefBillProp) property;
        MainEntityType refBillType = EntityMetadataCache.getDataEntityType(fieldProp.getBillEntityNumber());
        Map<Object, DynamicObject> refObjs = BusinessDataServiceHelper.loadFromCache(refBillType.getName(), "id", new QFilter[]{new QFilter(billMatchCond, QCP.in, values)});
        Set<Object> ids = new LinkedHashSet<>(refObjs.size());
        if (fieldProp instanceof NoCodeMulRefBillProp) {
            for (DynamicObject refObj : refObjs.values()) {
                ids.add(refObj.getString("id"));
            }
        } else if (fieldProp instanceof NoCodeRefBillProp) {
            for (DynamicObject refObj : refObjs.values()) {
                ids.add(refObj.getLong("id"));
            }
        }
        return new QFilter(field, QCP.in, ids);
    }

    /**
     * Turns each cell's display names into stored values and joins them with commas, e.g. with
     * split ";" and Red→1, Blue→2, "Red;Blue" becomes "1,2". This is the same comma-joined form
     * that getRowUpdateBasis splits. Names not in the option list are dropped; a cell with no
     * known name adds "".
     */
    private static QFilter buildComboPropNcFilter(String formId, String billFieldId, String split, Set<String> fieldValues) {
        Map<String, String> selectValues = getSelectValues(formId, billFieldId);
        Set<String> needFilterComboValues = new HashSet<>(fieldValues.size());
        for (String fieldValue : fieldValues) {
            String[] comboValues = null;
            if (StringUtils.isBlank(split)) {
                comboValues = new String[]{fieldValue};
            } else {
                // String.split treats its argument as a regex, so the separator is escaped first.
                comboValues = fieldValue.split(quoteReplacement(split));
            }
            Set<String> oneComboFieldValue = new LinkedHashSet<>();
            for (String comboValue : comboValues) {
                if (selectValues.containsKey(comboValue)) {
                    oneComboFieldValue.add(selectValues.get(comboValue));
                }
            }
            needFilterComboValues.add(String.join(",", oneComboFieldValue));
        }
        return new QFilter(billFieldId, QCP.in, needFilterComboValues);
    }

    /**
     * Every value must parse as a BigDecimal; a blank or non-numeric cell throws
     * NumberFormatException, which is not caught here or by the callers shown.
     */
    private static QFilter buildNumberFilter(String updateCond, Set<String> fieldValues) {
        Set<BigDecimal> filterSet = new LinkedHashSet<>(fieldValues.size());
        for (String fieldValue : fieldValues) {
            filterSet.add(new BigDecimal(fieldValue));
        }

        return new QFilter(updateCond, QCP.in, filterSet);
    }

    /**
     * One value that cannot be parsed makes the whole method return null, so getFilter falls back
     * to comparing raw strings for this field.
     */
    private static QFilter buildDateFilter(String updateCond, Set<String> fieldValues) {
        try {
            Set<Date> filterSet = new LinkedHashSet<>(fieldValues.size());
            for (String fieldValue : fieldValues) {
                filterSet.add(DateTimeUtils.loopParse(fieldValue));
            }

            return new QFilter(updateCond, QCP.in, filterSet);
        } catch (Exception e) {
            log.debug("buildDateFilter failed", e);
            return null;
        }
    }

    /**
     * 获取单据字段的枚举配置（名称：值）
     *
     * @param formId     单据id
     * @param billFieldId 单据字段id
     * @return Map
     */
    public static Map<String, String> getSelectValues(String formId, String billFieldId) {
        // Keys are the option captions in the current locale and values are the stored option
        // values; if two options share a caption, the later one wins.
        List<ValueMapItem> selectItems = NcEntityTypeUtil.getSelectItems(formId, billFieldId);
        Map<String, String> selectValues = new HashMap<>(selectItems.size());
        for (ValueMapItem selectItem : selectItems) {
            selectValues.put(selectItem.getName().getLocaleValue(), selectItem.getValue());
        }
        return selectValues;
    }

    /**
     * 获取一个更新依据：单据id的Map
     *
     * @param formId              formId
     * @param updateConds         updateConds
     * @param config              config
     * @param alreadyExistBillData alreadyExistBillData
     * @return Map Map
     */
    public static Map<String, String> getRowUpdateBasis(String formId, List<String> updateConds, Map<String, Map<String, Object>> config, DynamicObject[] alreadyExistBillData) {
        // For each existing bill, builds a key in the same form as the spreadsheet row key.
        // Reference values become the referenced record's billMatchCond value, combo values become
        // captions joined by the configured split, and decimals lose trailing zeros. Each part
        // comes from a condition field, in updateConds order. Bills with equal keys collapse to
        // the last one loaded.
        Map<String, String> rowUpdateBasisMap = new HashMap<>((int) Arrays.stream(alreadyExistBillData).count());
        for (DynamicObject alreadyExistBillDatum : alreadyExistBillData) {
            StringBuilder curValue = new StringBuilder();
            for (String updateCond : updateConds) {
                String idStr;
                Object obj = alreadyExistBillDatum.get(updateCond);
                // A reference field yields its record's id, which is swapped below for the value
                // the user matches on.
                if (obj instanceof DynamicObject) {
                    idStr = ((DynamicObject) obj).getString("id");
                } else if (obj instanceof BigDecimal) {
                    idStr = dealBigDecimal((BigDecimal) obj);
                } else {
                    idStr = alreadyExistBillDatum.getString(updateCond);
                }
                // A blank part is skipped, so its field adds nothing to the key; a row matches
                // only if its cell for that field is also empty.
                if (StringUtils.isBlank(idStr)) {
                    continue;
                }
                StringBuilder fieldValue = new StringBuilder(idStr);
                Map<String, Object> fieldMatchConfig = config.get(updateCond);

                String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
                if (isRefBill(fieldType)) {
                    INoCodeRefBillProp refBillProp = (INoCodeRefBillProp) alreadyExistBillDatum.getDynamicObjectType().getProperty(updateCond);
                    String refBillEntityNumber = refBillProp.getBillEntityNumber();
                    String billMatchCond = fieldMatchConfig.get("billMatchCond").toString();
                    // Looks up the referenced record by id to read its billMatchCond value; when
                    // several records load, their values are appended in the order the map returns
                    // them.
                    Map<Object, DynamicObject> refBillDyns = BusinessDataServiceHelper.loadFromCache(refBillEntityNumber, billMatchCond, new QFilter[]{new QFilter("id", QCP.in, fieldValue.toString())});
                    fieldValue = new StringBuilder();
                    for (DynamicObject refBillDyn : refBillDyns.values()) {
                        fieldValue.append(refBillDyn.getString(billMatchCond));
                    }
                } else if ("combo".equalsIgnoreCase(fieldType)) {
                    String split = fieldMatchConfig.get("split").toString();
                    Map<String, String> selectValues = getSelectValues(formId, updateCond);
                    // The stored combo value is comma-separated; each stored value is mapped back
                    // to every caption that has it.
                    String[] comboValues = fieldValue.toString().split(",");
                    Set<String> showComboValues = new LinkedHashSet<>(comboValues.length);
                    for (String comboValue : comboValues) {
                        for (String showComboValue : selectValues.keySet()) {
                            if (selectValues.get(showComboValue).equals(comboValue)) {
                                showComboValues.add(showComboValue);
                            }
                        }
                    }
                    // Captions are joined with the user's separator, e.g. stored "1,2" with split
                    // ";" gives "Red;Blue". This must equal the cell text exactly, order included.
                    fieldValue = new StringBuilder(String.join(split, showComboValues));
                }
                curValue.append(fieldValue);
            }
            String id = alreadyExistBillDatum.getString("id");
            rowUpdateBasisMap.put(curValue.toString(), id);
        }
        return rowUpdateBasisMap;
    }

    /**
     * 去除末尾的0
     * @param number number
     * @return String String
     */
    public static String dealBigDecimal(BigDecimal number) {
        // toPlainString avoids exponent form after stripping, e.g. 12.50 gives "12.5" and 100.00
        // gives "100" rather than "1E+2", so spreadsheet text like "100" matches.
        BigDecimal noZeros = number.stripTrailingZeros();
        return noZeros.toPlainString();
    }


    /**
     * 根据导入的配置将导入内容进行检查
     *
     * @param formId          formId
     * @param previewRowDatas previewRowDatas
     * @param config          config
     */
    private static void checkPreviewData(Map<String, Map<String, Object>> config, List<ExcelRowMappingInformation> previewRowDatas, String formId) {
        // Checks every configured field in every row. The cell at the field's seq must exist, or a
        // NullPointerException follows. A failing cell is marked through buildCellErrMsg, and the
        // row's error flag is only ever set to true, so one bad cell marks the whole row even
        // though isRowError is reassigned for each field.
        for (ExcelRowMappingInformation previewRowData : previewRowDatas) {
            Map<String, CellMappingInformation> cellInfors = previewRowData.getCellInfos();
            boolean isRowError = false;
            for (String billFieldId : config.keySet()) {
                Map<String, Object> fieldMatchConfig = config.get(billFieldId);
                String colSeq = fieldMatchConfig.get("seq").toString();
                CellMappingInformation cellMappingInformation = cellInfors.get(colSeq);
                String cellValue = cellMappingInformation.getCellValue();
                boolean isDataAutoCollect = isDataAutoOptions(fieldMatchConfig);
                cellMappingInformation.setDataAutoOptions(isDataAutoCollect);
                // A non-image field whose cell holds pictures but no text is an error, and its
                // other checks are skipped.
                if (!"image".equals(fieldMatchConfig.get(FIELDTYPE))) {
                    isRowError = checkNotButExistImage(cellInfors, cellMappingInformation, cellValue);
                    if (isRowError) {
                        previewRowData.setError(true);
                        continue;
                    }
                }

                if ("image".equals(fieldMatchConfig.get(FIELDTYPE))) {
                    isRowError = checkImage(formId, billFieldId, cellInfors, cellMappingInformation, cellValue);
                    if (isRowError) {
                        previewRowData.setError(true);
                    }
                } else {
                    // Blank non-image cells pass; no required-field check is made here.
                    if (StringUtils.isBlank(cellValue)) {
                        continue;
                    }
                    String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
                    // Text and unknown types take any value.
                    if ("text".equalsIgnoreCase(fieldType) || "unknown".equalsIgnoreCase(fieldType)) {
                        continue;
                    }
                    if ("date".equalsIgnoreCase(fieldType)) {
                        isRowError = checkDateFormat(cellInfors, fieldMatchConfig, cellMappingInformation, cellValue) || isRowError;
                        if (isRowError) {
                            previewRowData.setError(true);
                        }
                        continue;
                    }

                    if ("number".equalsIgnoreCase(fieldType)) {
                        isRowError = checkNumberFormat(formId, billFieldId, cellInfors, cellMappingInformation, cellValue) || isRowError;
                        if (isRowError) {
                            previewRowData.setError(true);
                        }
                        continue;
                    }

                    if (isRefBill(fieldType)) {
                        isRowError = checkRefBill(formId, cellInfors, billFieldId, fieldMatchConfig, cellMappingInformation, cellValue) || isRowError;
                        if (isRowError) {
                            previewRowData.setError(true);
                        }
                        continue;
                    }

                    if ("combo".equalsIgnoreCase(fieldType)) {
                        isRowError = checkCombo(formId, cellInfors, billFieldId, fieldMatchConfig, cellMappingInformation, cellValue, isDataAutoCollect) || isRowError;
                        if (isRowError) {
                            previewRowData.setError(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the entry is Boolean true; an absent entry gives false, and a non-Boolean
     * value would throw ClassCastException.
     */
    public static boolean isDataAutoOptions(Map<String, Object> fieldMatchConfig) {
        Object dataAutoOptions = fieldMatchConfig.get("dataAutoOptions");
        return Objects.nonNull(dataAutoOptions) && (Boolean) dataAutoOptions;
    }

    /**
     * Splits the cell by the configured separator and maps each caption to its stored value. An
     * unknown caption is an error unless auto options is on; then the caption itself is kept
     * URL-encoded, or raw if encoding throws. The stored selection is a comma-joined HashSet, so
     * duplicates collapse and order is not kept; it is set even when the cell has an error.
     */
    private static boolean checkCombo(String formId, Map<String, CellMappingInformation> cellInfors, String billFieldId, Map<String, Object> fieldMatchConfig, CellMappingInformation cellMappingInformation, String cellValue, boolean isDataAutoCollect) {
        boolean isCellError = false;
        String split = "";
        if (fieldMatchConfig.get("split") != null) {
            split = fieldMatchConfig.get("split").toString();
        }
        Map<String, String> selectValues = getSelectValues(formId, billFieldId);
        String[] comboValues = null;
        if (split != null && !split.equalsIgnoreCase("")) {
            comboValues = cellValue.split(quoteReplacement(split));
        } else {
            comboValues = new String[]{cellValue};
        }
        Set<String> existSelectVals = new HashSet<>();
        for (String comboValue : comboValues) {
            if (!selectValues.containsKey(comboValue)) {
                if (!isDataAutoCollect) {
                    String cellErrMsg = ResManager.loadKDString("选项不存在", "CustomImportHelper_4", "bos-nocode-service");
                    buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
                    isCellError = true;
                } else {
                    try {
                        existSelectVals.add(URLCodecUtils.encode(comboValue));
                    } catch (Exception e) {
                        existSelectVals.add(comboValue);
                    }
                }
            } else {
                existSelectVals.add(selectValues.get(comboValue));
            }
        }
        cellMappingInformation.setSelectValue(String.join(",", existSelectVals));
        cellMappingInformation.setDataAutoOptions(isDataAutoCollect);
        return isCellError;
    }

    /**
     * Prefixes backslash, '$', '.', '|', space and '?' with a backslash so that the separator can
     * be passed to String.split. Example: "|" becomes "\|", so "a|b" splits into "a" and "b"
     * rather than into single characters. Any other character passes unchanged.
     */
    public static String quoteReplacement(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c == '\\') || (c == '$') || (c == '.') || (c == '|') || (c == ' ') || (c == '?')) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Splits the cell, converts the parts to the matched field's type and loads referenced records
     * whose billMatchCond value is among them. It then maps each record's value text to the loaded
     * map's key, which is used as the reference id. Each part must be found; the first missing
     * part marks the cell and stops the loop.
     */
    private static boolean checkRefBill(String formId, Map<String, CellMappingInformation> cellInfors, String billFieldId, Map<String, Object> fieldMatchConfig, CellMappingInformation cellMappingInformation, String cellValue) {
        boolean isCellError = false;
        String billMatchCond = fieldMatchConfig.get("billMatchCond").toString();
        String split = "";
        if (fieldMatchConfig.get("split") != null) {
            split = fieldMatchConfig.get("split").toString();
        }
        String[] values = null;
        if (StringUtils.isBlank(split)) {
            values = new String[]{cellValue};
        } else {
            values = cellValue.split(quoteReplacement(split));
        }
        INoCodeRefBillProp property = (INoCodeRefBillProp) EntityMetadataCache.getDataEntityType(formId).getProperty(billFieldId);
        String billEntityNumber = property.getBillEntityNumber();
        Object[] condition = transQueryCondition(fieldMatchConfig, billMatchCond, values);
        Map<Object, DynamicObject> refBillMap;
        // When every part was dropped during type conversion, for example when none parse as
        // dates, no query runs, and each part then fails as not found.
        if (condition.length == 0) {
            refBillMap = new HashMap<>();
        } else {
            refBillMap = BusinessDataServiceHelper.loadFromCache(billEntityNumber, "id," + billMatchCond,
                    new QFilter[]{new QFilter(billMatchCond, QCP.in, condition)});
        }
        Map<String, String> refBillValues = new HashMap<>(refBillMap.size());
        for (Map.Entry<Object, DynamicObject> refBill : refBillMap.entrySet()) {
            Object dataBaseValue = refBill.getValue().get(billMatchCond);
            if (dataBaseValue instanceof BigDecimal) {
                // Decimal values are normalized like the cell text, so a stored 5.00 matches a
                // cell "5".
                refBillValues.put(dealBigDecimal((BigDecimal) dataBaseValue), refBill.getKey().toString());
            } else {
                refBillValues.put(refBill.getValue().getString(billMatchCond), refBill.getKey().toString());
            }
        }
        Set<String> refBillIds = new LinkedHashSet<>();
        for (String refBillValue : values) {
            if (!refBillValues.containsKey(refBillValue)) {
                String cellErrMsg = ResManager.loadKDString("关联表单不存在", "CustomImportHelper_5", "bos-nocode-service");
                buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
                isCellError = true;
                break;
            } else {
                refBillIds.add(refBillValues.get(refBillValue));
            }
        }
        if (refBillIds.size() <= values.length) {
            // The ids are those found before any missing part, comma-joined in cell order;
            // convertDataToDynamicObject writes this string into the reference field.
            cellMappingInformation.setRefBillId(String.join(",", refBillIds));
        }
        return isCellError;
    }

    /**
     * Converts the cell parts to the type of the field they are compared with. The four system
     * date and user fields are named by class simple name, case-insensitively, and become Dates or
     * Longs. If billEntityIdEx is set, that form's field decides: decimals become BigDecimals,
     * date-times become Dates and other types stay strings. Parts that fail to convert are dropped
     * after a debug log, so the result may be shorter than the input or empty.
     */
    public static Object[] transQueryCondition(Map<String, Object> fieldMatchConfig, String billMatchCond, String[] values) {
        List<Object> objects = new ArrayList<>();
        if (NoCodeCreateDateField.class.getSimpleName().equalsIgnoreCase(billMatchCond)
                || NoCodeModifyDateField.class.getSimpleName().equalsIgnoreCase(billMatchCond)) {
            for (String value : values) {
                try {
                    Date date = DateTimeUtils.loopParse(value);
                    objects.add(date);
                } catch (Exception e) {
                    log.debug("matched value not date");
                }
            }
            return objects.toArray();
        }
        if (NoCodeCreatorField.class.getSimpleName().equalsIgnoreCase(billMatchCond)
                || NoCodeModifierField.class.getSimpleName().equalsIgnoreCase(billMatchCond)) {
            for (String value : values) {
                try {
                    Long id = Long.parseLong(value);
                    objects.add(id);
                } catch (Exception e) {
                    log.debug("matched value not long value");
                }
            }
            return objects.toArray();
        }
        if (null != fieldMatchConfig.get("billEntityIdEx")) {
            String refBillFormId = fieldMatchConfig.get("billEntityIdEx").toString();
            IDataEntityProperty iDataEntityProperty = NcEntityTypeUtil.findProperty(
                    EntityMetadataCache.getDataEntityType(refBillFormId), billMatchCond);
            if (iDataEntityProperty instanceof NoCodeDecimalProp) {
                for (String value : values) {
                    try {
                        BigDecimal decimal = new BigDecimal(value);
                        objects.add(decimal);
                    } catch (Exception e) {
                        log.debug("ref field value not BigDecimal");
                    }
                }
            } else if (iDataEntityProperty instanceof NoCodeDateTimeProp) {
                for (String value : values) {
                    try {
                        Date date = DateTimeUtils.loopParse(value);
                        objects.add(date);
                    } catch (Exception e) {
                        log.debug("ref field value not Date");
                    }
                }
            } else {
                for (String value : values) {
                    objects.add(value);
                }
            }
            return objects.toArray();
        }
        // Without billEntityIdEx and without a system field match, the original array is returned
        // unchanged.
        return values;
    }

    /**
     * First checks that the text parses as a BigDecimal, then compares its digits with the field's
     * limits.
     */
    private static boolean checkNumberFormat(String formId, String billFieldId, Map<String, CellMappingInformation> cellInfors, CellMappingInformation cellMappingInformation, String cellValue) {
        boolean isCellError = false;
        String cellErrMsg = "";
        try {
            new BigDecimal(cellValue);
        } catch (NumberFormatException e) {
            cellErrMsg = ResManager.loadKDString("数值格式错误", "CustomImportHelper_6", "bos-nocode-service");
            buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
            isCellError = true;
        }
        if (StringUtils.isBlank(cellErrMsg)) {
            // The field must be a NoCodeDecimalProp, since it is cast below without a check.
            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(formId).getProperties();
            IDataEntityProperty prop = properties.get(billFieldId);
            BigDecimal decimal = new BigDecimal(cellValue);
            // precision minus scale is the number of integer digits. "123.45" has 3 integer and 2
            // decimal digits, "0.05" gives -1 integer digits, and "1E+3" gives 4. The field's
            // precision minus its scale is compared with the integer digits, and its scale with
            // the decimal digits.
            int integerCheck = decimal.precision() - decimal.scale();
            int precision = ((NoCodeDecimalProp) prop).getPrecision();
            int decimalCheck = decimal.scale();
            int scale = ((NoCodeDecimalProp) prop).getScale();
            // With field precision 10 and scale 2, at most 8 integer and 2 decimal digits pass:
            // "12345678.9" passes, "123.456" fails on scale 3. Trailing zeros count, so "1.500"
            // also fails.
            if (integerCheck > precision - scale
                    || decimalCheck > scale) {
                cellErrMsg = ResManager.loadKDString("精度超出限制", "CustomImportHelper_7", "bos-nocode-service");
                buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
                isCellError = true;
            }

        }
        return isCellError;
    }

    /**
     * Text with no attached pictures is a format error. Otherwise it finds the image field in the
     * form's entity metadata by key and checks each picture's type and size. The first failing
     * picture stops the checks.
     */
    private static boolean checkImage(String formId, String billFieldId, Map<String, CellMappingInformation> cellInfos, CellMappingInformation cellMappingInformation, String cellValue) {
        boolean isCellError = false;
        Set<PictureInformation> pictureInfomations = cellMappingInformation.getPictureInformations();
        if (StringUtils.isNotBlank(cellValue) && CollectionUtil.isEmpty(pictureInfomations)) {
            String cellErrMsg = ResManager.loadKDString("图片格式错误", "CustomImportHelper_8", "bos-nocode-service");
            buildCellErrMsg(cellInfos, cellMappingInformation, cellErrMsg);
            isCellError = true;
        } else if (CollectionUtil.isNotEmpty(pictureInfomations)) {
            // Both entity and form metadata are read: the first holds the allowed types and
            // default size, the second the control's own size setting.
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            for (EntityItem<?> item : entityItems) {
                if (item instanceof NoCodeImageUploadField
                        && billFieldId.equals(item.getKey())) {
                    String allowFileType = ((NoCodeImageUploadField) item).getImageFileType();
                    for (PictureInformation pictureInformation : pictureInfomations) {
                        String fileName = pictureInformation.getName();
                        // The extension is the text after the last '.', or the whole name if there
                        // is none; its lower-case form is looked up in imageTypeMapping.
                        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
                        String fileEnum = imageTypeMapping.get(fileType.toLowerCase(Locale.ENGLISH));
                        // An unmapped extension, or a code not contained in the allowed-type
                        // string, is rejected and the extension is named in the message.
                        if (fileEnum == null || !allowFileType.contains(fileEnum)) {
                            String cellErrMsg = ResManager.loadKDString("不允许上传该图片类型：", "CustomImportHelper_9", "bos-nocode-service") + fileType;
                            buildCellErrMsg(cellInfos, cellMappingInformation, cellErrMsg);
                            isCellError = true;
                            break;
                        }
                        int maxSize = ((NoCodeImageUploadField) item).getMaxImgSize();
                        // 控件上配置了文件大小时以控件配置为准
                        ControlAp<?> apItem = formMetadata.getItem(item.getId());
                        if (apItem instanceof NoCodeImageUploadFieldAp) {
                            NoCodeImageUploadFieldAp noCodeImageUploadFieldAp = (NoCodeImageUploadFieldAp) apItem;
                            // The control's setting replaces the field's; it must be an integer
                            // string, or parseInt throws NumberFormatException.
                            maxSize = Integer.parseInt(noCodeImageUploadFieldAp.getFileMaxSize());
                        }

                        // 配置了0的话就是没有限制
                        if (maxSize != 0) {
                            // The long cast keeps the product from overflowing int: 3000 MB is
                            // 3,145,728,000 bytes, above Integer.MAX_VALUE.
                            long maxFileSize =  maxSize * (long) FILE_FACTOR;
                            if (pictureInformation.getSize() > maxFileSize) {
                                String cellErrMsg = ResManager.loadKDString("图片大小超过限制", "CustomImportHelper_10", "bos-nocode-service");
                                buildCellErrMsg(cellInfos, cellMappingInformation, cellErrMsg);
                                isCellError = true;
                                break;
                            }
                        }
                    }
                    if (isCellError) {
                        break;
                    }
                }
            }
        }
        return isCellError;
    }

    /**
     * Flags a non-image cell whose text is blank but which has pictures attached.
     */
    private static boolean checkNotButExistImage(Map<String, CellMappingInformation> cellInfos, CellMappingInformation cellMappingInformation, String cellValue) {
        boolean isCellError = false;
        Set<PictureInformation> pictureInfomations = cellMappingInformation.getPictureInformations();
        if (StringUtils.isBlank(cellValue)
                && CollectionUtil.isNotEmpty(pictureInfomations)) {
            String cellErrMsg = ResManager.loadKDString("非图片字段，不能导入图片", "CustomImportHelper_11", "bos-nocode-service");
            buildCellErrMsg(cellInfos, cellMappingInformation, cellErrMsg);
            isCellError = true;
        }
        return isCellError;
    }

    /**
     * Parses the text with DateTimeUtils.loopParse and rewrites the cell in the field's own
     * format, so later steps see one format. Any failure, in parsing or in formatting, marks the
     * cell as a date format error.
     */
    private static boolean checkDateFormat(Map<String, CellMappingInformation> cellInfors, Map<String, Object> fieldMatchConfig, CellMappingInformation cellMappingInformation, String cellValue) {
        boolean isCellError = false;
        try {
            Date date = DateTimeUtils.loopParse(cellValue);
            String formatString = DateTimeUtils.getFormatString((String) fieldMatchConfig.get("formatType"));
            String dateStr = new SimpleDateFormat(formatString).format(date);
            cellMappingInformation.setCellValue(dateStr);
        } catch (Exception e) {
            String cellErrMsg = ResManager.loadKDString("日期格式错误", "CustomImportHelper_12", "bos-nocode-service");
            buildCellErrMsg(cellInfors, cellMappingInformation, cellErrMsg);
            isCellError = true;
        }
        return isCellError;
    }

    /**
     * Requires the row's ROW_TAG cell, which buildImportPreviewData adds before any check. Marks
     * the cell and relabels the row as an error.
     */
    private static void buildCellErrMsg(Map<String, CellMappingInformation> cellInfors, CellMappingInformation cellMappingInformation, String cellErrMsg) {
        cellMappingInformation.setError(true);
        cellMappingInformation.setErrMessage(cellErrMsg);
        cellInfors.get(ROW_TAG).setCellValue(ResManager.loadKDString("错误", "CustomImportHelper_13", "bos-nocode-service"));
    }

    /**
     * Runs the "save" operation with options for a batch import: bill numbers are generated,
     * warnings and interaction are skipped, and appId is passed as the current app.
     */
    public static OperationResult saveData(List<DynamicObject> billObjs, String formId, String appId) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "new");
        option.setVariableValue("autogeneratebillno", String.valueOf(true));
        option.setVariableValue("currbizappid", appId);
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("batchImport", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("importtag_of_datasource", String.valueOf(true));
        return NoCodeOperationServiceHelper.executeOperate("save", formId, billObjs.toArray(new DynamicObject[0]), option);
    }

    /**
     * Builds one bill per row: it loads the existing bill when the row has a billId, else creates
     * a new one. Each cell is written to every head field mapped to the same seq, so one column
     * can feed several fields. Values come from what the preview checks stored: reference ids,
     * option values and picture lists.
     */
    public static List<DynamicObject> convertDataToDynamicObject(Map<String, List<ExcelRowMappingInformation>> importData, String formId) {
        List<DynamicObject> billObjs = new LinkedList<>();
        Map<String, CellMappingInformation> fieldMapping = importData.get(EXCEL_HEAD).get(0).getCellInfos();
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(formId).getProperties();
        for (ExcelRowMappingInformation rowData : importData.get(EXCEL_ROW)) {
            DynamicObject dyObj;
            String billId = rowData.getBillId();
            if (StringUtils.isNotBlank(billId)) {
                dyObj = BusinessDataServiceHelper.loadSingle(billId, formId);
            } else {
                dyObj = BusinessDataServiceHelper.newDynamicObject(formId);
            }
            for (CellMappingInformation fieldData : rowData.getCellInfos().values()) {
                // Scans all head cells for each data cell; head cells with a blank field id are
                // skipped below, so unmapped columns write nothing.
                List<String> sameCellMappingId = new ArrayList<>();
                for (CellMappingInformation cellMappingInformation : fieldMapping.values()) {
                    if (StringUtils.equals(cellMappingInformation.getSeq(), fieldData.getSeq())) {
                        sameCellMappingId.add(cellMappingInformation.getBillFieldId());
                    }
                }
                if (CollectionUtil.isEmpty(sameCellMappingId)) {
                    continue;
                }
                for (String billFieldId : sameCellMappingId) {
                    if (StringUtils.isBlank(billFieldId)) {
                        continue;
                    }
                    // Every field id in the head must be a property of the form, since getDataType
                    // is called on the result.
                    IDataEntityProperty prop = properties.get(billFieldId);
                    String fieldType = getDataType(prop);
                    String fieldValue = fieldData.getCellValue();
                    if (isRefBill(fieldType)) {
                        String refBillId = fieldData.getRefBillId();
                        dyObj.set(billFieldId, refBillId);
                    } else if ("date".equalsIgnoreCase(fieldType)) {
                        try {
                            Date date = DateTimeUtils.loopParse(fieldValue);
                            dyObj.set(billFieldId, date);
                        } catch (Exception e) {
                            // A date that cannot be parsed is logged and the field keeps its
                            // loaded or default value.
                            log.warn(e);
                        }
                    } else if ("combo".equalsIgnoreCase(fieldType)) {
                        String selectValue = fieldData.getSelectValue();
                        dyObj.set(billFieldId, selectValue);
                    } else if ("image".equalsIgnoreCase(fieldType)) {
                        Set<PictureInformation> pictureInformations = fieldData.getPictureInformations();
                        // All pictures in the cell get the same upload time, and their sheet
                        // positions are cleared before being stored as JSON.
                        Date nowDate = new Date();
                        for (PictureInformation pictureInformation : pictureInformations) {
                            pictureInformation.setCurCol(null);
                            pictureInformation.setCurRow(null);
                            pictureInformation.setUploadTime(String.valueOf(nowDate.getTime()));

                        }
                        String pictureJson = SerializationUtils.toJsonString(pictureInformations);
                        dyObj.set(billFieldId, pictureJson);
                    } else {
                        // A blank decimal cell is stored as null rather than an empty string.
                        if (prop instanceof NoCodeDecimalProp && StringUtils.isBlank(fieldValue)) {
                            dyObj.set(billFieldId, null);
                        } else {
                            dyObj.set(billFieldId, fieldValue);
                        }
                    }
                }
            }
            for (IDataEntityProperty property : properties) {
                // Creator and modifier fields that are still empty, as on new bills, get the
                // current user id.
                if (property instanceof NoCodeCreatorProp || property instanceof NoCodeModifierProp) {
                    if (null == dyObj.get(property.getName())) {
                        dyObj.set(property.getName(), RequestContext.get().getCurrUserId());
                    }
                }
            }
            billObjs.add(dyObj);
        }
        return billObjs;
    }

    /**
     * Deletes the local temp file whose path is cached under TEMP_LOCAL_DIR + url, then removes
     * the three cache keys for this import. row and col are one-based here and stored zero-based,
     * so row 3, col 2 removes "..._row_2_col_1". A failed delete is only logged; the keys are
     * removed anyway.
     */
    public static void clearCache(String formId, String url, String sheetName, int row, int col) {
        try {
            String tempFilePath = (String) cache.get(TEMP_LOCAL_DIR + url);
            if (StringUtils.isNotBlank(tempFilePath)) {
                File tempFile = FileUtils.getFile(tempFilePath);
                if (tempFile != null && tempFile.exists()) {
                    Files.delete(tempFile.toPath());
                }
            }
        } catch (IOException e) {
            log.warn(e);
        }
        cache.remove(TEMP_LOCAL_DIR + url);
        cache.remove(url + PREVIEW_DATA + sheetName + "_row_" + (row - 1) + "_col_" + (col - 1));
        cache.remove(url + FORM_CONFIG + formId);
    }


    /**
     * Maps each save error to a row counted from the end: index = rows - 1 - dataEntityIndex, so
     * with 5 rows index 0 gives the last row. Indexes out of range are skipped. Every error must
     * be an OperateErrorInfo, as it is cast. Later errors for the same row are added to its
     * message on a new line. A row joins the report only when it has no message yet. Returns the
     * report's download URL, or "" on failure.
     */
    public static String buildErrorReport(Map<String, List<ExcelRowMappingInformation>> importData, OperationResult operationResult, String sheetName, String formId) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        List<ExcelRowMappingInformation> rowMappingInformations = importData.get(EXCEL_ROW);
        List<ExcelRowMappingInformation> errorRowMappingInformations = new LinkedList<>();
        for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
            int dataEntityIndex = ((OperateErrorInfo) errorInfo).getDataEntityIndex();
            String errMessage = errorInfo.getMessage();
            int index = rowMappingInformations.size() - 1 - dataEntityIndex;
            if (index < 0 || index >= rowMappingInformations.size()) {
                continue;
            }
            ExcelRowMappingInformation curErrorRow = rowMappingInformations.get(index);
            if (StringUtils.isNotBlank(curErrorRow.getRowErrMsg())) {
                errMessage = curErrorRow.getRowErrMsg() + System.lineSeparator() + errMessage;
            } else {
                errorRowMappingInformations.add(curErrorRow);
            }
            curErrorRow.setRowErrMsg(errMessage);
        }
        return buildExcel(importData.get(EXCEL_HEAD).get(0), errorRowMappingInformations, sheetName, formId);
    }

    private static String buildExcel(ExcelRowMappingInformation headFieldInformations, List<ExcelRowMappingInformation> errorRowMappingInformations, String sheetName, String formId) {
        // SXSSF keeps a window of 5000 rows in memory and writes older rows to temp files, which
        // are compressed here.
        SXSSFWorkbook wb = new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // Head keys in the order the head map yields them; writeRowData writes only row cells
        // whose key is in this list.
        List<String> keyList = new ArrayList<>(headFieldInformations.getCellInfos().size());
        for (Map.Entry<String, CellMappingInformation> entry : headFieldInformations.getCellInfos().entrySet()) {
            keyList.add(entry.getKey());
        }
        writeHead(wb, sheet, styles, headFieldInformations);
        writeRowData(wb, sheet, styles, errorRowMappingInformations, keyList);
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        String formName = formConfig.getCaption().getLocaleValue();
        String dateStr = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        // The file name is a localized pattern filled with the form caption and a yyyyMMddHHmm
        // timestamp.
        String fileName = ResManager.loadKDString("【%1$s】导入错误报告v%2$s", "CustomImportHelper_16", "bos-nocode-service", formName, dateStr);
        return flush(wb, fileName);
    }

    /**
     * Column 0 holds the error description heading with a fixed width. Head cells whose key is all
     * digits, or the tag key, go into columns 1, 2 and so on, in the order the head map yields
     * them. Keys built by completeConfig as key plus field id are written only if they are all
     * digits.
     */
    private static void writeHead(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExcelRowMappingInformation headFieldInformations) {
        Map<String, CellMappingInformation> cellInfos = headFieldInformations.getCellInfos();
        SXSSFRow headRow = sheet.createRow(0);
        SXSSFCell errCell = headRow.createCell(0);
        errCell.setCellValue(ResManager.loadKDString("错误描述", "CustomImportHelper_15", "bos-nocode-service"));
        CellStyle errCellStyle = styles.getTitleStyle();
        errCellStyle.setWrapText(true);
        errCell.setCellStyle(errCellStyle);
        sheet.setColumnWidth(0, calcColumnWidth("", 300));
        int columnIndex = 0;
        for (Map.Entry<String, CellMappingInformation> entry : cellInfos.entrySet()) {
            if (isNumeric(entry.getKey()) || entry.getKey().equals(ROW_TAG)) {
                columnIndex++;
                String cellValue = entry.getValue().getCellValue();
                SXSSFCell curRowCell = headRow.createCell(columnIndex);
                curRowCell.setCellValue(cellValue);
                CellStyle cellStyle = styles.getTitleStyle();
                cellStyle.setWrapText(true);
                curRowCell.setCellStyle(cellStyle);
                sheet.setColumnWidth(columnIndex, calcColumnWidth(cellValue, 0));
            }
        }
    }

    /**
     * True when every character is a digit by Character.isDigit, which also accepts non-ASCII
     * digits; an empty string returns true.
     */
    private static boolean isNumeric(String str) {
        int i = str.length();
        while (--i >= 0) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes each error row from sheet row 1 down. Column 0 gets the message in wrapped red text,
     * and the column width follows the message length. Then each cell whose key is in keyList goes
     * into the next column, in the order the row's own map yields them.
     */
    private static void writeRowData(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, List<ExcelRowMappingInformation> errorRowMappingInformations, List<String> keyList) {
        for (int i = 0; i < errorRowMappingInformations.size(); i++) {
            int rowIndex = i + 1;
            SXSSFRow curRow = sheet.createRow(rowIndex);
            ExcelRowMappingInformation errorRowInformation = errorRowMappingInformations.get(i);
            SXSSFCell errCell = curRow.createCell(0);
            String rowErrMsg = errorRowInformation.getRowErrMsg();
            errCell.setCellValue(rowErrMsg);
            CellStyle errCellStyle = wb.createCellStyle();
            errCellStyle.setWrapText(true);
            Font redFont = wb.createFont();
            redFont.setColor(IndexedColors.RED.getIndex());
            errCellStyle.setFont(redFont);
            errCell.setCellStyle(errCellStyle);
            sheet.setColumnWidth(0, calcColumnWidth(rowErrMsg, 300));
            Map<String, CellMappingInformation> cellInfos = errorRowInformation.getCellInfos();
            int index = 1;
            for (Map.Entry<String, CellMappingInformation> entry : cellInfos.entrySet()) {
                for (String key : keyList) {
                    if (key.equals(entry.getKey())) {
                        String cellValue = entry.getValue().getCellValue();
                        SXSSFCell curRowCell = curRow.createCell(index);
                        curRowCell.setCellValue(cellValue);
                        CellStyle cellStyle = styles.getTextStyle();
                        cellStyle.setWrapText(true);
                        cellStyle.setFont(null);
                        curRowCell.setCellStyle(cellStyle);
                        sheet.setColumnWidth(index, calcColumnWidth(cellValue, 0));
                        index++;
                    }
                }

            }
        }
    }

    /**
     * Returns a width in 1/256 of a character. A set width is multiplied by 32, so 300 gives 9600.
     * Otherwise the width is the caption's GBK byte length plus 8 characters, e.g. "abc" gives 256
     * * 11 = 2816, with each two-byte character counting twice. It is capped at 51200, i.e. 200
     * characters. UTF-8 is used if the runtime has no GBK.
     */
    private static int calcColumnWidth(String caption, int designatedColWidth) {
        if (designatedColWidth > 0) {
            return designatedColWidth * 32;
        }
        int colWidth = 0;
        try {
            colWidth = 256 * (caption.getBytes("GBK").length + 8);
        } catch (UnsupportedEncodingException e) {
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }
        return Math.min(colWidth, 51200);
    }

    /**
     * Writes the workbook to a temp .xlsx file, disposes the SXSSF temp files, then reads the file
     * back and uploads it under fileName + ".xlsx". Returns the upload URL, or "" after an
     * IOException. Streams are closed and the temp file is deleted in every case.
     */
    public static String flush(SXSSFWorkbook wb, String fileName) {
        OutputStream fos = null;
        FileInputStream fis = null;
        File temp = null;
        try {
            temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            fos = new FileOutputStream(temp);
            wb.write(fos);
            wb.dispose();
            fis = new FileInputStream(temp);
            return upload(fileName + ".xlsx", fis);
        } catch (IOException e) {
            log.warn(e);
        } finally {
            if (fos != null) {
                FileSecurityUtil.safeClose(fos);
            }
            if (fis != null) {
                FileSecurityUtil.safeClose(fis);
            }
            if (temp != null) {
                FileSecurityUtil.safeDeleteFile(temp);
            }
        }

        return "";
    }

    /**
     * Stores the stream in the temp file cache with a timeout of 7200, two hours in seconds, and
     * returns its full URL. Names longer than 50 characters are cut before the last '.', keeping
     * the extension: a 60-character name ending ".xlsx" keeps its first 45 characters plus
     * ".xlsx". A long name must contain a '.', or substring throws.
     */
    public static String upload(String fileName, InputStream in) {
        int timeout = 2 * 60 * 60;
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (fileName.length() > MAX_FILE_NAME_LENGTH) {
            int trimLength = fileName.length() - MAX_FILE_NAME_LENGTH;
            int suffixIndex = fileName.lastIndexOf(46);
            String suffix = fileName.substring(suffixIndex);
            fileName = fileName.substring(0, fileName.length() - trimLength - suffix.length()) + suffix;
        }
        return tempFileCache.saveAsFullUrl(fileName, in, timeout);
    }

}
