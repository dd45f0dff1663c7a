/*
 * Serves the custom import REST endpoint: it reads an uploaded Excel or CSV file, previews its
 * rows, maps columns to form fields, and saves the rows as form data. execute picks a step from
 * the URL suffix, and every step reads its inputs from the first map of the request data list. The
 * steps chain through two distributed caches keyed by file URL, sheet name and zero-based start
 * row and column: importPreview stores mapped data there, and importData, getPropertyConfig (when
 * going back) and clear remove it. Excel steps also share the instance field ctx, which
 * createPreviewData replaces on every call and callers read right after.
 */
package kd.bos.nocode.restapi.service.customimport;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.field.CustomSelectContent;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeSelectItemField;
import kd.bos.nocode.ext.metadata.entity.field.SelectItem;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiCustomImportResult;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiImportPreviewResult;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiPropertyConfigResult;
import kd.bos.nocode.restapi.api.result.customimportresult.RestApiSheetResult;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.customimport.csv.CsvImportHelper;
import kd.bos.nocode.restapi.service.customimport.csv.NoCodeCsvReader;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvCellInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvDataInfo;
import kd.bos.nocode.restapi.service.customimport.csv.dto.CsvRowInfo;
import kd.bos.nocode.restapi.service.customimport.mapping.CellMappingInformation;
import kd.bos.nocode.restapi.service.customimport.mapping.ExcelRowMappingInformation;
import kd.bos.nocode.utils.ColorUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class CustomImportServiceImpl implements SaveRestApiService {
	private static final Log log = LogFactory.getLog(CustomImportServiceImpl.class);
	/**
	 * One pattern serves twice: match uses it to accept any path containing "/customimport", and
	 * getAction splits the URL on it to find the step name.
	 */
	private static final String REGEX = "/customimport/?";
	private static final Pattern PATTERN = Pattern.compile(REGEX);
	private static final String FORMID = "formId";
	public static final String FILEURL = "fileUrl";
	public static final String SHEETNAME = "sheetName";
	private static final String FIELDTYPE = "fieldType";
	/**
	 * Prefix of the cache key whose value is a local temp file path; clear reads that path to
	 * delete the file.
	 */
	private static final String TEMP_LOCAL_DIR = "CUSTOM_IMPORT_TEMPFILE_PATH:";
	/**
	 * Middle part of the Excel preview cache key, which has the shape url + this + sheetName +
	 * "_row_" + zero-based row + "_col_" + zero-based column.
	 */
	private static final String PREVIEW_DATA = "_nocode_preview_data_";
	private static final String FORM_CONFIG = "nocode_customimport_form_config_by_";
	/**
	 * Keys into the Excel preview map: EXCEL_HEAD holds the title row list and EXCEL_ROW holds the
	 * data rows.
	 */
	private static final String EXCEL_HEAD = "importHead";
	private static final String EXCEL_ROW = "importRows";
	/**
	 * Cell key in an Excel row whose value, when it equals the localized "replace" text, counts
	 * the row as an update rather than an insert.
	 */
	private static final String ROW_TAG = "rowTag";

	/**
	 * Replaced by each createPreviewData call; getSheet, dataPreview and importPreview read its
	 * total count right after, so that call must come first.
	 */
	private CustomImportContext ctx;
	/**
	 * 存放解析的数据以及配置 缓存时间一小时
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("NOCODE_CUSTOM_IMPORT", new DistributeCacheHAPolicy(true, true));

	/**
	 * 线程池
	 */
	protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("CustomImportServiceThreadPool", 2, 6);

	/**
	 * 存放CSV解析数据&配置
	 */
	private static final DistributeSessionlessCache csvInfoCacheInRedis = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("NOCODE_CSV_IMPORT", new DistributeCacheHAPolicy(true, true));

	@Override
	public boolean match(String path) {
		return PATTERN.matcher(path).find();
	}

	/**
	 * Takes the part of the URL after the pattern, e.g. "/x/customimport/getsheet" splits into
	 * ["/x", "getsheet"] and gives "getsheet"; a URL ending at "/customimport" splits to one
	 * element and gives "", which execute rejects.
	 */
	private String getAction(RestApiSaveParam param) {
		String url = param.getRequest().getUrl();
		String[] split = url.split(REGEX);
		String action = "";
		if (split.length > 1) {
			action = split[1];
		}
		return action;
	}

	@Override
	public RestApiServiceData execute(RestApiSaveParam param) {
		// Any action other than the six listed ends in a RestApiException.
		String action = getAction(param);
		switch (action) {
			// 获取sheet页及数据预览
			case "getsheet":
				return getSheet(param);
			// 数据预览
			case "datapreview":
				return dataPreview(param);
			// 获取字段配置信息
			case "getpropertyconfig":
				return getPropertyConfig(param);
			// 解析处理数据并预览
			case "impreview":
				return importPreview(param);
			// 导入数据
			case "dataimport":
				return importData(param);
			// 清理缓存
			case "clear":
				return clear(param);
			default:
				throw new RestApiException("unknown request");
		}
	}

	/**
	 * 获取Excel文件或CSV文件中的sheet页
	 * @param param
	 * @return RestApiServiceData<RestApiSheetResult>
	 */
	private RestApiServiceData<RestApiSheetResult> getSheet(RestApiSaveParam param) {
		long start = System.currentTimeMillis();
		Map<String, Object> importParam = param.getDataList().get(0);
		String url = importParam.get(FILEURL).toString();  // url

		// Anything other than the exact string "csv", including a missing fileType, takes the
		// Excel path.
		boolean isCsv = "csv".equals(importParam.get("fileType"));
		RestApiResponse<RestApiSheetResult> response = new RestApiResponse<>();

		RestApiSheetResult restApiSheetResult = new RestApiSheetResult();
		if (isCsv) {
			// The CSV reader takes zero-based start row and column, so 0, 0 means the top-left
			// cell; this reads the first page of 10 rows.
			CsvDataInfo previewData = NoCodeCsvReader.getPreviewDataByCsv(url, 0, 0, 10, 1);
			restApiSheetResult.setPreviewData(previewData);
			restApiSheetResult.setTotalCount(previewData.getTotalRow());
		} else {
			// The preview always uses the first sheet, so a file with no sheets fails at get(0).
			List<String> sheetNames = NoCodeExcelReader.getSheetName(url);  // sheet
			// 预览数据，默认显示sheet的第一页
			Map<String, List<ExcelRowMappingInformation>> previewData = createPreviewData(url, sheetNames.get(0), 1, 1, 10, 1);
			// The Excel path passes 1-based positions to createPreviewData, which lowers them to
			// zero-based, and the total count then comes from ctx.
			restApiSheetResult.setSheetNames(sheetNames);
			restApiSheetResult.setPreviewData(previewData);
			// 总行数
			restApiSheetResult.setTotalCount(ctx.getTotalCount());
		}

		response.setData(restApiSheetResult);
		return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
	}

	/**
	 * 获取预览数据
	 * @param param
	 * @return RestApiServiceData<RestApiSheetResult>
	 */
	private RestApiServiceData<RestApiSheetResult> dataPreview(RestApiSaveParam param) {
		long start = System.currentTimeMillis();
		Map<String, Object> importParam = param.getDataList().get(0);
		String url = importParam.get(FILEURL).toString();  // url
		// A missing key turns into the string "null", which makes parseInt throw
		// NumberFormatException; the same holds for col, pageSize and pageNo.
		int startRow = Integer.parseInt(importParam.get("row")+""); // 起始行
		int startCol = Integer.parseInt(importParam.get("col")+""); // 起始列
		int pageSize = Integer.parseInt(importParam.get("pageSize")+""); // 每页条数
		int pageNo = Integer.parseInt(importParam.get("pageNo")+""); // 页码

		boolean isCsv = "csv".equals(importParam.get("fileType"));
		RestApiSheetResult restApiSheetResult = new RestApiSheetResult();
		RestApiResponse<RestApiSheetResult> response = new RestApiResponse<>();
		if (isCsv) {
			// The client sends 1-based positions, so row 3 becomes index 2 here, while the Excel
			// path below leaves the decrement to createPreviewData.
			CsvDataInfo previewData = NoCodeCsvReader.getPreviewDataByCsv(url, startRow-1, startCol-1, pageSize, pageNo);
			restApiSheetResult.setPreviewData(previewData);
			restApiSheetResult.setTotalCount(previewData.getTotalRow());
		} else {
			String sheetName = importParam.get(SHEETNAME).toString(); // sheet
			Map<String, List<ExcelRowMappingInformation>> previewData = createPreviewData(url, sheetName, startRow, startCol, pageSize, pageNo);
			restApiSheetResult.setPreviewData(previewData);
			restApiSheetResult.setTotalCount(ctx.getTotalCount());
		}

		response.setData(restApiSheetResult);
		return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
	}

	/**
	 * Turns 1-based positions into zero-based ones and runs the sheet reader with a fresh context.
	 * Values of 0 stay at 0, so row 0 and row 1 both start at the first row; e.g. row 4, col 2
	 * becomes 3, 1.
	 */
	private Map<String, List<ExcelRowMappingInformation>> createPreviewData(String url, String sheetName, int startRow, int startCol, int pageSize, int pageNo) {
		if (startRow > 0) {
			startRow = startRow - 1;
		}
		if (startCol > 0) {
			startCol = startCol - 1;
		}
		// The new context replaces ctx, so any earlier preview state on this service instance is
		// dropped.
		ctx = new CustomImportContext(url, sheetName, startRow, startCol, pageSize, pageNo);
		CustomSheetHandler customSheetHandler = new CustomSheetHandler(ctx, startRow, startCol);
		// The reader sends rows through the handler into ctx, and the result is read back from ctx
		// rather than returned by the reader.
		NoCodeExcelReader.getPreviewData(url, sheetName, customSheetHandler, ctx);
		return ctx.getPreviewData();
	}

	/**
	 * 获取表单字段配置
	 * @param param
	 * @return RestApiServiceData<List<RestApiPropertyConfigResult>>
	 */
	private RestApiServiceData<List<RestApiPropertyConfigResult>> getPropertyConfig(RestApiSaveParam param) {
		long start = System.currentTimeMillis();
		Map<String, Object> importParam = param.getDataList().get(0);

		String formId = importParam.get(FORMID).toString();  // 表单字段
		String url = importParam.get(FILEURL).toString();  // url

		// Unboxing requires isBack to be present as a Boolean; a missing value throws
		// NullPointerException.
		boolean isBack = (boolean) importParam.get("isBack"); // 上一步
		boolean isCsv = "csv".equals(importParam.get("fileType"));
		int row = Integer.parseInt(importParam.get("row")+""); // 起始行
		int col = Integer.parseInt(importParam.get("col")+""); // 起始列
		// 点击上一步的时候，把之前缓存中的数据删除
		if (isBack) {
			if (isCsv) {
				// Removes the mapped CSV data that importPreview cached under the same zero-based
				// key, so going back forces a rebuild.
				csvInfoCacheInRedis.remove(url + "_row_" + (row-1) + "_col_" + (col-1));
			} else {
				String sheetName = importParam.get(SHEETNAME).toString(); // sheet
				cache.remove(url + PREVIEW_DATA + sheetName + "_row_" + (row-1) + "_col_" + (col-1));
			}
		}
		RestApiResponse<List<RestApiPropertyConfigResult>> response = new RestApiResponse<>();

		// 取表单配置缓存
		String cacheFormConfigStr = (String) cache.get(url + FORM_CONFIG + formId);
		// A cached config for this file and form is returned as-is, which skips building the field
		// mapping.
		if (cacheFormConfigStr != null) {
			List<RestApiPropertyConfigResult> cachePerpropConfig = SerializationUtils.fromJsonStringToList(cacheFormConfigStr, RestApiPropertyConfigResult.class);
			response.setData(cachePerpropConfig);
			return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
		}

		// 构建表单字段配置：包含文件字段及默认映射，依照模板字段排序
		List<RestApiPropertyConfigResult> perpropConfig = CustomImportHelper.buildRestApiPropertyConfigResults(formId, url);

		// The freshly built config is returned without being written to the cache in this method.
		response.setData(perpropConfig);
		return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
	}

	/**
	 * 导入预览
	 * @param param
	 * @return RestApiServiceData<RestApiImportPreviewResult>
	 */
	private RestApiServiceData<RestApiImportPreviewResult> importPreview(RestApiSaveParam param) {
		long start = System.currentTimeMillis();
		Map<String, Object> importParam = param.getDataList().get(0);

		String url = importParam.get(FILEURL).toString();  // url
		String formId = importParam.get(FORMID).toString();  // 表单字段
		int row = Integer.parseInt(importParam.get("row")+ ""); // 起始行
		int col = Integer.parseInt(importParam.get("col")+ ""); // 起始列
		int amount = Integer.parseInt(importParam.get("pageSize")+ ""); // 每页条数
		int page = Integer.parseInt(importParam.get("pageNo")+ ""); // 页码
		// Unboxing requires isNeedMsg, and later isUpdate, to be present as Booleans.
		boolean isNeedMsg = (boolean) importParam.get("isNeedMsg"); // 是否生成消息
		String sheetName = "";
		boolean isCsv = "csv".equals(importParam.get("fileType"));
		RestApiResponse<RestApiImportPreviewResult> response = new RestApiResponse<>();
		RestApiImportPreviewResult restApiImportPreviewResult = new RestApiImportPreviewResult();

		boolean isUpdate    = (boolean) importParam.get("isUpdate");// 替换导入
		// updateCond and config arrive as JSON strings; config maps each column or field key to
		// its mapping settings.
		List<String> updateConditions = (List<String>) SerializationUtils.fromJsonString(importParam.get("updateCond").toString(), List.class); // 更新条件
		Map<String, Map<String, Object>> config = (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(importParam.get("config").toString(), Map.class); //映射配置

		if (isNeedMsg) {
			String promptMessage;
			boolean importDataError;
			if (isCsv) {
				// The message step reads at most the first 1000 rows from the chosen start; later
				// rows are neither checked nor counted.
				CsvDataInfo csvPreviewData = NoCodeCsvReader.getPreviewDataByCsv(url, row-1, col-1, 1000, 1);
				CsvDataInfo csvDataInfo;
				try {
					csvDataInfo = CsvImportHelper.buildImportPreviewData(formId, url, csvPreviewData, isUpdate,
							updateConditions, config);
				} catch (KDBizException e) {
					// A business error while mapping ends the request as a failure with code "-1"
					// and the exception message, and nothing is cached.
					return RestApiServiceData.ofFalse("-1", e.getMessage(), response, System.currentTimeMillis() - start);
				}
				// 存放CSV解析完的数据
				csvInfoCacheInRedis.put(url + "_row_" + (row-1) + "_col_" + (col-1), SerializationUtils.toJsonString(csvDataInfo), 1, TimeUnit.HOURS);
				// Counts inserts, replacements and errors over the mapped CSV rows; the 1-based
				// start row is passed through.
				promptMessage = buildCsvPromptMessage(csvDataInfo, row);
				// The flag is true if at least one mapped row carries an error.
				importDataError = csvDataInfo.getImportRows().stream().anyMatch(CsvRowInfo::isError);
			} else {
				sheetName = importParam.get(SHEETNAME).toString(); // sheet
				// Reads up to 1000 rows of the chosen sheet into ctx before mapping them.
				Map<String, List<ExcelRowMappingInformation>> previewData = createPreviewData(url, sheetName, row,
						col, 1000, 1);
				Map<String, List<ExcelRowMappingInformation>> importpreviewData;
				try {
					importpreviewData = CustomImportHelper.buildImportPreviewData(formId, url, previewData, isUpdate,
							updateConditions, config);
				} catch (KDBizException e) {
					return RestApiServiceData.ofFalse("-1", e.getMessage(), response,
							System.currentTimeMillis() - start);
				}
				// 存放Excel解析完的数据
				cache.put(url + PREVIEW_DATA + sheetName + "_row_" + (row - 1) + "_col_" + (col - 1),
						SerializationUtils.toJsonString(importpreviewData), 1, TimeUnit.HOURS);
				// Builds the same counts as the CSV branch, with error rows renumbered relative to
				// the start row.
				promptMessage = buildPromptMessage(importpreviewData, row);
				importDataError = importpreviewData.get(EXCEL_ROW).stream().anyMatch(ExcelRowMappingInformation::isError);
			}
			restApiImportPreviewResult.setPromptMessage(promptMessage);
			restApiImportPreviewResult.setImportDataError(importDataError);
		}
		// 构建分页的数据
		if (isCsv) {
			// The paged view for the client is built after the message step, whether or not a
			// message was requested.
			CsvDataInfo csvDataInfo = NoCodeCsvReader.getPreviewDataByCsv(url, row-1, col-1, amount, page);
			restApiImportPreviewResult.setImportpreviewData(csvDataInfo);
			restApiImportPreviewResult.setTotalCount(csvDataInfo.getTotalRow());
		} else {
			sheetName = importParam.get(SHEETNAME).toString(); // sheet
			// Runs the reader again for just the requested page and replaces ctx, so the total
			// count below comes from this call.
			Map<String, List<ExcelRowMappingInformation>> importpreviewData = createPreviewData(url, sheetName, row, col, amount, page);
			restApiImportPreviewResult.setImportpreviewData(importpreviewData);
			restApiImportPreviewResult.setTotalCount(ctx.getTotalCount());
		}
		response.setData(restApiImportPreviewResult);
		return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
	}

	/**
	 * Sorts each Excel row into error, replace or insert, then fills a localized template. The
	 * error list appears only when errorCount > 0.
	 */
	private String buildPromptMessage(Map<String, List<ExcelRowMappingInformation>> importpreviewData, int row) {
		int addCount = 0;
		int updateCount = 0;
		int errorCount = 0;
		List<String> showErrorRowIndex = new ArrayList<>();
		List<Integer> errorRowIndex = new ArrayList<>();
		for (ExcelRowMappingInformation rowMappingInformation : importpreviewData.get(EXCEL_ROW)) {
			if (rowMappingInformation.isError()) {
				errorCount++;
				// Error numbers are shifted by the start row, e.g. rowSeq 7 with start row 5 is
				// shown as 3.
				errorRowIndex.add(Integer.parseInt(rowMappingInformation.getRowSeq()) - row + 1);
				// Rebuilt after each error, so the last call covers every error so far.
				showErrorRowIndex = transParam(errorRowIndex);
			} else if (ResManager.loadKDString("替换", "CustomImportServiceImpl_0", "bos-nocode-service")
					.equals(rowMappingInformation.getCellInfos().get(ROW_TAG).getCellValue())) {
				// A row counts as an update when its ROW_TAG cell holds the localized "replace"
				// text.
				updateCount++;
			} else {
				addCount++;
			}
		}
		String promptMessage;
		if (errorCount > 0) {
			promptMessage = ResManager.loadKDString("新增%1$s条数据，替换%2$s条数据；\n存在%3$s条错误数据，错误行号分别是：%4$s", "CustomImportServiceImpl_1", "bos-nocode-service", addCount, updateCount, errorCount, String.join("，", showErrorRowIndex));
		} else {
			promptMessage = ResManager.loadKDString("新增%1$s条数据，替换%2$s条数据；", "CustomImportServiceImpl_2", "bos-nocode-service", addCount, updateCount);
		}
		return promptMessage;
	}

	private String buildCsvPromptMessage(CsvDataInfo csvDataInfo, int row) {
		int addCount = 0;
		int updateCount = 0;
		int errorCount = 0;
		List<String> showErrorRowIndex = new ArrayList<>();
		List<Integer> errorRowIndex = new ArrayList<>();
		for (CsvRowInfo csvRowInfo : csvDataInfo.getImportRows()) {
			if (csvRowInfo.isError()) {
				errorCount++;
				// Unlike the Excel version, the CSV row sequence is shown without shifting by the
				// start row.
				errorRowIndex.add(Integer.parseInt(csvRowInfo.getRowSeq()));
				showErrorRowIndex = transParam(errorRowIndex);
			} else if (ResManager.loadKDString("替换", "CustomImportServiceImpl_0", "bos-nocode-service")
					.equals(csvRowInfo.getCellInfos().get(csvRowInfo.getCellInfos().size() - 1).getCellValue())) {
				// The CSV replace marker is read from the last cell of the row rather than from a
				// keyed cell.
				updateCount++;
			} else {
				addCount++;
			}
		}
		String promptMessage;
		if (errorCount > 0) {
			promptMessage = ResManager.loadKDString("新增%1$s条数据，替换%2$s条数据；\n存在%3$s条错误数据，错误行号分别是：%4$s", "CustomImportServiceImpl_1", "bos-nocode-service", addCount, updateCount, errorCount, String.join("，", showErrorRowIndex));
		} else {
			promptMessage = ResManager.loadKDString("新增%1$s条数据，替换%2$s条数据；", "CustomImportServiceImpl_2", "bos-nocode-service", addCount, updateCount);
		}
		return promptMessage;
	}

	/**
	 *  [1,2,3,5,6,8,10,11,12] --> [1~3,5~6,8,10~12]
	 * @param params
	 * @return List<String>
	 */
	private static List<String> transParam(List<Integer> params) {
		// Keys each run by its first value in insertion order. Tracing [1,2,3,5]: 1 gives {1:"1"},
		// 2 gives {1:"1~2"}, 3 gives {1:"1~3"}, and 5 breaks the run, giving ["1~3","5"]. An empty
		// list gives an empty list.
		Map<Integer, String> map = new LinkedHashMap<>();
		Integer lastValue = -1;
		Integer startValue = 0;
		for (Integer param : params) {
			// lastValue starts at -1, so the first element always opens a new run.
			if (lastValue >= 0) {
				if (param - lastValue == 1) {
					// Extending a run overwrites its entry under the run's first value, so only
					// the widest range remains.
					map.put(startValue, startValue + "~" + param);
				} else {
					map.put(param, param + "");
					startValue = param;
				}
			} else {
				map.put(param, param + "");
				startValue = param;
			}
			lastValue = param;
		}
		return new ArrayList<>(map.values());
	}

	/**
	 *  [1,2,3,5,6,8,10,11,12] --> [[1,2,3],[5,6],[8],[10,11,12]]
	 * @param list
	 * @return List<List<Integer>>
	 */
	public static List<List<Integer>> getSerialNumList(List<Integer> list)	{
		// Splits a sorted list into runs of consecutive numbers. Tracing [1,2,5]: 1 joins the
		// first list, 2 ends it as [1,2] because 5 follows, and 5 fills the new list. An empty
		// input gives one empty inner list.
		List<List<Integer>> resultList = new ArrayList<>();
		List<Integer> arrList =new ArrayList<Integer>();
		resultList.add(arrList);
		// A single element is returned at once, since the loop below always reads element i+1.
		if (list.size() == 1) {
			resultList.get(resultList.size() - 1).add(list.get(0));
			return resultList;
		}
		for(int i=0; i < list.size();i++) {
			// The loop never reads past the end for two or more elements, because the check below
			// breaks when i+1 reaches the last index.
			Integer nextNum = list.get(i+1);
			Integer nowNum = list.get(i);
			if((nextNum - nowNum )!=1) {
				resultList.get(resultList.size()-1).add(nowNum);
				arrList =new ArrayList<Integer>();
				resultList.add(arrList );
			} else {
				arrList.add(nowNum);
			}
			// On the last pair the next number is added to the current list, which is already a
			// new list if a gap was just found.
			if(i+1 == list.size()-1) {
				arrList.add(nextNum);
				break;
			}
		}
		return resultList;
	}

	/**
	 * 导入数据
	 * @param param
	 * @return RestApiServiceData<RestApiCustomImportResult>
	 */
	private RestApiServiceData<RestApiCustomImportResult> importData(RestApiSaveParam param) {
		// Reads up to 1000 rows, checks them against the form's record limit, enables the form,
		// converts and saves the rows, adds new select options from the saved values, and reports
		// the result. The finally block clears the caches even on early return or exception.
		long start = System.currentTimeMillis();
		Map<String, Object> importParam = param.getDataList().get(0);

		String formId = importParam.get(FORMID).toString();  // 表单字段
		String appId = importParam.get("appId").toString();
		String url = importParam.get(FILEURL).toString();  // url
		String sheetName = "";
		boolean isCsv = "csv".equals(importParam.get("fileType"));
		// 是否默认插入一个下拉选项
		boolean insertDefaultSelectItem = Boolean.parseBoolean((String) importParam.get("insertDefaultSelectItem"));
		// 用户设置的起始行和起始列
		int row = Integer.parseInt(importParam.get("row")+ ""); // 起始行
		// Row and column are 1-based here and drive both the read and the cache keys cleared in
		// the finally block.
		int col = Integer.parseInt(importParam.get("col")+ ""); // 起始列
		RestApiResponse<RestApiCustomImportResult> response = new RestApiResponse<>();
		RestApiCustomImportResult importResult = new RestApiCustomImportResult();
		Map<String, List<ExcelRowMappingInformation>> importData = new HashMap<>();
		CsvDataInfo csvDataInfo = null;
		int total;
		if (isCsv) {
			// Only the first 1000 rows after the start position are imported, and total counts
			// just these.
			csvDataInfo = NoCodeCsvReader.getPreviewDataByCsv(url, row - 1, col - 1, 1000, 1);
			total = csvDataInfo.getImportRows().size();
		} else {
			sheetName = importParam.get(SHEETNAME).toString(); // sheet
			importData = createPreviewData(url, sheetName, row, col, 1000, 1);
			total = importData.get(EXCEL_ROW).size();
		}
		try {
			//检查实体行数是否超过上限
			String sErrorOverRecordMax = NcEntityTypeUtil.checkRecordCount(formId, total);
			// A non-blank message means the record limit would be exceeded; the caches are still
			// cleared by the finally block.
			if(StringUtils.isNotBlank(sErrorOverRecordMax)) {
				return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), sErrorOverRecordMax, response, System.currentTimeMillis() - start);
			}
			// 启用表单
			new NoCodeDesignerData().enableForm(appId, formId);
			// Conversion follows enableForm, so the form is enabled before any data is built or
			// saved.
			List<DynamicObject> dynamicObjects = new ArrayList<>();
			if (isCsv) {
				dynamicObjects = CsvImportHelper.convertDataToDynamicObject(csvDataInfo, formId);
			} else {
				dynamicObjects = CustomImportHelper.convertDataToDynamicObject(importData, formId);
			}
			// 反转数据顺序
			Collections.reverse(dynamicObjects);
			// 保存数据
			OperationResult operationResult = CustomImportHelper.saveData(dynamicObjects, formId, appId);
			// Only rows whose primary keys come back as successful are counted and used for the
			// select option pass; the rows are saved in reverse file order because the list was
			// just reversed.
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			int succeed = successPkIds.size();
			// 保存成功的数据需要重新维护选项
			if (isCsv) {
				rebuildSelectItemFieldConfig(formId, successPkIds, insertDefaultSelectItem, null, csvDataInfo.getImportHead());
			} else {
				// The Excel path passes the first head row and null for the CSV head;
				// rebuildSelectItemFieldConfig branches on which one is null.
				rebuildSelectItemFieldConfig(formId, successPkIds, insertDefaultSelectItem, importData.get(EXCEL_HEAD).get(0),
						null);
			}
			String msg;
			// Full success requires every read row to be saved; for example 998 of 1000 reports 2
			// failures and builds an error report.
			if (succeed == total) {  // 导入成功
				msg = ResManager.loadKDString("成功导入%s条记录", "CustomImportServiceImpl_3", "bos-nocode-service", succeed);
				importResult.setSuccess(true);
			} else {
				msg = ResManager.loadKDString("成功导入%1$s条记录，\n存在%2$s条错误记录导入失败", "CustomImportServiceImpl_4", "bos-nocode-service", succeed, total - succeed);
				// 生成错误报告
				String errReportUrl;
				if (isCsv) {
					// The error report combines the parsed rows with the save result to pick out
					// the failed rows.
					errReportUrl = CsvImportHelper.buildErrorReport(csvDataInfo, operationResult, formId);
				} else {
					errReportUrl = CustomImportHelper.buildErrorReport(importData, operationResult, sheetName, formId);
				}
				importResult.setErrorReportUrl(errReportUrl);
				importResult.setSuccess(false);
			}
			importResult.setMessage(msg);
			response.setData(importResult);
		} finally {
			// 无论成功失败都需要清理缓存
			CustomImportHelper.clearCache(formId, url, sheetName, row, col);
		}
		// A run with failed rows still returns a true service result, and importResult.success
		// carries the outcome.
		return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
	}

	/**
	 * @param formId                        单据ID
	 * @param successPkIds                  要查询的主键
	 * @param insertDefaultSelectItem       是否插入默认下拉选项
	 * @param headRow                       标题行
	 * @param csvHeadRow                    标题行（CSV）
	 */
	private void rebuildSelectItemFieldConfig(String formId, List<Object> successPkIds,
                                              boolean insertDefaultSelectItem, ExcelRowMappingInformation headRow, CsvRowInfo csvHeadRow) {
		// 需要自动新增选项的字段
		Set<String> needAutoAddOptionFields;
		// A null Excel head means a CSV import, so csvHeadRow must be non-null then.
		if (null == headRow) {
			needAutoAddOptionFields = csvHeadRow.getCellInfos().stream()
					.filter(CsvCellInfo::isDataAutoOptions)
					.map(CsvCellInfo::getBillFieldId)
					.collect(Collectors.toSet());
		} else {
			// Collects the form field ids of the columns flagged to add options from the data.
			needAutoAddOptionFields = headRow.getCellInfos().values().stream()
					.filter(CellMappingInformation::isDataAutoOptions)
					.map(CellMappingInformation::getBillFieldId)
					.collect(Collectors.toSet());
		}
		// 获取设计器模型
		// 有自增选项功能的单选下拉框
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
		// Both form and entity metadata are read because the writer below saves them together.
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
		// Only select-item fields whose key is among the flagged ids get values gathered from the
		// database.
		List<String> selectItemFields = entityMetadata.getItems().stream()
				.filter(e -> e instanceof NoCodeSelectItemField)
				.map(AbstractElement::getKey)
				.filter(needAutoAddOptionFields::contains)
				.collect(Collectors.toList());
		// With no flagged select fields the method returns before touching metadata, so the
		// default options are not applied either.
		if (CollectionUtils.isEmpty(selectItemFields)) {
			return;
		}
		// One query reads all flagged fields at once as a comma-joined column list.
		String selectProperties = String.join(",", selectItemFields);
		// 查询出数据库中真实的下拉框的选项
		Map<String, Set<String>> field2DbValues = new HashMap<>(selectItemFields.size());
		// If nothing was saved, no query runs and every field sees an empty value set below.
		if (CollectionUtils.isNotEmpty(successPkIds)) {
			QFilter idsFilter = new QFilter("id", "in", successPkIds);
			// try-with-resources closes the DataSet even if reading a row fails.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("rebuildSelectItemFieldConfig", formId, selectProperties, idsFilter.toArray(), null)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					for (String selectItemField : selectItemFields) {
						String value  = row.getString(selectItemField);
						if (StringUtils.isEmpty(value)) {
							continue;
						}
						// getOrDefault plus put builds one set per field across all rows, with
						// duplicates removed.
						Set<String> values = field2DbValues.getOrDefault(selectItemField, new HashSet<>(32));
						// A stored value can hold several options joined by commas, e.g. "a,b"
						// adds both "a" and "b".
						String[] splitValues = value.split(",");
						values.addAll(Arrays.asList(splitValues));
						field2DbValues.put(selectItemField, values);
					}
				}
			}
		}
		// 找到模型中的下拉框对象
		entityMetadata.getItems().stream()
				.filter(e -> e instanceof NoCodeSelectItemField)
				.map(NoCodeSelectItemField.class::cast)
				.forEach(e -> {
					// 设计器中已经存在的下拉框选项
					List<String> existValues = e.getCustomContent().getOps().stream().map(SelectItem::getValue).collect(Collectors.toList());
					// This loop covers every select-item field of the entity, not only the flagged
					// ones; unflagged fields have no gathered values, so only the default branch
					// can apply to them.
					String fieldKey = e.getKey();
					// The default set is a throwaway, so a field with no gathered values goes on
					// to the else branch.
					Set<String> dbValues = field2DbValues.getOrDefault(fieldKey, new HashSet<>(2));
					// 数据库中的下拉框选项值需要排除哪些已经存在的
					dbValues.removeIf(existValues::contains);
					// Values left after removing the known options are appended as new options,
					// keeping the existing ones.
					if (CollectionUtils.isNotEmpty(dbValues)) { // 数据库中的下拉框选项在设计器中没有，那么需要新增
						e.getCustomContent().getOps().addAll(
								getCustomSelectContentByValues(dbValues, e.getCustomContent().isBgcSwitch()));
					} else if (CollectionUtils.isEmpty(existValues) && insertDefaultSelectItem) {
						// 导入的数据都没有数据
						// 数据库中的所有数据为空
						// 模型中的下拉框选项数据也为空
						// 且允许系统填充自带的3个下拉菜单
						e.setCustomContent(getDefaultCustomSelectContent());
					}
				});
		// 保存元数据
		MetadataWriter writer = new MetadataWriter("NoCodeModel");
		// Metadata is written once, after all fields are changed, including fields that were left
		// as they were.
		writer.save(false, formMetadata, entityMetadata);
	}


	/**
	 * Builds one option per value, keeping the raw value and showing its URL-decoded form as the
	 * label. The order follows the set's iteration order, which is not the file order.
	 */
	private List<SelectItem> getCustomSelectContentByValues(Set<String> values, boolean bgcSwitch) {
		List<String> valueList = Lists.newArrayList(values);
		List<SelectItem> ops = new ArrayList<>(valueList.size());
		for (int i = 0; i < valueList.size(); i++) {
			String value = valueList.get(i);
			SelectItem selectItem = new SelectItem();
			selectItem.setLabel(new LocaleString(URLCodecUtils.decode(value)));
			selectItem.setValue(value);
			if (bgcSwitch) {
				List<String> randomDarkColorList = ColorUtils.getRandomDarkColorList();
				int darkColorListLength = ColorUtils.getDarkColorListLength();
				// Colors cycle through the list by position, e.g. with 10 colors the 13th value (i
				// = 12) takes index 2.
				int colorIndex =  i%darkColorListLength;
				String color = randomDarkColorList.get(colorIndex);
				selectItem.setBgc(color);
			}
			ops.add(selectItem);
		}
		return ops;
	}

	/**
	 * 构建默认的三个下拉选项
	 */
	public CustomSelectContent getDefaultCustomSelectContent() {
		// The first three colors are used, so the color list must hold at least three entries.
		List<String> randomDarkColorList = ColorUtils.getRandomDarkColorList();
		SelectItem selectItem1 = new SelectItem();
		selectItem1.setLabel(new LocaleString(ResManager.loadKDString("选项一", "CustomImportServiceImpl_5", "bos-nocode-service")));
		selectItem1.setValue("%E9%80%89%E9%A1%B9%E4%B8%80");
		selectItem1.setBgc(randomDarkColorList.get(0));
		SelectItem selectItem2 = new SelectItem();
		selectItem2.setLabel(new LocaleString(ResManager.loadKDString("选项二", "CustomImportServiceImpl_6", "bos-nocode-service")));
		selectItem2.setValue("%E9%80%89%E9%A1%B9%E4%BA%8C");
		selectItem2.setBgc(randomDarkColorList.get(1));
		SelectItem selectItem3 = new SelectItem();
		selectItem3.setLabel(new LocaleString(ResManager.loadKDString("选项三", "CustomImportServiceImpl_7", "bos-nocode-service")));
		selectItem3.setValue("%E9%80%89%E9%A1%B9%E4%B8%89");
		selectItem3.setBgc(randomDarkColorList.get(2));
		CustomSelectContent customSelectContent = new CustomSelectContent();
		// Background colors are switched on because each default option is given one.
		customSelectContent.setBgcSwitch(Boolean.TRUE);
		customSelectContent.setOps(Lists.newArrayList(selectItem1, selectItem2, selectItem3));
		return customSelectContent;
	}


	/**
	 * Deletes the local temp file recorded for this URL and drops the file-level cache entries.
	 * The response is null rather than a RestApiServiceData.
	 */
	private RestApiServiceData clear(RestApiSaveParam param) {
		Map<String, Object> importParam = param.getDataList().get(0);
		String url = importParam.get(FILEURL).toString();  // url
		String sheetName = importParam.get(SHEETNAME).toString(); // sheet
		String formId = importParam.get(FORMID).toString();
		// 删除存储在本地导入文件
		String tempFilePath = (String) cache.get(TEMP_LOCAL_DIR + url);
		// The file is deleted only if a path was cached and the file still exists; a failed delete
		// is only logged at debug level.
		if (StringUtils.isNotBlank(tempFilePath)) {
			File tempFile = FileUtils.getFile(tempFilePath);
			if (tempFile != null && tempFile.exists()) {
				boolean delete = tempFile.delete();
				if (!delete) {
					log.debug("删除失败");
				}
			}
		}
		// 清理缓存
		cache.remove(TEMP_LOCAL_DIR + url);
		// Only the Excel preview entries for zero-based positions (0,0) and (3,0) are removed,
		// i.e. start row 1 or 4 at column 1.
		cache.remove(url + PREVIEW_DATA + sheetName + "_row_" + 0 + "_col_" + 0);
		cache.remove(url + PREVIEW_DATA + sheetName + "_row_" + 3 + "_col_" + 0);
		cache.remove(url + FORM_CONFIG + formId);
		// The CSV mapped-data cache is not touched here.
		return null;
	}

}
