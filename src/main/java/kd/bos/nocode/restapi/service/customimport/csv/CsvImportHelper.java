/*
 * Turns an uploaded CSV preview into an import plan for a no-code form, then into bill objects,
 * and reports failures back as a CSV file. buildImportPreviewData first rewrites the preview's
 * header and rows so only mapped columns remain, renumbered from zero. It also rewrites each
 * mapped field's "seq" in the config to match, and the update-key lookup and the type checks index
 * cells by that new "seq". It then appends an operation cell to each row and a label cell to the
 * header, marking rows as replace or new. Type checks flag bad cells and overwrite the row's last
 * cell with an error label. convertDataToDynamicObject reads the checked preview, and
 * buildErrorReport maps operation errors back to preview rows, writes them to a CSV file and
 * uploads it.
 */
package kd.bos.nocode.restapi.service.customimport.csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDecimalProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiPropertyConfigResult;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.service.customimport.CustomImportHelper;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvCellInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvDataInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvRowInfo;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CsvImportHelper {

    /**
     * Log entries from this helper are written under the logger category of NoCodeCsvReader.
     */
    private static final Log log = LogFactory.getLog(NoCodeCsvReader.class);

    /**
     * Shared distributed cache region "NOCODE_CSV_IMPORT". completeConfig reads a serialized field
     * configuration from it, keyed by the url followed by a fixed prefix and the form id.
     */
    private static final DistributeSessionlessCache csvInfoCacheInRedis = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("NOCODE_CSV_IMPORT", new DistributeCacheHAPolicy(true, true));

    private static final String FIELDTYPE = "fieldType";

    /**
     * 生成导入数据
     *
     * @param formId
     * @param url
     * @param previewData    预览数据
     * @param isUpdate       是否存在可更新的数据
     * @param updateConds    更新依据条件
     * @param preMappingData 配置
     * @return
     */
    public static CsvDataInfo buildImportPreviewData(String formId, String url,
                                                     CsvDataInfo previewData, boolean isUpdate,
                                                     List<String> updateConds, Map<String, Map<String, Object>> preMappingData) {
        //重组映射数据（到此预览后的data只适用同一规则重复使用）
        completeConfig(formId, url, preMappingData, previewData);
        //检查映射单据否满足规则
        CustomImportHelper.checkConfig(preMappingData);
        int size;
        // The replace/new lookup runs only when updating is requested and at least one update
        // condition is given; otherwise every row is labelled as new. completeConfig has already
        // rewritten each field's "seq" to its compacted column index, and the row loop below
        // relies on that.
        if (isUpdate && CollectionUtil.isNotEmpty(updateConds)) {
            // Existing bills are loaded with only the id and the update-condition fields, filtered
            // by a condition built from the preview values. getRowUpdateBasis turns them into a
            // map from a condition key to a bill id.
            QFilter qFilter = CustomImportHelper.createQFilterForCsv(updateConds, preMappingData,
                    previewData, formId);
            //获取需要更新的单据
            DynamicObject[] alreadyExistBillData = BusinessDataServiceHelper.load(formId, "id," + String.join(",", updateConds),
                    new QFilter[]{qFilter});
            Map<String, String> rowUpdateBasisMap = CustomImportHelper.getRowUpdateBasis(formId, updateConds, preMappingData,
                    alreadyExistBillData);
            List<CsvRowInfo> csvRowInfoList = previewData.getImportRows();
            for (CsvRowInfo csvRowInfo : csvRowInfoList) {
                List<CsvCellInfo> csvCellInfos = csvRowInfo.getCellInfos();
                StringBuilder curValue = new StringBuilder();
                // The row's key is its condition cell values joined in updateConds order with no
                // separator, e.g. cells "A01" and "X" give "A01X". A match means the row
                // overwrites that bill.
                for (String updateCond : updateConds) {
                    //获取该更新条件对应的列
                    curValue.append(csvCellInfos.get(Integer.parseInt(preMappingData.get(updateCond).get("seq").toString())).getCellValue());
                }
                // The operation cell is appended with seq equal to the current cell count, so it
                // becomes the row's last cell, which buildCellErrMsg later overwrites with the
                // error label. The bill id stored on the row makes convertDataToDynamicObject load
                // the existing bill instead of creating one.
                if (rowUpdateBasisMap.containsKey(curValue.toString())) {
                    //对应行数据有更新id
                    csvCellInfos.add(new CsvCellInfo(String.valueOf(csvCellInfos.size()), ResManager.loadKDString("替换", "CsvImportHelper_0", "bos-nocode-service", new Object[0]), true));
                    csvRowInfo.setBillId(rowUpdateBasisMap.get(curValue.toString()));
                } else {
                    csvCellInfos.add(new CsvCellInfo(String.valueOf(csvCellInfos.size()), ResManager.loadKDString("新增", "CsvImportHelper_1", "bos-nocode-service", new Object[0]), true));
                }
            }
        } else {
            // Without update conditions no bill is looked up, so no row gets a bill id and every
            // row is created anew.
            for (CsvRowInfo csvRowInfo : previewData.getImportRows()) {
                List<CsvCellInfo> csvCellInfos = csvRowInfo.getCellInfos();
                //追加一列操作
                csvCellInfos.add(new CsvCellInfo(String.valueOf(csvCellInfos.size()), ResManager.loadKDString("新增", "CsvImportHelper_1", "bos-nocode-service", new Object[0]), true));
            }
        }

        CsvRowInfo csvHead = previewData.getImportHead();
        List<CsvCellInfo> csvCellInfos = csvHead.getCellInfos();
        // The header gets a matching label column so header and rows keep the same length. The
        // checks run only after the operation cell exists, because every error writes its label
        // into the row's last cell.
        csvCellInfos.add(new CsvCellInfo(String.valueOf(csvCellInfos.size()), ResManager.loadKDString("标签", "CsvImportHelper_2", "bos-nocode-service", new Object[0]), true));

        //根据配置检查预览数据
        checkPreviewData(preMappingData, previewData.getImportRows(), formId);
        return previewData;
    }

    /**
     * 重组配置
     *
     * @param formId
     * @param url
     * @param preMappingData
     * @param previewData
     */
    private static void completeConfig(String formId, String url, Map<String, Map<String, Object>> preMappingData,
                                       CsvDataInfo previewData) {
        // A configuration cached for this url and form is deserialized and reused; otherwise it is
        // rebuilt from the form by buildRestApiPropertyConfigResults.
        List<RestApiPropertyConfigResult> perpropConfig;
        String cacheFormConfigStr = (String) csvInfoCacheInRedis.get(url + "nocode_customimport_form_config_by_" + formId);
        if (cacheFormConfigStr != null) {
            perpropConfig = SerializationUtils.fromJsonStringToList(cacheFormConfigStr, RestApiPropertyConfigResult.class);
        } else {
            perpropConfig = CustomImportHelper.buildRestApiPropertyConfigResults(formId, url);
        }
        // preMappingData is passed with that configuration to resetConfig before remapping. The
        // header must be remapped before the rows: reMappingHead matches on the original "seq"
        // values, and reMappingRows rewrites them in the config once it finishes.
        CustomImportHelper.resetConfig(preMappingData, perpropConfig);
        reMappingHead(previewData.getImportHead(), preMappingData);
        reMappingRows(previewData.getImportRows(), preMappingData);
    }

    /**
     * 重置映射单据
     *
     * @param csvHead
     * @param preMappingData
     */
    private static void reMappingHead(CsvRowInfo csvHead, Map<String, Map<String, Object>> preMappingData) {
        // Builds a new header holding only columns that some mapped field points to, in CSV column
        // order. Each copy is renamed to the field's name, tagged with its field id and renumbered
        // from zero. Example: fields b→"0" and a→"2" over columns 0, 1, 2 give [b as seq 0, a as
        // seq 1], and column 1 is dropped. A column mapped by two fields is copied twice with
        // consecutive seqs.
        try {
            List<CsvCellInfo> csvHeadCells = csvHead.getCellInfos();
            List<CsvCellInfo> newCsvHeadRows = new ArrayList<>();
            int newSeq = 0;
            for (CsvCellInfo cellInfo : csvHeadCells) {
                String seq = cellInfo.getSeq();
                for (String billFieldId : preMappingData.keySet()) {
                    Map<String, Object> fieldMatchConfig = preMappingData.get(billFieldId);
                    // The config "seq" is compared as a string with equals, so it must hold the
                    // same text as the cell's seq, e.g. "2".
                    if (seq.equals(fieldMatchConfig.get("seq"))) {
                        boolean dataAutoOptions = CustomImportHelper.isDataAutoOptions(fieldMatchConfig);
                        cellInfo.setDataAutoOptions(dataAutoOptions);
                        CsvCellInfo information = new CsvCellInfo();
                        // The auto-options flag is set on the source cell before copying so the
                        // copy carries it. BeanUtils.copyProperties takes the destination first.
                        BeanUtils.copyProperties(information, cellInfo);
                        information.setCellValue(fieldMatchConfig.get("fieldName").toString());
                        information.setBillFieldId(billFieldId);
                        information.setSeq(String.valueOf(newSeq));
                        newSeq++;
                        newCsvHeadRows.add(information);
                    }
                }
            }
            // The new list replaces the old only after the whole loop succeeds. Any exception is
            // logged at debug level and swallowed, leaving the header as it was.
            csvHead.getCellInfos().clear();
            csvHead.setCellInfos(newCsvHeadRows);
        } catch (Exception e) {
            log.debug("reMappingHead error:", e);
        }
    }

    /**
     * 重置输入导数据
     *
     * @param csvRowInfoList
     * @param preMappingData
     */
    private static void reMappingRows(List<CsvRowInfo> csvRowInfoList, Map<String, Map<String, Object>> preMappingData) {
        try {
            // Records the new index each field ends up at, so the config can be rewritten once all
            // rows are rebuilt.
            Map<String, String> seqMapping = new HashMap<>();
            for (CsvRowInfo csvRowInfo : csvRowInfoList) {
                List<CsvCellInfo> csvPerRowCells = csvRowInfo.getCellInfos();
                List<CsvCellInfo> newCsvRows = new ArrayList<>();
                int newSeq = 0;
                // Each row is rebuilt the same way as the header: only mapped cells are kept, in
                // column order, renumbered from zero. A cell mapped by two fields is copied twice.
                // Cell values are left unchanged.
                for (CsvCellInfo cellInfo : csvPerRowCells) {
                    String seq = cellInfo.getSeq();
                    for (String billFieldId : preMappingData.keySet()) {
                        Map<String, Object> fieldMatchConfig = preMappingData.get(billFieldId);
                        if (seq.equals(fieldMatchConfig.get("seq"))) {
                            boolean dataAutoOptions = CustomImportHelper.isDataAutoOptions(fieldMatchConfig);
                            CsvCellInfo copyCell = new CsvCellInfo();
                            BeanUtils.copyProperties(copyCell, cellInfo);
                            copyCell.setDataAutoOptions(dataAutoOptions);
                            copyCell.setSeq(String.valueOf(newSeq));
                            seqMapping.put(billFieldId, String.valueOf(newSeq));
                            newSeq++;
                            newCsvRows.add(copyCell);
                        }
                    }
                }
                csvRowInfo.getCellInfos().clear();
                csvRowInfo.setCellInfos(newCsvRows);
            }
            // Each field that matched a column gets its "seq" replaced by its new index, e.g.
            // field a at column "2" becomes "1" in the reMappingHead example. With no rows nothing
            // is recorded, and the config keeps the original indexes. An exception part-way is
            // logged and swallowed; rows already rebuilt stay rebuilt and the config is not
            // rewritten.
            for (String billFieldId : preMappingData.keySet()) {
                String newSeq = seqMapping.get(billFieldId);
                if (null != newSeq) {
                    Map<String, Object> fieldMatchConfig = preMappingData.get(billFieldId);
                    fieldMatchConfig.put("seq", newSeq);
                }
            }
        } catch (Exception e) {
            log.debug("reMappingRows error:", e);
        }
    }

    /**
     * 根据配置检查预览数据
     *
     * @param preMappingData 配置
     * @param csvRowInfoList 预览数据
     */
    private static void checkPreviewData(Map<String, Map<String, Object>> preMappingData,
                                         List<CsvRowInfo> csvRowInfoList, String formId) {
        // Each mapped field's cell in each row is checked by the field type recorded in the
        // config. A failing check marks the cell and the row as errors, and the loop moves to the
        // next field.
        for (CsvRowInfo csvRowInfo : csvRowInfoList) {
            List<CsvCellInfo> csvCellInfos = csvRowInfo.getCellInfos();
            boolean isRowError = false;
            for (String billFieldId : preMappingData.keySet()) {
                Map<String, Object> fieldMatchConfig = preMappingData.get(billFieldId);
                //获取该条件对应的列
                String colSeq = fieldMatchConfig.get("seq").toString();
                // The config "seq" is the compacted index written by reMappingRows, so it points
                // straight into the rebuilt cell list.
                CsvCellInfo cellInfo = csvCellInfos.get(Integer.parseInt(colSeq));
                String cellValue = cellInfo.getCellValue();
                boolean isDataAutoCollect = CustomImportHelper.isDataAutoOptions(fieldMatchConfig);
                cellInfo.setDataAutoOptions(isDataAutoCollect);
                // Image columns are checked before the blank test, because any non-blank value in
                // them is an error.
                if ("image".equals(fieldMatchConfig.get(FIELDTYPE))) {
                    isRowError = checkImage(csvCellInfos, cellInfo, cellValue);//不予处理图片
                    if (isRowError) {
                        csvRowInfo.setError(true);
                        continue;
                    }
                }
                // Blank cells pass every remaining check, and text or unknown fields are accepted
                // as they are.
                if (StringUtils.isBlank(cellValue)) {
                    continue;
                }
                String fieldType = fieldMatchConfig.get(FIELDTYPE).toString();
                if ("text".equalsIgnoreCase(fieldType) || "unknown".equalsIgnoreCase(fieldType)) {
                    continue;
                }
                // Each check returns whether it failed. The or with isRowError keeps an earlier
                // failure of this row from being cleared, so later checked fields keep setting the
                // row's error flag.
                if ("date".equalsIgnoreCase(fieldType)) {
                    isRowError = checkDateFormat(csvCellInfos, fieldMatchConfig, cellInfo, cellValue) || isRowError;
                    if (isRowError) {
                        csvRowInfo.setError(true);
                        continue;
                    }
                }
                if ("number".equalsIgnoreCase(fieldType)) {
                    isRowError = checkNumberFormat(formId, billFieldId, csvCellInfos, cellInfo, cellValue) || isRowError;
                    if (isRowError) {
                        csvRowInfo.setError(true);
                        continue;
                    }
                }
                if (CustomImportHelper.isRefBill(fieldType)) {
                    isRowError = checkRefBill(formId, csvCellInfos, billFieldId, fieldMatchConfig, cellInfo, cellValue) || isRowError;
                    if (isRowError) {
                        csvRowInfo.setError(true);
                        continue;
                    }
                }
                if ("combo".equalsIgnoreCase(fieldType)) {
                    isRowError = checkCombo(formId, csvCellInfos, billFieldId, fieldMatchConfig, cellInfo, cellValue, isDataAutoCollect) || isRowError;
                    if (isRowError) {
                        csvRowInfo.setError(true);
                    }
                }
            }
        }
    }

    /**
     * 检查图片不做处理
     *
     * @param csvCellInfo 单元格
     * @return isError
     */
    private static boolean checkImage(List<CsvCellInfo> csvCellInfos, CsvCellInfo csvCellInfo, String cellValue) {
        // Any non-blank value in an image column is reported with the image format error; only an
        // empty cell passes.
        if (StringUtils.isNotBlank(cellValue)) {
            String cellErrMsg = ResManager.loadKDString("图片格式错误", "CsvImportHelper_3", "bos-nocode-service", new Object[0]);
            buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
            return true;
        }
        return false;
    }

    /**
     * 检查日期格式
     *
     * @param csvCellInfos 单元格数据集合
     * @param csvCellInfo  单元格
     */
    private static boolean checkDateFormat(List<CsvCellInfo> csvCellInfos, Map<String, Object> fieldMatchConfig,
                                           CsvCellInfo csvCellInfo, String cellValue) {
        try {
            // The value is parsed by DateTimeUtils.loopParse and written back in the pattern for
            // the field's "formatType", so the cell holds a normalized date string from here on.
            // Any exception, from parsing or from the pattern, turns into the date format error.
            Date date = DateTimeUtils.loopParse(cellValue);
            String formatString = DateTimeUtils.getFormatString((String) fieldMatchConfig.get("formatType"));
            String dateStr = new SimpleDateFormat(formatString).format(date);
            csvCellInfo.setCellValue(dateStr);
        } catch (Exception e) {
            String cellErrMsg = ResManager.loadKDString("日期格式错误", "CsvImportHelper_4", "bos-nocode-service", new Object[0]);
            buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
            return true;
        }
        return false;
    }

    /**
     * 检查数字类型
     *
     * @param formId       单据id
     * @param billFieldId  当前单元字段id
     * @param csvCellInfos 单元格数据集合
     * @param csvCellInfo  单元格
     * @param cellValue    单元格值
     * @return 是否异常
     */
    private static boolean checkNumberFormat(String formId, String billFieldId, List<CsvCellInfo> csvCellInfos,
                                             CsvCellInfo csvCellInfo, String cellValue) {
        // Two checks run in order. The text must parse as a BigDecimal, and only then is it
        // compared against the field's precision and scale, so metadata is read only for parseable
        // values.
        boolean isCellError = false;
        String cellErrMsg = "";
        try {
            new BigDecimal(cellValue);
        } catch (NumberFormatException e) {
            cellErrMsg = ResManager.loadKDString("数值格式错误", "CsvImportHelper_5", "bos-nocode-service", new Object[0]);
            buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
            isCellError = true;
        }
        if (StringUtils.isBlank(cellErrMsg)) {
            DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(formId).getProperties();
            IDataEntityProperty prop = properties.get(billFieldId);
            BigDecimal decimal = new BigDecimal(cellValue);
            // The integer digits are precision minus scale. For "123.45": precision 5, scale 2,
            // giving 3 integer digits. For "0.05": precision 1, scale 2, giving -1. For "1e3":
            // precision 1, scale -3, giving 4 integer digits and -3 decimal places. The integer
            // digits are compared with the field's precision minus its scale, the decimal places
            // with its scale.
            int integerCheck = decimal.precision() - decimal.scale();
            // The field's property must be a NoCodeDecimalProp; a different type makes this cast
            // throw, and the exception is not caught here.
            int precision = ((NoCodeDecimalProp) prop).getPrecision();
            int decimalCheck = decimal.scale();
            int scale = ((NoCodeDecimalProp) prop).getScale();
            // Example with field precision 10 and scale 2, which allows 8 integer digits:
            // "12345678.9" passes with 8 integer digits and 1 decimal place. "123456789" fails
            // with 9 integer digits. "1.234" fails with 3 decimal places, as does "1.500", since
            // scale counts written trailing zeros.
            if (integerCheck > precision - scale || decimalCheck > scale) {
                cellErrMsg = ResManager.loadKDString("精度超出限制", "CsvImportHelper_6", "bos-nocode-service", new Object[0]);
                buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
                isCellError = true;
            }
        }
        return isCellError;
    }

    /**
     * 检查关联表单类型
     *
     * @param formId         单据id
     * @param csvCellInfos   单元格数据集合
     * @param billFieldId    当前单元字段id
     * @param fieldMatchConfig 字段配置项
     * @param csvCellInfo    单元格
     * @param cellValue      单元格值
     * @return 是否异常
     */
    private static boolean checkRefBill(String formId, List<CsvCellInfo> csvCellInfos, String billFieldId,
                                        Map<String, Object> fieldMatchConfig, CsvCellInfo csvCellInfo, String cellValue) {
        boolean isCellError = false;
        // "billMatchCond" names the field of the referenced form whose value identifies a bill. An
        // optional "split" lets one cell name several bills.
        String billMatchCond = fieldMatchConfig.get("billMatchCond").toString();
        String split = "";
        if (fieldMatchConfig.get("split") != null) {
            split = fieldMatchConfig.get("split").toString();
        }
        String[] values = null;
        // With no separator the whole cell is one value. Otherwise the separator is passed through
        // quoteReplacement before String.split, which treats its argument as a regular expression.
        if (StringUtils.isBlank(split)) {
            values = new String[]{cellValue};
        } else {
            values = cellValue.split(CustomImportHelper.quoteReplacement(split));
        }

        // The field's property must implement INoCodeRefBillProp; it supplies the referenced
        // form's entity number.
        INoCodeRefBillProp property = (INoCodeRefBillProp) EntityMetadataCache.getDataEntityType(formId).getProperty(billFieldId);
        String billEntityNumber = property.getBillEntityNumber();
        Object[] condition = CustomImportHelper.transQueryCondition(fieldMatchConfig, billMatchCond, values);
        // One query fetches every candidate bill at once, matching billMatchCond against all the
        // cell's values. The result is turned into a map from matching value to bill id, with
        // BigDecimal values passed through dealBigDecimal before being used as keys. If two bills
        // share a value, the one iterated last wins.
        Map<Object, DynamicObject> refBillMap = BusinessDataServiceHelper.loadFromCache(billEntityNumber, "id," + billMatchCond, new QFilter[]{new QFilter(billMatchCond, "in", condition)});
        Map<String, String> refBillValues = new HashMap<>(refBillMap.size());
        for (Map.Entry<Object, DynamicObject> refBill : refBillMap.entrySet()) {
            Object dataBaseValue = refBill.getValue().get(billMatchCond);
            if (dataBaseValue instanceof BigDecimal) {
                refBillValues.put(CustomImportHelper.dealBigDecimal((BigDecimal) dataBaseValue), refBill.getKey().toString());
            } else {
                refBillValues.put(refBill.getValue().getString(billMatchCond), refBill.getKey().toString());
            }
        }
        // The set keeps first-seen order and drops repeats, e.g. "A;B;A" with split ";" gives
        // "idA,idB".
        Set<String> refBillIds = new LinkedHashSet<>();// 记录文件中将要引用的单据id
        // Checking stops at the first value with no bill, but ids found before it are still
        // stored. For example, "A;X;B" with X missing flags the error and stores only "idA".
        for (String refBillValue : values) {
            if (!refBillValues.containsKey(refBillValue)) {
                String cellErrMsg = ResManager.loadKDString("关联表单不存在", "CsvImportHelper_7", "bos-nocode-service", new Object[0]);
                buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
                isCellError = true;
                break;
            }
            refBillIds.add(refBillValues.get(refBillValue));
        }
        if (refBillIds.size() <= values.length) {
            csvCellInfo.setRefBillId(String.join(",", refBillIds));
        }
        return isCellError;
    }

    /**
     * 检查下拉类型
     *
     * @param formId           单据id
     * @param csvCellInfos     当前单行数据
     * @param billFieldId      当前单元字段id
     * @param fieldMatchConfig 字段配置项
     * @param csvCellInfo      单元格
     * @param cellValue        单元格值
     * @param isDataAutoCollect 是否自动创建
     * @return 是否异常
     */
    private static boolean checkCombo(String formId, List<CsvCellInfo> csvCellInfos, String billFieldId,
                                      Map<String, Object> fieldMatchConfig, CsvCellInfo csvCellInfo, String cellValue,
                                      boolean isDataAutoCollect) {
        boolean isCellError = false;// 当前行数据是否异常
        String split = "";
        if (fieldMatchConfig.get("split") != null) {
            split = fieldMatchConfig.get("split").toString();
        }
        // The returned map is looked up with the cell text as key, and its value is what gets
        // stored for the cell.
        Map<String, String> selectValues = CustomImportHelper.getSelectValues(formId, billFieldId);
        String[] comboValues;
        if (StringUtils.isBlank(split)) {
            comboValues = new String[]{cellValue};
        } else {
            comboValues = cellValue.split(CustomImportHelper.quoteReplacement(split));
        }
        Set<String> existSelectVals = new HashSet<>();
        // Unlike checkRefBill, every value is checked even after one is missing, so the error is
        // set again for each unknown value.
        for (String comboValue : comboValues) {
            if (!selectValues.containsKey(comboValue)) {
                if (!isDataAutoCollect) {// 不自动收集
                    String cellErrMsg = ResManager.loadKDString("选项不存在", "CsvImportHelper_8", "bos-nocode-service", new Object[0]);
                    buildCellErrMsg(csvCellInfos, csvCellInfo, cellErrMsg);
                    isCellError = true;
                } else {// 自动收集时，收集选项，不影响数据获取
                    // With auto-collect on, an unknown option is kept URL-encoded, or as raw text
                    // if encoding throws, and does not flag an error.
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
        // The stored values come from a HashSet, so repeats are dropped and their order follows
        // hashing rather than the cell. For example, "Red;Blue;Red" yields each stored value once.
        // The value is stored even when the cell failed, holding only the values that resolved or
        // were collected.
        csvCellInfo.setSelectValue(String.join(",", existSelectVals));
        csvCellInfo.setDataAutoOptions(isDataAutoCollect);
        return isCellError;
    }

    /**
     * 依据校验异常构建单元格异常信息，并将行末的标签列标记为错误
     *
     * @param csvCellInfos
     * @param csvCellInfo
     * @param cellErrMsg
     */
    private static void buildCellErrMsg(List<CsvCellInfo> csvCellInfos, CsvCellInfo csvCellInfo, String cellErrMsg) {
        // The row's last cell is the operation cell appended in buildImportPreviewData, so its
        // label switches from replace or new to error. Calling this before that cell exists would
        // overwrite a data cell.
        csvCellInfo.setError(true);
        csvCellInfo.setErrMessage(cellErrMsg);
        csvCellInfos.get(csvCellInfos.size() - 1).setCellValue(ResManager.loadKDString("错误", "CsvImportHelper_9", "bos-nocode-service", new Object[0]));
    }

    /**
     * csv转动态对象
     *
     * @return 动态对象list
     */
    public static List<DynamicObject> convertDataToDynamicObject(CsvDataInfo csvDataInfo, String formId) {
        // Builds one object per preview row, in preview row order, and buildErrorReport relies on
        // that order to map errors back. Rows flagged by the preview checks are converted like any
        // other.
        List<DynamicObject> billObjs = new LinkedList<>();
        List<CsvCellInfo> headCellInfoList = csvDataInfo.getImportHead().getCellInfos();
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(formId).getProperties();
        for (CsvRowInfo csvRowInfo : csvDataInfo.getImportRows()) {
            String billId = csvRowInfo.getBillId();
            DynamicObject dyObj;
            // Rows marked for replacement carry the existing bill id and are loaded in full;
            // others start as new objects.
            if (StringUtils.isNotBlank(billId)) {
                dyObj = BusinessDataServiceHelper.loadSingle(billId, formId);
            } else {
                dyObj = BusinessDataServiceHelper.newDynamicObject(formId);
            }

            for (CsvCellInfo cellInfo : csvRowInfo.getCellInfos()) {
                List<String> sameCellMappingId = new ArrayList<>();
                // After remapping, row cells and header cells share seq numbers, so each cell is
                // matched to the field ids of the header cells with its seq. A header cell with a
                // blank field id is skipped below.
                for (CsvCellInfo csvHeadCellInfo : headCellInfoList) {
                    if (StringUtils.equals(csvHeadCellInfo.getSeq(), cellInfo.getSeq())) {
                        sameCellMappingId.add(csvHeadCellInfo.getBillFieldId());
                    }
                }
                if (CollectionUtil.isEmpty(sameCellMappingId)) {
                    continue;// 预览数据中新增的列为空
                }
                for (String billFieldId : sameCellMappingId) {
                    if (StringUtils.isBlank(billFieldId)) {
                        continue;
                    }
                    // 获取当前字段id对应的字段类型
                    IDataEntityProperty prop = properties.get(billFieldId);
                    // The field type is taken from the form metadata here, not from the import
                    // config.
                    String fieldType = CustomImportHelper.getDataType(prop);
                    String fieldValue = cellInfo.getCellValue();
                    // Reference, date and combo fields use what checkPreviewData stored on the
                    // cell: joined bill ids, a normalized date string that is re-parsed here, and
                    // joined select values.
                    if (CustomImportHelper.isRefBill(fieldType)) {
                        String refBillId = cellInfo.getRefBillId();  // 预览时已将多条文本对应的id以逗号拼接存储
                        dyObj.set(billFieldId, refBillId);
                    } else if ("date".equalsIgnoreCase(fieldType)) {
                        // A date that fails to parse is logged and leaves the field as it was.
                        try {
                            Date date = DateTimeUtils.loopParse(fieldValue);
                            dyObj.set(billFieldId, date);
                        } catch (Exception e) {
                            log.warn(e);
                        }
                    } else if ("combo".equalsIgnoreCase(fieldType)) {
                        String selectValue = cellInfo.getSelectValue();
                        dyObj.set(billFieldId, selectValue);
                    } else if (prop instanceof NoCodeDecimalProp && StringUtils.isBlank(fieldValue)) {
                        dyObj.set(billFieldId, null);
                    } else {
                        dyObj.set(billFieldId, fieldValue);
                    }
                }
            }

            //未设置的创建人、修改人设为当前操作人
            for (IDataEntityProperty property : properties) {
                // Creator and modifier fields still empty after mapping, in new or loaded bills,
                // are filled with the current user id.
                if ((property instanceof NoCodeCreatorProp) || (property instanceof NoCodeModifierProp)) {
                    if (null == dyObj.get(property.getName())) {
                        dyObj.set(property.getName(), Long.valueOf(RequestContext.get().getCurrUserId()));
                    }
                }
            }
            billObjs.add(dyObj);
        }
        return billObjs;
    }

    /**
     * 生成错误文件
     *
     * @param importData      导入数据
     * @param operationResult 操作结果
     * @return 下载链接
     */
    public static String buildErrorReport(CsvDataInfo importData, OperationResult operationResult, String formId) {
        // 获取异常下标的对应行的异常信息
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Each error's data entity index is mapped to a preview row counting from the end. With 5
        // rows, index 0 maps to row 4 and index 4 to row 0; indexes outside the row range are
        // ignored.
        List<CsvRowInfo> importRows = importData.getImportRows();
        List<CsvRowInfo> errorImportRows = new LinkedList<>();
        for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
            // Every info returned must be an OperateErrorInfo, or this cast throws.
            int dataEntityIndex = ((OperateErrorInfo) errorInfo).getDataEntityIndex();
            String errMessage = errorInfo.getMessage();
            int index = importRows.size() - 1 - dataEntityIndex;
            if (index >= 0 && index < importRows.size()) { // index可能越界
                CsvRowInfo curErrorRow = importRows.get(index);
                // A row is added to the report only while its message is blank, so it appears
                // once. Later errors for it are appended to the stored message with no separator.
                if (StringUtils.isNotBlank(curErrorRow.getRowErrMsg())) {
                    errMessage = curErrorRow.getRowErrMsg() + errMessage;
                } else {
                    errorImportRows.add(curErrorRow);
                }
                curErrorRow.setRowErrMsg(errMessage);
            }
        }
        return buildCsv(importData.getImportHead(), errorImportRows, formId);
    }

    private static String buildCsv(CsvRowInfo csvHead, List<CsvRowInfo> errorImportRows, String formId) {
        File csvFile = null;
        FileInputStream fis = null;
        PrintWriter printWriter = null;
        CSVPrinter csvPrinter = null;
        try {
            // The temp file is named from the report name with "csv" as its suffix and is written
            // in GBK encoding. The upload itself uses fileName.
            String fileName = generateErrorReportName(formId) + ".csv";
            csvFile = File.createTempFile(fileName, "csv", null);
            printWriter = new PrintWriter(csvFile, "gbk");
            List<String> headNameList = csvHead.getCellInfos().stream().map(CsvCellInfo::getCellValue).collect(Collectors.toList());
            // The report has an error-description column in front of the header texts, which
            // include the label column, and each row puts its message first.
            headNameList.add(0, ResManager.loadKDString("错误描述", "CsvImportHelper_10", "bos-nocode-service", new Object[0]));
            String[] headNames = headNameList.toArray(new String[0]);
            // CSVFormat.EXCEL with a header prints the header line as soon as the printer is
            // created.
            csvPrinter = CSVFormat.EXCEL.withHeader(headNames).print(printWriter);
            for (CsvRowInfo csvRowInfo : errorImportRows) {
                List<String> perRow = csvRowInfo.getCellInfos().stream().map(CsvCellInfo::getCellValue).collect(Collectors.toList());
                perRow.add(0, csvRowInfo.getRowErrMsg());
                csvPrinter.printRecord(perRow);
            }
            // Flushing pushes the buffered text to the file before it is read back for upload. The
            // value returned by upload is handed back to the caller.
            csvPrinter.flush();
            fis = new FileInputStream(csvFile);
            return CustomImportHelper.upload(fileName, fis);
        } catch (Exception e) {
            log.debug("buildErrorReport failed", e);
            throw new KDBizException(ResManager.loadKDString("生成导入错误文件失败", "CsvImportHelper_11", "bos-nocode-service", new Object[0]));
        } finally {
            // Runs on success and failure alike: it closes the input stream and writers and
            // deletes the temp file.
            FileSecurityUtil.safeClose(fis);
            FileSecurityUtil.safeDeleteFile(csvFile);
            FileSecurityUtil.safeClose(printWriter);
            FileSecurityUtil.safeClose(csvPrinter);
        }
    }

    private static String generateErrorReportName(String formId) {
        // The name combines the form's caption in the current locale with a 12-digit timestamp
        // down to the minute, filled into a localized template.
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        String formName = formConfig.getCaption().getLocaleValue();
        String dateStr = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        return ResManager.loadKDString("【%1$s】导入错误报告v%2$s", "CsvImportHelper_13", "bos-nocode-service", formName, dateStr);
    }
}
