/*
 * Carries out the server side of no-code workflow nodes: querying related records, filtered
 * records or an open API, calculating and assigning values, updating and creating bills, calling
 * external HTTP APIs and building custom JSON. Each node method takes a list of in-parameter maps
 * and a list of out-parameter maps, and returns a map keyed by out-parameter numbers. In that map,
 * QueryResult marks whether data was found, and QueryDataSet/QueryDataSet_id carry comma-joined
 * primary keys for multi-row results. Expressions and ${model...} variables are resolved through
 * NoCodeRuntimeService with a WfExpressionBillCtx bound to the business bill, then shaped by
 * convertTo for the target property before records are saved. After a save, configured processes
 * are handed to ThreadPools, and the only shared mutable state is a static distributed cache of
 * OAuth2 token responses.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.ValueExpression;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.constant.Gender;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.entity.WorkflowHttpResponse;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;
import kd.bos.nocode.ext.metadata.wf.info.CustomJsonRow;
import kd.bos.nocode.ext.metadata.wf.info.MultiRefBillInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParameterSetting;
import kd.bos.nocode.ext.metadata.wf.info.RequestBody;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.metadata.IDecimalFormatSupport;
import kd.bos.nocode.mservice.NoCodeFilterService;
import kd.bos.nocode.property.INoCodeComboProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.TerminateFlowException;
import kd.bos.nocode.restapi.common.util.Base36;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.query.NoCodeFilterServiceImpl;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.util.DataRangeCompareUtil;
import kd.bos.nocode.util.ListConfigUtils;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.nocode.utils.DecimalUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.JsonVarHelper;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.OpenApiUtil;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.nocode.utils.WorkflowHttpClientUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoCodeWfServiceImpl implements NoCodeWfService {
    /**
     * Keys looked up in the parameter maps passed between nodes: an out-parameter map names itself
     * under PARAM_KEY_NUMBER and gives its data type under PARAM_KEY_TYPE, and newBill stores each
     * assignment as a PARAM_KEY_NUMBER/PARAM_KEY_VALUE pair.
     */
    private final static String PARAM_KEY_PARAMS = "params";
    private final static String PARAM_KEY_NUMBER = "number";
    private final static String PARAM_KEY_TYPE = "type";
    private final static String PARAM_KEY_VALUE = "value";
    private final static Log logger = LogFactory.getLog(NoCodeWfServiceImpl.class);
    /**
     * Keys of the map returned by OpenApiUtil.getDataByOpenApi: an errorCode other than "0"
     * together with a message aborts the query, and result rows sit under data.rows.
     */
    private static final String MESSAGE = "message";
    private static final String ERRORCODE = "errorCode";
    private static final String DATA = "data";
    private static final String ROWS = "rows";
    /**
     * Out-parameters whose decoded name ends with this suffix receive the raw JSON text of the
     * same-named top-level response field instead of a converted value.
     */
    private static final String JSON_SUFFIX = "_json";
    /**
     * Region of the distributed cache that holds OAuth2 token responses, and the prefix of every
     * key sendRequest stores there.
     */
    private static final String MY_API_REGION_KEY = "nocode-wf-myapi";
    private static final String CACHE_KEY_AUTH_RESPONSE = "auth_response";

    /**
     * Runs a "query by reference" node. For each in-parameter entry it checks that relaFormId
     * still exists, resolves the referenced record through innerQueryByRela, and copies only the
     * fields whose names match an out-parameter number. All entries write into one result map, so
     * with several entries a later one overwrites same-named keys, including QueryResult.
     * QueryResult is HasData when innerQueryByRela returns a map and NonData when it returns null.
     */
    @Override
    public Map<String, Object> queryByRela(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        logger.debug(String.format("nocode: %s inParams:%s", "queryByRela", SerializationUtils.toJsonString(inParams)));
        Map<String, Object> result = new HashMap<>(outParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> inParamMap = inParams.get(i);
            String entityNumber = (String) inParamMap.get("entityNumber");
            String businessKey = (String) inParamMap.get("businessKey");
            // String.valueOf turns an absent refbillField into the text "null".
            // getRefBillFieldValue hands that text back unchanged because it holds no model
            // variable, and innerQueryByRela then treats it as no data.
            String refbillField = String.valueOf(inParamMap.get("refbillField"));
            String relaFormId = (String) inParamMap.get("relaFormId");
            if (!NcEntityTypeUtil.isFormExist(relaFormId)) {
                throw new KDBizException(ResManager.loadKDString("表单不存在，可能已经被删除", "NoCodeWfServiceImpl_0",
                        "bos-nocode-service", new Object[0]));
            }
            // innerQueryByRela compares this value only against the multi code, so every other
            // code is handled as single mode.
            WfConsts.QueryNumberEnum queryNumber = WfConsts.QueryNumberEnum
                    .getByCode((String) inParamMap.get("queryNumber"));
            Object queryResult = innerQueryByRela(entityNumber, businessKey, refbillField, relaFormId, queryNumber);
            if (queryResult != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> qResult = (Map<String, Object>) queryResult;
                for (Map<String, Object> oParam : outParams) {
                    String oParamNumber = (String) oParam.get(PARAM_KEY_NUMBER);
                    if (qResult.containsKey(oParamNumber)) {
                        result.put(oParamNumber, qResult.get(oParamNumber));
                    }
                }
                // HasData is set whenever a map came back, even if none of its keys matched an
                // out-parameter.
                result.put("QueryResult", WfConsts.QueryResultEnum.HasData.getCode());
            } else {
                result.put("QueryResult", WfConsts.QueryResultEnum.NonData.getCode());
            }
        }

        return result;
    }

    /**
     * Resolves the reference field and turns it into the node's result. Null means no data. Single
     * mode returns the referenced record as a field map built by PropertyHandleUtil.toMap. Multi
     * mode returns QueryDataSet and QueryDataSet_id holding the referenced id or ids without
     * loading any record. Metadata and the map are built from relaFormId, while records are loaded
     * from the real bill entity number derived from it.
     */
    private Object innerQueryByRela(String entityNumber, String businessKey, String refbillField, String relaFormId,
            WfConsts.QueryNumberEnum queryNumber) {
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(relaFormId);
        String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(formNumber);
        boolean isMulti = WfConsts.QueryNumberEnum.multi.getCode().equalsIgnoreCase(queryNumber.getCode());
        Object refBillPk = getRefBillFieldValue(entityNumber, businessKey, refbillField);
        // A missing value and the literal text "null" both mean nothing is referenced, and the
        // node reports NonData.
        if (refBillPk == null) {
            return null;
        }
        if (refBillPk instanceof String && "null".equalsIgnoreCase((String) refBillPk)) {
            return null;
        }
        if (!isMulti) {
            // refBillPk 可能有多个id，取第一个
            if (refBillPk instanceof String && ((String) refBillPk).indexOf(",") != -1) {
                // A comma-joined id list such as "101,102" is cut to its first id, "101", so
                // loadSingle receives exactly one key.
                String[] splits = StringUtils.split((String) refBillPk, ",");
                refBillPk = splits[0];
            } else if (refBillPk instanceof DynamicObject) {
                // A reference field that yields a loaded object is reduced to its primary key
                // before the load.
                refBillPk = ((DynamicObject) refBillPk).getPkValue();
            }
            // A key that matches no record gives null, which the caller reports as NonData.
            DynamicObject rec = BusinessDataServiceHelper.loadSingle(refBillPk, formNumber);
            if (rec != null) {
                BillEntityType dt = NcEntityTypeUtil.getMainEntityType(relaFormId);
                Object pk = rec.get(dt.getPrimaryKey());
                // selectProperties is a comma list of field names that includes the primary key;
                // as a set it limits which fields toMap puts into the result.
                String[] splitFields = selectProperties.split(",");
                Set<String> selectSet = new HashSet<>(splitFields.length);
                selectSet.addAll(Arrays.asList(splitFields));
                return PropertyHandleUtil.toMap(pk, relaFormId, "$", rec, selectSet, true);
            }
            return null;
        } else {
            // Multi mode passes the reference straight through as the data set, without a database
            // read. A String, possibly comma-joined ids, is kept as it is. A DynamicObject
            // contributes its primary key, and any other value contributes its toString form.
            Map<String, Object> qResult = new HashMap<>(2);
            if (refBillPk instanceof String) {
                qResult.put("QueryDataSet", refBillPk);
                qResult.put("QueryDataSet_id", refBillPk);
            } else if (refBillPk instanceof DynamicObject) {
                qResult.put("QueryDataSet", ((DynamicObject) refBillPk).getPkValue());
                qResult.put("QueryDataSet_id", ((DynamicObject) refBillPk).getPkValue());
            } else {
                qResult.put("QueryDataSet", refBillPk.toString());
                qResult.put("QueryDataSet_id", refBillPk.toString());
            }
            return qResult;
        }
    }

    /**
     * Reads the reference value named by refbillField. When the setting holds a model variable,
     * only its first match is used: "${model.customer}" gives the field id customer. The current
     * business bill is then loaded by businessKey, converted to the entity's key type, and that
     * field's value is returned, or null when the bill lacks the property. A setting without a
     * model variable is returned unchanged, so a literal id or id list can be configured directly.
     */
    private Object getRefBillFieldValue(String entityNumber, String businessKey, String refbillField) {
        Matcher m = WfConsts.varModelPattern.matcher(refbillField);
        if (m.find()) {
            String modelVar = m.group();
            String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
            Object pkid = NcEntityTypeUtil.convertPKValueType(NcEntityTypeUtil.getMainEntityType(entityNumber),
                    businessKey);
            String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(entityNumber);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkid, formNumber);
            if (dynamicObject.containsProperty(fieldId)) {
                return dynamicObject.get(fieldId);
            }
        } else {
            return refbillField;
        }
        return null;
    }

    /**
     * Runs a "query by filter" node with the same result shape as queryByRela. Each entry's formId
     * must exist. Its filter, orderby, topNumber and queryNumber go to innerQueryByFilter,
     * matching out-parameters are copied, and QueryResult tells HasData from NonData. In multi
     * mode innerQueryByFilter returns a map even for zero rows, so QueryResult is HasData with an
     * empty QueryDataSet.
     */
    @Override
    public Map<String, Object> queryByFilter(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        Map<String, Object> result = new HashMap<>(outParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> inParamMap = inParams.get(i);
            String entityNumber = (String) inParamMap.get("entityNumber");
            String businessKey = (String) inParamMap.get("businessKey");
            String formId = (String) inParamMap.get("formId");
            if (!NcEntityTypeUtil.isFormExist(formId)) {
                throw new KDBizException(ResManager.loadKDString("表单不存在，可能已经被删除", "NoCodeWfServiceImpl_0",
                        "bos-nocode-service", new Object[0]));
            }

            // These values are cast directly, so filter and orderby must be lists of maps and
            // topNumber must arrive as an Integer.
            List<Map<String, Object>> filter = (List<Map<String, Object>>) inParamMap.get("filter");
            List<Map<String, Object>> orderby = (List<Map<String, Object>>) inParamMap.get("orderby");
            Integer topNumber = (Integer) inParamMap.get("topNumber");
            WfConsts.QueryNumberEnum queryNumber = WfConsts.QueryNumberEnum
                    .getByCode((String) inParamMap.get("queryNumber"));
            String fetchType = (String) inParamMap.get("fetchType");
            Object queryResult = innerQueryByFilter(entityNumber, businessKey, formId, filter, orderby, topNumber,
                    fetchType, queryNumber);

            if (queryResult != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> qResult = (Map<String, Object>) queryResult;
                for (Map<String, Object> oParam : outParams) {
                    String oParamNumber = (String) oParam.get(PARAM_KEY_NUMBER);
                    if (qResult.containsKey(oParamNumber)) {
                        result.put(oParamNumber, qResult.get(oParamNumber));
                    }
                }
                result.put("QueryResult", WfConsts.QueryResultEnum.HasData.getCode());
            } else {
                result.put("QueryResult", WfConsts.QueryResultEnum.NonData.getCode());
            }
        }
        return result;
    }

    /**
     * Loads matching records of formId and shapes them like innerQueryByRela. Single mode forces
     * top to 1 and maps the first record. Multi mode joins the primary keys of up to topNumber
     * records: keys 5, 7 and 9 become "5,7,9" in both QueryDataSet and QueryDataSet_id.
     */
    private Object innerQueryByFilter(String entityNumber, String businessKey, String formId,
            List<Map<String, Object>> filter,
            List<Map<String, Object>> orderby, Integer topNumber, String fetchType,
            WfConsts.QueryNumberEnum queryNumber) {
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(formNumber);
        // parseFilter rewrites condition values in place while substituting variables. It
        // therefore works on a deep copy, so the caller's node settings keep their variable text
        // for the next run.
        List<Map<String, Object>> newFilter = cloneListMap(filter);
        QFilter[] filters = parseFilter(formId, formNumber, newFilter, entityNumber, businessKey);
        // Without orderby entries the order is "id desc", so single mode then picks the matching
        // record with the highest id.
        String orderBy = parseOrderBy(orderby);
        Integer top = topNumber;
        boolean isMulti = WfConsts.QueryNumberEnum.multi.getCode().equalsIgnoreCase(queryNumber.getCode());
        if (!isMulti) {
            top = 1;
        }
        DynamicObject[] datas = BusinessDataServiceHelper
                .load(formNumber, selectProperties, filters, orderBy, top);
        if (datas != null && datas.length > 0) {
            if (!isMulti) {
                DynamicObject rec = datas[0];
                BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
                Object pk = rec.get(dt.getPrimaryKey());
                String[] splitFields = selectProperties.split(",");
                Set<String> selectSet = new HashSet<>(splitFields.length);
                selectSet.addAll(Arrays.asList(splitFields));
                return PropertyHandleUtil.toMap(pk, formId, "$", rec, selectSet, true);
            } else {
                Map<String, Object> qResult = new HashMap<>(2);
                StringBuilder sb = new StringBuilder();
                for (DynamicObject data : datas) {
                    // The separator goes in before every key after the first, giving a plain comma
                    // list with no trailing comma.
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    Object pkValue = data.getPkValue();
                    if (pkValue != null) {
                        sb.append(pkValue);
                    }
                }

                qResult.put("QueryDataSet", sb.toString());
                qResult.put("QueryDataSet_id", sb.toString());
                return qResult;
            }
        } else {
            // An empty multi result still returns a map with empty strings, so downstream data-set
            // variables are set to empty rather than left untouched; single mode returns null for
            // NonData.
            if (isMulti) {
                Map<String, Object> qResult = new HashMap<>(2);
                qResult.put("QueryDataSet", "");
                qResult.put("QueryDataSet_id", "");
                return qResult;
            } else {
                return null;
            }
        }
    }

    /**
     * Runs a query through a configured open API instead of the database. apiId, formId and
     * apiFilter of each entry go to innerQueryByApi. The returned map (a JSON row in single mode)
     * supplies the out-parameters by matching key, and as in the other query nodes one shared
     * result map collects every entry.
     */
    @Override
    public Map<String, Object> queryByApi(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        Map<String, Object> result = new HashMap<>(outParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> inParamMap = inParams.get(i);
            String entityNumber = (String) inParamMap.get("entityNumber");
            String businessKey = (String) inParamMap.get("businessKey");
            String apiId = (String) inParamMap.get("apiId");
            String formId = (String) inParamMap.get("formId");
            List<Map<String, Object>> filter = (List<Map<String, Object>>) inParamMap.get("apiFilter");
            List<Map<String, Object>> orderby = (List<Map<String, Object>>) inParamMap.get("orderby");
            Integer topNumber = (Integer) inParamMap.get("topNumber");
            WfConsts.QueryNumberEnum queryNumber = WfConsts.QueryNumberEnum
                    .getByCode((String) inParamMap.get("queryNumber"));
            Object queryResult = innerQueryByApi(entityNumber, businessKey, apiId,
                    formId, filter, orderby, topNumber, queryNumber);

            if (queryResult != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> qResult = (Map<String, Object>) queryResult;
                for (Map<String, Object> oParam : outParams) {
                    String oParamNumber = (String) oParam.get(PARAM_KEY_NUMBER);
                    if (qResult.containsKey(oParamNumber)) {
                        result.put(oParamNumber, qResult.get(oParamNumber));
                    }
                }
                result.put("QueryResult", WfConsts.QueryResultEnum.HasData.getCode());
            } else {
                result.put("QueryResult", WfConsts.QueryResultEnum.NonData.getCode());
            }
        }
        return result;
    }

    /**
     * Builds the API parameters from the filter conditions after variable substitution. For every
     * condition whose value is a list, the first FilterValue's fieldValue becomes a key mapped to
     * the condition's field name, so the map is keyed by value, not by field. The open API is then
     * called with top forced to 1 in single mode. Single mode returns the first row as a
     * JSONObject; multi mode joins the rows' primary-key values.
     */
    private Map<String, Object> innerQueryByApi(String entityNumber, String businessKey, String apiId, String formId,
            List<Map<String, Object>> filter, List<Map<String, Object>> orderby, Integer topNumber,
            WfConsts.QueryNumberEnum queryNumber) {
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(formId);
        List<Map<String, Object>> newFilter = cloneListMap(filter);
        preParseFilter(formNumber, newFilter, entityNumber, businessKey);
        List<FilterItem> filterItems = FilterBuilderUtils.convert(newFilter);
        Map<Object, String> paramMap = new HashMap<>();
        for (FilterItem filterItem : filterItems) {
            if (filterItem.getValue() instanceof java.util.List) {
                FilterValue fv = (FilterValue) filterItem.getValue().get(0);
                paramMap.put(fv.getFieldValue(), filterItem.getFieldName());
            }
        }
        Integer top = topNumber;
        boolean isMulti = WfConsts.QueryNumberEnum.multi.getCode().equalsIgnoreCase(queryNumber.getCode());
        if (!isMulti) {
            top = 1;
        }
        Map<String, Object> dataByOpenApi = OpenApiUtil
                .getDataByOpenApi(apiId, formId, paramMap, top, isMulti);
        if (dataByOpenApi != null && !dataByOpenApi.isEmpty()) {
            // A non-"0" errorCode aborts the node only when a message accompanies it; without a
            // message the data part is still read.
            if (!"0".equalsIgnoreCase((String) dataByOpenApi.get(ERRORCODE))) {
                if (dataByOpenApi.get(MESSAGE) != null) {
                    logger.info(dataByOpenApi.get(MESSAGE).toString());
                    throw new KDBizException(dataByOpenApi.get(MESSAGE).toString());
                }
            }
            Map data = (Map) dataByOpenApi.get(DATA);
            if (data != null && !data.isEmpty()) {
                JSONArray rows = (JSONArray) data.get(ROWS);
                if (rows != null && !rows.isEmpty()) {
                    if (!isMulti) {
                        return (JSONObject) rows.get(0);
                    } else {
                        // The row key holding the id is the target entity's primary-key name,
                        // falling back to "id" when the metadata or the key property is missing.
                        String pkKey = "id";
                        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
                        if (dt != null) {
                            ISimpleProperty pkProp = dt.getPrimaryKey();
                            if (pkProp != null) {
                                pkKey = pkProp.getName();
                            }
                        }

                        Map<String, Object> qResult = new HashMap<>(2);
                        StringBuilder sb = new StringBuilder();
                        for (Object rowObj : rows) {
                            JSONObject row = (JSONObject) rowObj;
                            // Rows without that key are skipped with a debug log and add nothing
                            // to the joined id list.
                            if (!row.containsKey(pkKey)) {
                                logger.debug("nocode: X-OpenApi-QueryId " + pkKey);
                                continue;
                            }
                            if (sb.length() > 0) {
                                sb.append(",");
                            }

                            Object pkValue = row.get(pkKey);
                            if (pkValue != null) {
                                sb.append(pkValue);
                            }
                        }
                        qResult.put("QueryDataSet", sb.toString());
                        qResult.put("QueryDataSet_id", sb.toString());
                        return qResult;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Prepares each filter condition in place before it becomes a query filter. Combo option names
     * are first mapped to option values using the target form formNumber, and then variables in
     * the value are resolved against the business bill of entityNumber. billObj stays null here,
     * so each parseFilterValue call that meets a model variable loads the bill itself.
     */
    @SuppressWarnings("unchecked")
    private void preParseFilter(String formNumber, List<Map<String, Object>> filter, String entityNumber,
            String businessKey) {
        if (filter == null || filter.isEmpty()) {
            return;
        }
        // Model variables are fields of the business entity, not of the queried form, so its
        // metadata is what parseFilterValue searches.
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(entityNumber);
        DynamicObject billObj = null;
        for (Map<String, Object> filterMap : filter) {
            parseComboValue(filterMap, formNumber);
            parseFilterItem(filterMap, billObj, entityNumber, businessKey, dt);
        }
    }

    /**
     * With no conditions the query is unfiltered, and only top and the order limit it. Otherwise
     * the conditions, after preParseFilter, are rendered into formId's list-filter string and
     * parsed back into QFilter objects, mutating the passed list; this is why callers pass a
     * clone.
     */
    @SuppressWarnings("unchecked")
    private QFilter[] parseFilter(String formId, String formNumber, List<Map<String, Object>> filter,
            String entityNumber, String businessKey) {
        if (filter == null || filter.isEmpty()) {
            return new QFilter[0];
        }

        preParseFilter(formNumber, filter, entityNumber, businessKey);
        String filters = ListFilterConfigUtils.buildFilter(filter, formId);
        return FilterUtil.getQFilters(formId, filters);
    }

    /**
     * When the condition's field on the target form is a combo, value entries marked _type "var"
     * whose fieldValue is not a model variable are treated as option names and replaced by the
     * option value. With an option named High whose value is 1, "High" becomes "1", while a name
     * with no match is kept. The list is written back as a JSON string, so parseFilterItem, which
     * handles only String values, processes it next.
     */
    private void parseComboValue(Map<String, Object> filterMap, String entityNumber) {
        String fieldName = (String) filterMap.get("fieldName");
        IDataEntityProperty property = NcEntityTypeUtil
                .findProperty(EntityMetadataCache.getDataEntityType(entityNumber), fieldName);
        if (Objects.nonNull(property) && property instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) property;
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            List<Map<String, Object>> valueList = ListFilterConfigUtils.getValueList(filterMap.get("value"));
            for (Map<String, Object> value : valueList) {
                String _type = (String) value.get("_type");
                String fieldValue = (String) value.get("fieldValue");
                if (!WfConsts.varModelPattern.matcher(fieldValue).matches() && Objects.equals(_type, "var")) {
                    // 标记为var但不是模型变量时，按选项名称换成选项值
                    String realFieldValue = comboItems.stream()
                            .filter(e -> Objects.equals(e.getName().toString(), fieldValue))
                            .findFirst()
                            .map(ValueMapItem::getValue)
                            .orElse(fieldValue);
                    value.put("fieldValue", realFieldValue);
                }
            }
            filterMap.put("value", SerializationUtils.toJsonString(valueList));
        }
    }

    /**
     * Only String values are rewritten; a value of any other type stays as the node stored it. The
     * rewritten text replaces "value" in the same map, which is another reason callers work on a
     * cloned filter.
     */
    private void parseFilterItem(Map<String, Object> filterMap, DynamicObject billObj, String entityNumber,
            String businessKey, MainEntityType dt) {
        Object value = filterMap.get("value");
        if (value instanceof String) {
            // 针对人员、单选、单选框输入值进行格式化
            value = WfProcessUtils.replaceWfSpecialCombo((String) value, true);

            // 区间筛选范围需要附加默认值
            boolean isDateRange = DataRangeCompareUtil.isDateRangeCompare(filterMap);
            if (isDateRange) {
                filterMap.put("value",
                        parseFilterValue2DateRange((String) value, entityNumber, businessKey, billObj, dt));
            } else {
                filterMap.put("value",
                        parseFilterValue((String) value, entityNumber, businessKey, billObj, dt));
            }
        }
    }

    /**
     * Builds the ORDER BY text. No entries give "id desc". Each entry adds its number followed by
     * asc or desc, with "isAsc" preferred over "asc" and ascending as the default:
     * [{number:name},{number:date,isAsc:false}] gives "name asc,date desc". The flags are cast to
     * boolean, so they must be Boolean values.
     */
    @SuppressWarnings("unchecked")
    private String parseOrderBy(List<Map<String, Object>> orderby) {
        if (orderby == null || orderby.isEmpty()) {
            return "id desc";
        }

        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> orderByMap : orderby) {
            if (sb.length() > 0) {
                sb.append(",");
            }

            String number = (String) orderByMap.get("number");
            boolean isAsc = true;
            if (orderByMap.containsKey("isAsc")) {
                isAsc = (boolean) orderByMap.get("isAsc");
            } else if (orderByMap.containsKey("asc")) {
                isAsc = (boolean) orderByMap.get("asc");
            } else {
                isAsc = true;
            }

            if (isAsc) {
                sb.append(number).append(" asc");
            } else {
                sb.append(number).append(" desc");
            }
        }
        return sb.toString();
    }

    /**
     * Evaluates one calc assignment and writes it to a record. The assignment is either
     * "form.field.pk", which targets that field of record pk on another form (exactly three
     * dot-separated parts, pk converted to that form's key type), or a plain field on formId's own
     * record businessKey. Any other part count is taken whole as the field name. Returns a Tuple
     * of display value and stored value, or null when nothing is written.
     */
    private Tuple<Object, Object> updateModel(Object expression, String formId, Object businessKey, String assignment) {
        Object calcValue = null;
        Object calcDisplayValue = null;
        // 赋值格式：目标实体.目标属性.目标主键
        String[] split = assignment.split("\\.");
        // 目标实体id
        String targetFormId;
        // 目标实体元数据
        BillEntityType dt;
        // 目标属性
        String targetField;
        // 目标实体主键
        Object targetPkId;
        if (split.length == 3) {
            targetFormId = split[0];
            dt = NcEntityTypeUtil.getMainEntityType(targetFormId);
            targetField = split[1];
            targetPkId = NcEntityTypeUtil.convertPKValueType(dt, split[2]);
        } else {
            dt = NcEntityTypeUtil.getMainEntityType(formId);
            targetFormId = formId;
            targetField = assignment;
            targetPkId = businessKey;
        }
        // A null expression returns before the form and field checks, so an empty calc never fails
        // on a removed target.
        if (expression == null) {
            return null;
        }
        if (!NcEntityTypeUtil.isFormExist(targetFormId)) {
            throw new KDBizException(ResManager.loadKDString("表单不存在，可能已经被删除", "NoCodeWfServiceImpl_0",
                    "bos-nocode-service", new Object[0]));
        }
        IDataEntityProperty assignmentProperty = dt.findProperty(targetField);
        if (assignmentProperty == null) {
            throw new KDBizException(
                    ResManager.loadKDString("赋值目标不存在，确认是否已删除：", "NoCodeWfServiceImpl_1", "bos-nocode-service",
                            new Object[0]) + assignment);
        }

        // A blank runtime expression means nothing to assign, and no record is loaded or saved.
        String runtimeExpression = NcEntityTypeUtil.getRuntimeExpression(expression.toString());
        if (StringUtils.isBlank(runtimeExpression)) {
            return null;
        }

        // Literal text is written as it is; only expressions that isNeedCallExpressParse flags are
        // evaluated. Text and combo targets use the NOTIFY context and others use DEFAULT. The
        // target property travels in _assignmentProperty so the evaluator can take it into
        // account.
        boolean notNeedExpParse = !isNeedCallExpressParse(expression.toString(), assignmentProperty);
        if (!notNeedExpParse) {
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(formId, businessKey, runtimeExpression, null,
                    isAssignToText(assignmentProperty) ? WfConsts.ExpressionCtxType.NOTIFY
                            : WfConsts.ExpressionCtxType.DEFAULT);
            ctx.getCustomParam().put("_assignmentProperty", assignmentProperty);
            NoCodeRuntimeService service = (NoCodeRuntimeService) ServiceFactory
                    .getService(NoCodeRuntimeService.class);
            calcValue = service.tryGetExpressionValue(ctx);
        } else {
            calcValue = runtimeExpression;
        }

        // convertTo shapes the value for the target type before it is set; for example, a decimal
        // field gets a BigDecimal rounded to its scale.
        calcValue = convertTo(assignmentProperty, calcValue);
        String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(targetFormId);
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(targetPkId, formNumber);
        // If the target record is gone, nothing is saved, but a Tuple is still returned, with a
        // null display value.
        if (rec != null) {
            // A reference target given ids instead of an object resolves each id: "12,15" is
            // split, each id is loaded, and ids without a record are dropped. A multi-select field
            // receives the raw id text and a single-select field the first loaded object, and the
            // display value becomes the joined display names. If no id resolves, the raw value is
            // both written and shown.
            if (assignmentProperty instanceof INoCodeRefBillProp && !(calcValue instanceof DynamicObject)) {
                INoCodeRefBillProp refbillProp = (INoCodeRefBillProp) assignmentProperty;
                List<DynamicObject> refBillObjs;
                if (isMultiCalcResult(calcValue)) {
                    refBillObjs = Splitter.on(",").splitToStream((String) calcValue)
                            .map(e -> getRefBillObj(assignmentProperty, e))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                } else {
                    DynamicObject refBillObj = getRefBillObj(assignmentProperty, calcValue);
                    refBillObjs = Objects.isNull(refBillObj) ? new ArrayList<>(0) : Lists.newArrayList(refBillObj);
                }
                if (CollectionUtils.isNotEmpty(refBillObjs)) {
                    if (refbillProp.isMultiSelect()) {
                        assignmentProperty.setValue(rec, calcValue);
                    } else {
                        assignmentProperty.setValue(rec, refBillObjs.get(0));
                    }

                    Object refObjDisplayValue = getRefObjDisplayValue(refBillObjs);
                    if (refObjDisplayValue != null) {
                        calcDisplayValue = refObjDisplayValue;
                    }
                } else {
                    assignmentProperty.setValue(rec, calcValue);
                    calcDisplayValue = calcValue;
                }
            } else {
                assignmentProperty.setValue(rec, calcValue);
                calcDisplayValue = calcValue;
            }

            SaveServiceHelper.save(new DynamicObject[] { rec });
        }
        return new Tuple<>(calcDisplayValue, calcValue);
    }

    /**
     * True only for a non-empty String containing a comma, such as "12,15"; a single id or any
     * non-String value is handled as one reference.
     */
    private static boolean isMultiCalcResult(Object calcResult) {
        return calcResult instanceof String && org.apache.commons.lang3.StringUtils.isNotEmpty((String) calcResult)
                && ((String) calcResult).contains(",");
    }

    /**
     * Loads the referenced record for one id. Null or empty input, an id that converts to null for
     * the referenced entity's key type, and a Long key of 0 all count as no reference and give
     * null.
     */
    private DynamicObject getRefBillObj(IDataEntityProperty assignmentProperty, Object calcResult) {
        if (calcResult == null || isEmptyString(calcResult)) {
            return null;
        }
        String refBillEntityId = ((INoCodeRefBillProp) assignmentProperty).getBillEntityId();
        MainEntityType refDt = NcEntityTypeUtil.getDataEntityType(refBillEntityId);
        String refBillNumber = NcEntityTypeUtil.getRealBillEntityNumber(refBillEntityId);
        Object refPk = NcEntityTypeUtil.convertPKValueType(refDt, calcResult);
        if (refPk == null || (refPk instanceof Long && (Long) refPk == 0L)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(refPk, refBillNumber);
    }

    private static boolean isEmptyString(Object calcResult) {
        return (calcResult instanceof String && org.apache.commons.lang3.StringUtils.isEmpty((String) calcResult));
    }

    /**
     * Builds the shown text for the assigned references from the display property of the first
     * object's entity type. Multi-language values are localised and missing ones become empty
     * text, so objects named A and B give "A,B". Returns null when the entity has no display
     * property, and updateModel then leaves the display value null.
     */
    private Object getRefObjDisplayValue(List<DynamicObject> refBillObjs) {
        if (CollectionUtils.isEmpty(refBillObjs)) {
            return null;
        }
        String billDisplayPropertyName = NcEntityTypeUtil.getBillDisplayPropertyName(refBillObjs.get(0)
                .getDataEntityType());
        if (StringUtils.isNotBlank(billDisplayPropertyName)) {
            return refBillObjs.stream().map(e -> {
                Object dispPropValue = e.get(billDisplayPropertyName);
                if (dispPropValue != null) {
                    if (dispPropValue instanceof ILocaleString) {
                        return ((ILocaleString) dispPropValue).getLocaleValue();
                    }
                    return dispPropValue.toString();
                } else {
                    return "";
                }
            }).collect(Collectors.joining(","));
        }
        return null;
    }

    /**
     * Computes a calc value that is not assigned to any field. Only a String that
     * isNeedCallExpressParse flags is evaluated, and because no target property is passed, only
     * the "@@", variable and display-variable rules can flag it. Anything else, including
     * non-String values, is returned unchanged, and a blank runtime expression yields null.
     */
    private Object updateProc(Object expression, String formId, Object businessKey, boolean isTextTarget) {
        if (expression instanceof String && isNeedCallExpressParse((String) expression, null)) {
            String runtimeExpression = NcEntityTypeUtil.getRuntimeExpression(expression.toString());
            if (StringUtils.isBlank(runtimeExpression)) {
                return null;
            }
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(formId, businessKey, runtimeExpression, null,
                    isTextTarget ? WfConsts.ExpressionCtxType.NOTIFY : WfConsts.ExpressionCtxType.DEFAULT);
            NoCodeRuntimeService service = (NoCodeRuntimeService) ServiceFactory
                    .getService(NoCodeRuntimeService.class);
            return service.tryGetExpressionValue(ctx);
        }
        return expression;
    }

    /**
     * Deep-copies a list of maps by a JSON round trip, so callers can rewrite nested condition
     * maps freely. Null gives an immutable empty list and an empty list gives a new mutable one;
     * in both cases parseFilter and preParseFilter return early.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> cloneListMap(List<Map<String, Object>> data) {
        if (data == null) {
            return Collections.emptyList();
        }
        if (data.isEmpty()) {
            return new ArrayList<>(0);
        }
        String str = SerializationUtils.toJsonString(data);
        return SerializationUtils.fromJsonString(str, List.class);
    }

    /**
     * Runs a calc node. Each entry holds expression, formId and businessKey, and any further key
     * names an assignment target. With a target, updateModel writes the value, and the
     * out-parameter whose number equals that key (ignoring case), or else the one at the same
     * index, gets the display value. Without a target, updateProc computes the value, and
     * outParams must have an entry at the same index as the in-parameter.
     */
    @Override
    public Map<String, Object> calc(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        Map<String, Object> calcResults = new HashMap<>(outParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> calcMap = inParams.get(i);
            Object expression = calcMap.get("expression");
            String formId = (String) calcMap.get("formId");
            String businessKey = (String) calcMap.get("businessKey");
            String remainKey = getRemainKey(calcMap, "expression", "formId", "businessKey");
            boolean isUpdate = StringUtils.isNotBlank(remainKey);
            @SuppressWarnings("unchecked")
            int finalI = i;
            Map<String, Object> outParam = isUpdate
                    ? outParams.stream()
                            .filter(p -> remainKey.equalsIgnoreCase((String) p.get("number")))
                            .findFirst().orElseGet(() -> outParams.get(finalI))
                    : outParams.get(finalI);

            @SuppressWarnings("unchecked")
            String outParamNumber = (String) outParam.get("number");
            // A companion out-parameter named "<number>_id" or "<number>.id" receives the stored
            // value. For a reference target, the main parameter therefore shows names while the
            // companion carries ids.
            Map<String, Object> outParam_Id = outParams.stream().filter(p -> ((String) p.get("number"))
                    .equalsIgnoreCase(outParamNumber + "_id")
                    || ((String) p.get("number")).equalsIgnoreCase(outParamNumber + ".id")).findFirst()
                    .orElseGet(() -> null);
            String outParamId = outParam_Id != null ? (String) outParam_Id.get("number") : null;

            if (isUpdate) {
                String assignment = (String) calcMap.get(remainKey);
                Tuple<Object, Object> calcResultTuple = updateModel(expression, formId, businessKey, assignment);
                if (calcResultTuple != null) {
                    calcResults.put(outParamNumber, calcResultTuple.item1);
                    if (outParamId != null) {
                        calcResults.put(outParamId, calcResultTuple.item2);
                    }
                }
            } else {
                // Text targets lose one pair of surrounding quotes and become Strings. Number
                // targets become BigDecimal with precision 38 and scale 2, so "1,234.567" turns
                // into 1234.57. Other types keep the value as computed.
                boolean isTextTarget = WfConsts.CustomVarTypeEnum.TEXT.getCode()
                        .equalsIgnoreCase((String) outParam.get("type"));
                Object calcResult = updateProc(expression, formId, businessKey, isTextTarget);
                if (isTextTarget) {
                    calcResult = ObjectConverter.convert(removeQuotation(calcResult), String.class);
                } else if (WfConsts.CustomVarTypeEnum.NUMBER.getCode().equalsIgnoreCase((String) outParam.get("type"))) {
                    calcResult = convertToNumber(calcResult, 38, 2);
                }

                calcResults.put(outParamNumber, calcResult);
                if (outParamId != null) {
                    calcResults.put(outParamId, calcResult);
                }
            }
        }

        return calcResults;
    }

    /**
     * Runs an update-bill node. Each entry contributes one assignment: the key left after removing
     * the known keys names the field, and expression gives the value. businessFormId, businessKey,
     * refFormId, triggerProcess and pkId are read from every entry, and the last entry's values
     * are used, so all entries are expected to agree. Every entry needs a pkId or the node fails.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> updateBill(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        String businessFormId = null;
        String businessKey = null;
        String refFormId = null;
        String triggerProcess = null;
        Object pkId = null;
        List<Tuple<String, Object>> updateSetting = new ArrayList<>(inParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> inParamMap = inParams.get(i);
            businessFormId = (String) inParamMap.get("businessFormId");
            businessKey = (String) inParamMap.get("businessKey");
            refFormId = (String) inParamMap.get("refFormId");
            triggerProcess = (String) inParamMap.get("triggerProcess");
            pkId = inParamMap.get("pkId");
            if (pkId == null) {
                throw new KDBizException(ResManager.loadKDString("修改表单目标记录不存在",
                        "NoCodeWfServiceImpl_2", "bos-nocode-service", new Object[0]));
            }

            Object expression = inParamMap.get("expression");
            String assignmentKey = getRemainKey(inParamMap, "businessFormId", "businessKey", "refFormId", "pkId",
                    "triggerProcess", "expression");
            String assignment = (String) inParamMap.get(assignmentKey);

            updateSetting.add(new Tuple<>(assignment, expression));

        }

        // The target form is checked only after the loop, using the last refFormId read.
        if (!NcEntityTypeUtil.isFormExist(refFormId)) {
            throw new KDBizException(ResManager.loadKDString("表单不存在，可能已经被删除", "NoCodeWfServiceImpl_0",
                    "bos-nocode-service", new Object[0]));
        }
        BillEntityType refDt = NcEntityTypeUtil.getMainEntityType(refFormId);

        // A pkId such as "3,4" updates each record in turn with its own adapted settings.
        // QueryDataSet joins the keys of records that were actually saved, because innerUpdateBill
        // adds the key only when at least one assignment applied.
        if (pkId instanceof String && ((String) pkId).indexOf(",") != -1) {
            String[] pkids = ((String) pkId).split(",");
            StringBuilder sb = new StringBuilder();
            Map<String, Object> updateResults = new HashMap<>(2);
            for (String pid : pkids) {
                List<Tuple<String, Object>> newUpdateSetting = getNewUpdateSetting(pid, (String) pkId, updateSetting);
                Map<String, Object> oneResult = innerUpdateBill(businessFormId, businessKey, refFormId, pid, triggerProcess,
                        newUpdateSetting, refDt);
                Object pk = oneResult.get(refDt.getPrimaryKey().getName());
                if (pk != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(pk);
                }
            }
            updateResults.put("QueryDataSet", sb.toString());
            updateResults.put("QueryDataSet_id", sb.toString());

            return updateResults;
        } else {
            return innerUpdateBill(businessFormId, businessKey, refFormId, pkId, triggerProcess, updateSetting, refDt);
        }
    }

    /**
     * Adapts the settings to one record of a multi-record update. A String expression matching the
     * display-field variable pattern has every occurrence of the full key list replaced by this
     * record's key: with pkId "3,4", an expression embedding "3,4" runs with "3" for the first
     * record. Non-String values and other expressions are reused unchanged.
     */
    private List<Tuple<String, Object>> getNewUpdateSetting(String pid, String multipkId,
            List<Tuple<String, Object>> updateSetting) {
        return updateSetting.stream().map(e -> {
            String assignmentKey = e.item1;
            Object value = e.item2;
            if (!(value instanceof String)) {
                return new Tuple<>(assignmentKey, value);
            }

            String valueStr = (String) value;
            Pattern compileDisp = WfConsts.VAR_DISP_PATTERN_OF_FIELD;
            Matcher matcherDisp = compileDisp.matcher(valueStr);
            if (matcherDisp.matches()) {
                valueStr = valueStr.replace(multipkId, pid);
                return new Tuple<String, Object>(assignmentKey, valueStr);
            } else {
                return new Tuple<>(assignmentKey, value);
            }
        }).collect(Collectors.toList());
    }

    /**
     * Loads the target record, applies each assignment and saves once. Fields missing from the
     * target entity are skipped. A null or non-String expression is set as given, a blank runtime
     * expression sets null and so clears the field, and anything else is evaluated or taken
     * literally and then passed through convertTo. The result holds each assigned value, the saved
     * key and formatted values; when nothing applied it holds no key and nothing is saved or
     * triggered.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> innerUpdateBill(String businessFormId, Object businessKey, String refFormId,
            Object pkId, String triggerProcess, List<Tuple<String, Object>> updateSetting, BillEntityType refDt) {
        Map<String, Object> updateResults = new HashMap<>(updateSetting.size());

        String refFormNumber = NcEntityTypeUtil.getRealBillEntityNumber(refFormId);
        DynamicObject refObj = BusinessDataServiceHelper.loadSingle(pkId, refFormNumber);
        if (refObj == null) {
            throw new KDBizException(
                    ResManager.loadKDString("赋值对象不存在，确认是否已删除(formid:%1$s pkid: %2$s)", "NoCodeWfServiceImpl_4",
                            "bos-nocode-service", new Object[] { refFormId, pkId }));
        }
        boolean isDirty = false;
        Set<String> selectSet = new HashSet<>(updateSetting.size());
        for (Tuple<String, Object> updateItemMap : updateSetting) {
            String assignment = updateItemMap.item1;
            Object expression = updateItemMap.item2;
            // isEmptyExp only decides whether a skipped missing field is worth a log entry.
            boolean isEmptyExp = (expression == null
                    || StringUtils.isBlank(NcEntityTypeUtil.getRuntimeExpression(expression.toString())));
            IDataEntityProperty assignmentProperty = refDt.findProperty(assignment);
            if (assignmentProperty == null) {
                if (!isEmptyExp) {
                    logger.debug("赋值目标不存在，确认是否已删除：" + assignment);
                }
                continue;
            }

            Object calcResult;
            if (expression == null || !(expression instanceof String)) {
                calcResult = expression;
                logger.debug("expression == null || !(expression instanceof String): "
                        + (expression == null ? "null" : expression.toString()));
            } else {
                if (StringUtils.isBlank(NcEntityTypeUtil.getRuntimeExpression(expression.toString()))) {
                    calcResult = null;
                    logger.debug("runtimeExpression is blank");
                } else {
                    String runtimeExpression = NcEntityTypeUtil.getRuntimeExpression(expression.toString());

                    boolean notNeedExpParse = !isNeedCallExpressParse(expression.toString(), assignmentProperty);
                    if (!notNeedExpParse) {
                        WfExpressionBillCtx ctx = new WfExpressionBillCtx(businessFormId, businessKey,
                                runtimeExpression, null,
                                isAssignToText(assignmentProperty) ? WfConsts.ExpressionCtxType.NOTIFY
                                        : WfConsts.ExpressionCtxType.DEFAULT);
                        ctx.getCustomParam().put("_assignmentProperty", assignmentProperty);
                        NoCodeRuntimeService service = (NoCodeRuntimeService) ServiceFactory
                                .getService(NoCodeRuntimeService.class);
                        calcResult = service.tryGetExpressionValue(ctx);
                    } else {
                        calcResult = runtimeExpression;
                    }
                    calcResult = convertTo(assignmentProperty, calcResult);
                }
            }

            logger.info("CalcResult type: " + (calcResult == null ? "null" : calcResult.getClass().getName())
                    + " calcResult:" + (calcResult == null ? "null" : calcResult.toString()));
            assignmentProperty.setValue(refObj, calcResult);

            updateResults.put(assignment, calcResult);
            isDirty = true;
            selectSet.add(assignment);
        }

        // The key is read from the object returned by the save. The assigned fields are then
        // reloaded so the results carry formatted values, and processes are triggered only after
        // the save has completed.
        if (isDirty) {
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] { refObj });
            DynamicObject saveObj = (DynamicObject) saveObjs[0];
            ISimpleProperty primaryKey = refDt.getPrimaryKey();
            java.lang.Object pk = primaryKey.getValue(saveObj);
            updateResults.put(primaryKey.getName(), pk);
            replaceUseFormatString(pk, refFormId, refFormNumber, selectSet, updateResults);

            // 触发流程
            triggerProcess(refFormNumber, pk, "bizOperate", triggerProcess);
        } else {
            logger.debug("not dirty");
        }

        return updateResults;
    }

    /**
     * Converts an evaluated value to what the target property accepts; null stays null, and
     * property types not handled below pass through unchanged.
     */
    private Object convertTo(IDataEntityProperty prop, Object value) {
        if (value == null) {
            return null;
        }

        // Dates are normalised by formatting and reparsing them with DateTimeUtils. Text has one
        // pair of quotes removed before parsing, and unparsable text is logged and becomes null.
        if (prop instanceof DateTimeProp) {
            if (value instanceof Date) {
                return DateTimeUtils.parseDate(DateTimeUtils.formatDateTime(((Date) value)));
            }
            value = removeQuotation(value);
            try {
                return DateTimeUtils.parseDate(value.toString());
            } catch (Exception ex) {
                logger.debug("parseDateStr: " + value.toString());
                logger.warn(ex);
            }
            return null;
        } else if (prop instanceof DecimalProp) {
            return convertToNumber(value, ((DecimalProp) prop).getPrecision(), ((DecimalProp) prop).getScale());
        } else if (prop instanceof ComboProp) {
            // The literal text "null" clears a combo. Otherwise the whole value is first compared,
            // ignoring case, with each option's value and then its name, and a match returns the
            // option value. A multi-value text only reaches the splitting step below when no
            // single option matches it whole.
            if ("null".equalsIgnoreCase(value.toString())) {
                return null;
            }
            value = removeQuotation(value);
            String sValue = value.toString();
            ComboProp comboProp = (ComboProp) prop;
            for (ValueMapItem comboItem : comboProp.getComboItems()) {
                if (sValue.equalsIgnoreCase(comboItem.getValue())) {
                    return comboItem.getValue();
                }

                if (sValue.equalsIgnoreCase(comboItem.getName().toString())) {
                    return comboItem.getValue();
                }
            }

            // The value is split on commas and newlines, and each part is mapped like the whole
            // value was, with unmatched parts kept and the result rejoined with commas. With
            // options 1=Red and 2=Blue, "red\nBlue" gives "1,2" and "Green" stays "Green".
            return Splitter.on(CharMatcher.is(',').or(CharMatcher.is('\n'))).splitToStream(sValue)
                        .map(e -> {
                        for (ValueMapItem comboItem : comboProp.getComboItems()) {
                            if (e.equalsIgnoreCase(comboItem.getValue())) {
                                return comboItem.getValue();
                            }
        
                            if (e.equalsIgnoreCase(comboItem.getName().toString())) {
                                return comboItem.getValue();
                            }
                        }
                        return e;
                        }
                    )
                        .collect(Collectors.joining(","));
        } else if (prop instanceof TextProp) {
            // For a text target, the text "null" clears the field. Numbers are written without
            // trailing zeros: a BigDecimal 12.500 becomes 12.5 and is formatted by DecimalUtil
            // with scale 1. Other values lose one pair of quotes and become Strings.
            if ("null".equalsIgnoreCase(value.toString())) {
                return null;
            }
            if (value instanceof Double) {
                value = BigDecimal.valueOf(((Double) value).doubleValue());
            }
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros();
                return DecimalUtil.format((BigDecimal) value, ((BigDecimal) value).scale(),
                        true, false, true);
            }
            return ObjectConverter.convert(removeQuotation(value), String.class);
        } else if (prop instanceof INoCodeRefBillProp) {
            // Reference values lose surrounding quotes. For a single-select reference, blank text
            // becomes null so no empty id is written, while multi-select keeps the text.
            value = removeQuotation(value);
            if (!((INoCodeRefBillProp) prop).isMultiSelect() && value instanceof String
                    && StringUtils.isBlank((String) value)) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Turns a value into a BigDecimal rounded half-up to scale. Null, the text "null" and blank
     * text give null, and one pair of quotes and all commas are removed first, so "'1,234.567'"
     * with scale 2 gives 1234.57.
     */
    private Object convertToNumber(Object value, int precision, int scale) {
        if (value == null) {
            return null;
        }
        if ("null".equalsIgnoreCase(value.toString())) {
            return null;
        }
        if (value instanceof String && StringUtils.isBlank(value)) {
            return null;
        }

        try {
            BigDecimal decimal = (BigDecimal) ObjectConverter
                    .convert(removeThousandsSeparator(removeQuotation(value)), BigDecimal.class);
            if (decimal == null) {
                return null;
            }
            decimal = decimal.setScale(scale, RoundingMode.HALF_UP);
            // The integer digits after rounding must fit precision minus scale. With precision 5
            // and scale 2, 1234.5 becomes 1234.50, which has four integer digits against three
            // allowed, so null is returned.
            if (decimal.precision() - decimal.scale() <= precision - scale) {
                return decimal;
            }
        } catch (NumberFormatException ne) {
            logger.info(value.toString());
        }

        return null;
    }

    /**
     * Strips exactly one pair of matching outer quotes, double or single: "'abc'" becomes abc,
     * while text that opens with one kind and closes with the other is left unchanged. Non-String
     * values pass through.
     */
    private Object removeQuotation(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof String && ((String) value).startsWith("\"") && ((String) value).endsWith("\"")) {
            return ((String) value).substring(1, ((String) value).length() - 1);
        }

        if (value instanceof String && ((String) value).startsWith("'") && ((String) value).endsWith("'")) {
            return ((String) value).substring(1, ((String) value).length() - 1);
        }

        return value;
    }

    /**
     * Removes every comma from text before number conversion, wherever it sits, so "1,234,567"
     * parses as 1234567.
     */
    private Object removeThousandsSeparator(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof String && ((String) value).indexOf(",") != -1) {
            return ((String) value).replaceAll(",", "");
        }

        return value;
    }

    /**
     * Reloads just the assigned fields of the saved record and lets PropertyHandleUtil.toMap
     * overwrite the raw values in results with its mapped form, adding any extra keys it produces.
     * Without a key or without assignments nothing is reloaded.
     */
    private void replaceUseFormatString(Object pk, String refFormId, String refFormNumber, Set<String> selectSet,
            Map<String, Object> updateResults) {
        if (pk == null || selectSet.isEmpty() || updateResults.isEmpty()) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, refFormNumber, String.join(",", selectSet));
        Map<String, Object> objectMap = PropertyHandleUtil.toMap(pk, refFormId, "$", dynamicObject, selectSet, true);
        if (objectMap != null && !objectMap.isEmpty()) {
            for (Map.Entry<String, Object> resObjEntry : objectMap.entrySet()) {
                updateResults.put(resObjEntry.getKey(), resObjEntry.getValue());
            }
        }
    }

    /**
     * Runs a create-bill node. Each entry supplies one {number, value} setting from its leftover
     * key and its expression. The shared businessFormId, businessKey, refFormId and triggerProcess
     * come from the last entry, and newMode and loopby come from the last entry that has them.
     * Mode one creates a single record, and any other mode creates one record per key listed in
     * loopby. An empty inParams returns an empty map without checking any form.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> newBill(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        String businessFormId = null;
        String businessKey = null;
        String refFormId = null;
        String triggerProcess = null;
        WfConsts.NewModeEnum newMode = WfConsts.NewModeEnum.one;
        String loopby = null;
        if (inParams == null || inParams.isEmpty()) {
            return new HashMap<>(0);
        }
        List<Map<String, Object>> settings = new ArrayList<>(inParams.size());
        for (int i = 0; i < inParams.size(); i++) {
            Map<String, Object> inParamMap = inParams.get(i);
            businessFormId = (String) inParamMap.get("businessFormId");
            businessKey = (String) inParamMap.get("businessKey");
            refFormId = (String) inParamMap.get("refFormId");
            triggerProcess = (String) inParamMap.get("triggerProcess");
            if (inParamMap.containsKey("newMode")) {
                newMode = WfConsts.NewModeEnum.getByCode((String) inParamMap.get("newMode"));
            }

            if (inParamMap.containsKey("loopby")) {
                loopby = (String) inParamMap.get("loopby");
            }

            Object expression = inParamMap.get("expression");
            String assignmentKey = getRemainKey(inParamMap, "businessFormId", "businessKey", "refFormId",
                    "triggerProcess", "expression", "newMode", "loopby");
            String assignment = (String) inParamMap.get(assignmentKey);

            Map<String, Object> map = new HashMap<>(2);
            map.put(PARAM_KEY_NUMBER, assignment);
            map.put(PARAM_KEY_VALUE, expression);
            settings.add(map);
        }

        if (!NcEntityTypeUtil.isFormExist(refFormId)) {
            throw new KDBizException(ResManager.loadKDString("表单不存在，可能已经被删除", "NoCodeWfServiceImpl_0",
                    "bos-nocode-service", new Object[0]));
        }

        if (newMode == WfConsts.NewModeEnum.one) {
            return innerNewBill(businessFormId, businessKey, refFormId, triggerProcess, settings);
        } else {
            return innerNewBillByLoop(businessFormId, businessKey, refFormId, triggerProcess, settings, loopby);
        }
    }

    /**
     * Finds records that should start a process. The filter becomes QFilters for entityNumber,
     * orderby becomes an order string, and up to topNumber primary keys are queried. Each key
     * becomes a start request naming the entity, the key as businessKey, and the initiator. userId
     * must be a numeric String, because it is parsed with Long.parseLong.
     */
    @Override
    public List<Map<String, Object>> queryStartNodeFormData(Map<String, Object> inParams) {
        String entityNumber = (String) inParams.get("entityNumber");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> filter = (List<Map<String, Object>>) inParams.get("filter");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> orderBy = (List<Map<String, Object>>) inParams.get("orderby");
        Integer topNumber = (Integer) inParams.get("topNumber");
        Long userId = Long.parseLong((String) inParams.get("userId"));
        NoCodeFilterService noCodeFilterService = new NoCodeFilterServiceImpl();
        QFilter[] filters = noCodeFilterService.getQFilters(entityNumber, filter);
        String orderByStr = ListConfigUtils.buildOrderInfo(orderBy);
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(entityNumber, filters, orderByStr, topNumber);
        return pkIds.stream().map(pkId -> {
            Map<String, Object> resultMap = new HashMap<>(3);
            resultMap.put("entityNumber", entityNumber);
            resultMap.put("businessKey", pkId);
            resultMap.put("initiator", userId);
            return resultMap;
        }).collect(Collectors.toList());
    }

    /**
     * 调用外部接口
     *
     * @param inParams
     *            输入参数
     * @param outParams
     *            输出参数
     * @return 状态码、请求状态及响应参数
     */
    @Override
    public Map<String, Object> invokeApi(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        // The result starts as a failure with an empty status code, so any path that returns
        // without a successful response reports FAIL.
        Map<String, Object> result = new HashMap<>(32);
        result.put("StatusCode", "");
        result.put("RequestStatus", WfConsts.RequestStatus.FAIL.getName());
        for (Map<String, Object> inParamMap : inParams) {
            String entityNumber = (String) inParamMap.get("entityNumber");
            String businessKey = (String) inParamMap.get("businessKey");
            String appId = (String) inParamMap.get("appId");
            // Without an appId, the application owning the business form is used; multi-row
            // results are later stored in a form created under this app.
            if (StringUtils.isEmpty(appId)) {
                appId = FormMetaUtil.getAppIdByFormNumber(entityNumber);
            }
            String apiMode = (String) inParamMap.get("apiMode");
            String authMode = (String) inParamMap.get("authMode");
            String method = (String) inParamMap.get("method");
            // The URL may contain variables resolved against the business bill. For OAuth2
            // authorisation the token URL replaces it, so the request below fetches the token.
            String url = parseVar((String) inParamMap.get("url"), entityNumber, businessKey);
            // Auth模式+OAuth2认证，需要获取单独的accessTokenUrl
            boolean isOAuth2 = false;
            if ("auth".equals(apiMode) && "oauth2".equals(authMode)) {
                isOAuth2 = true;
                url = parseVar((String) inParamMap.get("accessTokenUrl"), entityNumber, businessKey);
            }
            String requestHeaderStr = (String) inParamMap.get("requestHeader");
            String requestHeaderJsonVar = (String) inParamMap.get("requestHeaderJsonVar");
            // Variables listed in requestHeaderJsonVar are JSON-escaped before being spliced into
            // the header JSON, so quotes inside a value keep the text parseable; getHeaders then
            // resolves the remaining variables in each header value.
            Map<String, String> requestHeaderJsonVarMap = JsonVarHelper.parseJsonVar(requestHeaderJsonVar);
            // requestHeaderStr替换转义变量
            for (Map.Entry<String, String> entry : requestHeaderJsonVarMap.entrySet()) {
                requestHeaderStr = requestHeaderStr.replace(entry.getKey(),
                        StringEscapeUtils.escapeJson(entry.getValue()));
            }
            List<Map<String, String>> requestHeader =
                    SerializationUtils.fromJsonStringToList(requestHeaderStr, Map.class);
            // requestHeader需要将变量替换成对应的值
            Map<String, String> headers = getHeaders(requestHeader, entityNumber, businessKey);
            String requestBody = (String) inParamMap.get("requestBody");
            String queryNumber = (String) inParamMap.get("queryNumber");
            // timeout is given in seconds and multiplied by 1000 below, so "30" gives 30000 ms.
            // tokenTimeout defaults to 7200 and is the lifetime passed to the cache for a token
            // response.
            int timeout = Integer.parseInt((String) inParamMap.get("timeout"));
            // accessToken 过期时间
            int tokenTimeout = 7200;
            if (inParamMap.get("tokenTimeout") != null
                    && StringUtils.isNotBlank((String) inParamMap.get("tokenTimeout"))) {
                tokenTimeout = Integer.parseInt((String) inParamMap.get("tokenTimeout"));
            }
            // 是否ssl认证
            boolean sslAuth = Boolean.parseBoolean((String) inParamMap.get("sslAuth"));
            boolean terminateFlow = Boolean.parseBoolean((String) inParamMap.get("terminateFlow"));
            // basicAuth认证
            if ("auth".equals(apiMode) && "basicAuth".equals(authMode)) {
                // Basic authorisation sends no request. The result is cleared and holds only
                // BASIC_AUTH_TOKEN, which is "Basic " followed by the Base64 of the UTF-8 text
                // username:password, both resolved for variables. The method then returns at once,
                // ignoring later entries.
                result.clear();
                String username = (String) inParamMap.get("username");
                username = parseVar(username, entityNumber, businessKey);
                String password = (String) inParamMap.get("password");
                password = parseVar(password, entityNumber, businessKey);
                String usernameAndPassword = String.format("%s:%s", username, password);
                result.put("BASIC_AUTH_TOKEN", "Basic "
                        + new String(
                                Base64.getEncoder()
                                        .encode(usernameAndPassword.getBytes(StandardCharsets.UTF_8)),
                                StandardCharsets.UTF_8));
                return result;
            }

            // 响应参数配置
            List<Map<String, String>> responseParams =
                    SerializationUtils.fromJsonStringToList((String) inParamMap.get("responseParams"),
                            Map.class);
            // Maps each response parameter name to the place its value is read from; duplicate
            // names make Collectors.toMap throw IllegalStateException.
            Map<String, String> name2ResponseType = responseParams.stream()
                    .collect(Collectors.toMap(e -> e.get("name"), e -> e.get("responseType")));

            // Out-parameter numbers may hold variables and are resolved in place, so the caller's
            // outParams list changes.
            outParams.forEach(e -> {
                String oParamNumber = (String) e.get("number");
                e.put("number", parseVar(oParamNumber, entityNumber, businessKey));
            });

            WorkflowHttpResponse response = null;
            try {
                // 对requestBody中的变量值进行json转义
                String requestBodyJsonVar = (String) inParamMap.get("requestBodyJsonVar");
                Map<String, String> requestBodyJsonVarMap = JsonVarHelper.parseJsonVar(requestBodyJsonVar);
                // requestBody替换转义变量
                for (Map.Entry<String, String> entry : requestBodyJsonVarMap.entrySet()) {
                    requestBody = requestBody.replace(entry.getKey(), StringEscapeUtils.escapeJson(entry.getValue()));
                }
                // The timeout in milliseconds is passed for both timeout arguments of the HTTP
                // client.
                response =
                        sendRequest(method, url, headers, requestBody, timeout * 1000, entityNumber, businessKey, sslAuth,
                                isOAuth2, tokenTimeout);
            } catch (Exception e) {
                // A failed request is only logged, unless terminateFlow is set, in which case
                // TerminateFlowException stops the process; otherwise the FAIL result is returned
                // below.
                logger.error(e);
                logger.error("url: {}", url);
                // 配置了终止流程时抛出终止流程异常
                if (terminateFlow) {
                    throw new TerminateFlowException(e);
                }
            }
            // A missing or unsuccessful response, or a blank body, ends the method at once, so
            // later entries are not processed.
            if (response == null || !response.isSuccess()) {
                return result;
            }
            // 请求状态成功
            result.put("StatusCode", response.getStatusCode());
            result.put("RequestStatus", WfConsts.RequestStatus.SUCCESS.getName());
            String responseBody = response.getResponseBody();
            if (StringUtils.isBlank(responseBody)) {
                return result;
            }
            Map<String, String> originHeaders = response.getOriginHeaders();
            responseBody = responseBody.trim();
            // 出参中去掉状态码、请求状态
            outParams.removeIf(e -> Arrays.asList("StatusCode", "RequestStatus").contains(e.get("number")));
            // Every queryNumber other than single, including a missing one, takes the multi-row
            // path.
            if (!WfConsts.ApiQueryNumberEnum.single.toString().equals(queryNumber)) {
                wrapMultiResultMap(result, inParamMap, originHeaders, responseBody, responseParams,
                        name2ResponseType, appId);
            } else {
                wrapSingleResultMap(outParams, result, originHeaders, responseBody, name2ResponseType);
            }
        }
        return result;
    }

    /**
     * Builds a JSON text from a tree of CustomJsonRow settings, and the order of the steps
     * matters. JSON-escaped variables are spliced into the raw settings before parsing, and every
     * row value is then resolved against the business bill. Multi-reference rows are then expanded
     * into one copy of their children per id. Only after that is the last child at each level
     * flagged, and the rows are rendered and concatenated. With several entries, CustomJson holds
     * the last one.
     */
    @Override
    public Map<String, Object> parseCustomJson(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams) {
        Map<String, Object> result = new HashMap<>(2);
        for (Map<String, Object> inParamMap : inParams) {
            // 1. 解析自定义结构
            String sourceDataStr = (String)inParamMap.get("sourceData");
            String sourceDataJsonVar =(String)inParamMap.get("sourceDataJsonVar");
            Map<String, String> sourceDataJsonVarMap = JsonVarHelper.parseJsonVar(sourceDataJsonVar);
            for (Map.Entry<String, String> entry : sourceDataJsonVarMap.entrySet()) {
                sourceDataStr = sourceDataStr.replace(entry.getKey(), StringEscapeUtils.escapeJson(entry.getValue()));
            }
            List<CustomJsonRow> sourceData = SerializationUtils.fromJsonStringToList(sourceDataStr, CustomJsonRow.class);
            String entityNumber = (String) inParamMap.get("entityNumber");
            String businessKey = (String) inParamMap.get("businessKey");
            replaceVariables(sourceData,entityNumber,businessKey);
            expandLoopItem(sourceData);
            tagTheLastOne(sourceData);
            String json = buildCustomJson(sourceData);
            result.put("CustomJson", json);
        }
        return result;
    }

    /**
     * Flags the final child in every non-empty children list, at every depth; it runs after
     * expansion, so the flag lands on the last generated copy.
     */
    private void tagTheLastOne(List<CustomJsonRow> sourceData) {
        for (CustomJsonRow row : sourceData) {
            if (CollectionUtils.isNotEmpty(row.getChildren())) {
                row.getChildren().get(row.getChildren().size() - 1).setLastOne(true);
                tagTheLastOne(row.getChildren());
            }
        }
    }

    /**
     * Turns a row whose value is a multi-reference variable with children into a loop. The
     * children are kept as a JSON template, the list is cleared and refilled with one copy of the
     * template per id in the value, and copy i takes element i of every variable bound to this
     * loop. With ids "11,12" and two template children, the row ends up with four children. The
     * recursion that follows also reaches the copies, so nested loops expand.
     */
    private void expandLoopItem(List<CustomJsonRow> sourceData) {
        for (CustomJsonRow item : sourceData) {
            CustomJsonRow.ParamValue paramValue = item.getValue();
            // 获取到对应循环的数据，基础资料取id,其余取disp值
            if (CustomJsonRow.ValueTypeEnum.var.toString().equals(paramValue.getType()) && NcEntityTypeUtil.isRefBill(paramValue.getConfig().getFieldType()) && paramValue.getConfig().isMulti()&& CollectionUtils.isNotEmpty(item.getChildren())) {
                List<CustomJsonRow> children = item.getChildren();
                //string 序列化 后期循环生成列表
                String jsonString = SerializationUtils.toJsonString(children);
                children.clear();
                String idStr = paramValue.getValue();
                // With no ids, the children stay cleared and the row's quotes and separator are
                // emptied, so the loop renders with no content.
                if (StringUtils.isBlank(idStr)||"null".equals(idStr)) {
                    // 没有基础资料值，则将外层循环值清空
                    item.setValueLeftQuote("");
                    item.setValueRightQuote("");
                    item.setValueSeparator("");
                    continue;
                }
                String[] idArray = idStr.split(",");
                List<List<CustomJsonRow>> groups = new ArrayList<>(idArray.length);
                for (int i = 0; i < idArray.length; i++) {
                    List<CustomJsonRow> l = SerializationUtils.fromJsonStringToList(jsonString, CustomJsonRow.class);
                    children.addAll(l);
                    groups.add(l);
                }
                String parentVariableKey = paramValue.getConfig().getValueVarKey();
                for (int i = 0; i < groups.size(); i++) {
                    replaceMultiVariable(groups.get(i), i,parentVariableKey);
                }
            }
            if (CollectionUtils.isNotEmpty(item.getChildren())) {
                expandLoopItem(item.getChildren());
            }
        }
    }

    /**
     * Fills copy i of a loop. A variable whose parentKey equals the loop's valueVarKey holds a
     * JSON array of all rows' values, and element i replaces it: ["A","B"] with i = 1 gives B. The
     * loop's own multi-reference variable is skipped so the full id list stays intact, and
     * recursion covers nested rows.
     */
    private void replaceMultiVariable(List<CustomJsonRow> customJsonRows, int i,String parentVariableKey) {
        for (CustomJsonRow customJsonRow : customJsonRows) {
            CustomJsonRow.ParamValue paramValue = customJsonRow.getValue();
            if (CustomJsonRow.ValueTypeEnum.var.toString().equals(paramValue.getType()) && paramValue.getConfig().isMulti() && NcEntityTypeUtil.isRefBill(paramValue.getConfig().getFieldType())
                && paramValue.getConfig().getValueVarKey() != null && paramValue.getConfig().getValueVarKey().equals(parentVariableKey)) {
                // 循环本身的基础资料变量保持不变
                continue;
            }
            if (CustomJsonRow.ValueTypeEnum.var.toString().equals(paramValue.getType()) && paramValue.getConfig().getParentKey() != null && paramValue.getConfig().getParentKey().equals(parentVariableKey)) {
                // 取循环变量数据第i条
                String dispValueStr = paramValue.getValue();
                // 反序列化成字符串数组
                List<String> dispValues = SerializationUtils.fromJsonStringToList(dispValueStr, String.class);
                paramValue.setValue(dispValues.get(i));
            }
            if (CollectionUtils.isNotEmpty(customJsonRow.getChildren())) {
                replaceMultiVariable(customJsonRow.getChildren(), i,parentVariableKey);
            }
        }
    }

    /**
     * Resolves every row value in the tree, depth first, through parseWfVariable. This has to come
     * before expansion, which reads the resolved id list and JSON arrays.
     */
    private void replaceVariables(List<CustomJsonRow> sourceData, String entityNumber, String businessKey) {
        sourceData.forEach(e-> {
            e.getValue().setValue(parseWfVariable(e.getValue().getValue(), entityNumber, businessKey));
            if (CollectionUtils.isNotEmpty(e.getChildren())) {
                replaceVariables(e.getChildren(), entityNumber, businessKey);
            }
        });
    }

    /**
     * Renders each top-level row with no parent context and concatenates the pieces with nothing
     * between them.
     */
    private String buildCustomJson(List<CustomJsonRow> sourceData) {
        return sourceData.stream().map(customJsonRow-> customJsonRow.buildJsonString(null)).collect(Collectors.joining());
    }

    @Override
    public void deleteWfInfoByEntityNumberAndBusinessKey(String entityNumber, String businessKey) {
        // Removes stored workflow information for one business record by delegating to
        // WfProcessDataService.
        WfProcessDataService.create().deleteWfInfoByEntityNumberAndBusinessKey(entityNumber, businessKey);
    }

    /**
     * Resolves a custom-JSON value as a notification expression against the business bill, with
     * parseCustomJsonVariable flagged in the context; a null result becomes "". Blank text, or an
     * entity without metadata, is returned unchanged.
     */
    private String parseWfVariable(String var, String entityNumber, String businessKey) {
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(entityNumber);
        if (!Objects.isNull(dt) && !StringUtils.isBlank(var)) {
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(entityNumber, businessKey, var, null, WfConsts.ExpressionCtxType.NOTIFY);
            NoCodeRuntimeService service = (NoCodeRuntimeService) ServiceFactory.getService(NoCodeRuntimeService.class);
            Object parsedValue;
            ctx.getCustomParam().put("parseCustomJsonVariable",true);
            parsedValue = service.getNotifyExpression(ctx);
            return parsedValue != null ? parsedValue.toString() : "";
        } else {
            return var;
        }
    }

    /**
     * 解析变量，包含getCosmicToken时按表达式取值，否则按通知表达式取值
     */
    private String parseVar(String var, String entityNumber, String businessKey) {
        // A null evaluation becomes "", while blank input or an entity without metadata comes back
        // untouched, so a null URL or password stays null.
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(entityNumber);
        if (!Objects.isNull(dt) && !StringUtils.isBlank(var)) {
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(entityNumber, businessKey, var, null, WfConsts.ExpressionCtxType.NOTIFY);
            NoCodeRuntimeService service = (NoCodeRuntimeService) ServiceFactory.getService(NoCodeRuntimeService.class);
            Object parsedValue;
            if (var.contains("getCosmicToken")) {
                parsedValue = service.getExpressionValue(ctx);
            } else {
                parsedValue = service.getNotifyExpression(ctx);
            }
            return parsedValue != null ? parsedValue.toString() : "";
        } else {
            return var;
        }
    }

    /**
     * Replaces variables in a filter value with text. Each ${model.field} or ${model.field.id}
     * takes the trimmed value of that field on the business bill; for a reference field the value
     * is read through .id so the key is used, and it passes through getOriginalValue and decimal
     * formatting. Display variables are then evaluated by the runtime service with dates
     * formatted. Missing values become empty text, and String.replace swaps every occurrence of a
     * variable at once.
     */
    private String parseFilterValue(String varExpression, String entityNumber, String businessKey,
            DynamicObject billObj, MainEntityType dt) {
        if (Objects.isNull(dt) || StringUtils.isBlank(varExpression)) {
            return varExpression;
        }
        varExpression = WfProcessUtils.removeVarSuffix(varExpression);
        Matcher m = WfConsts.varModelPattern.matcher(varExpression);
        while (m.find()) {
            String modelVar = m.group();
            String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)(\\.id)?\\}", "$1");
            IDataEntityProperty fieldProp = NcEntityTypeUtil.findProperty(dt, fieldId);
            if (fieldProp instanceof NoCodeRefBillProp) {
                fieldId = fieldId + ".id";
            }

            // The bill is loaded on the first model variable and reused for the rest of this call.
            // entityNumber switches to the real bill entity number here, and the display variables
            // below are evaluated with that number.
            if (billObj == null) {
                entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(entityNumber);
                Object pkid = NcEntityTypeUtil.convertPKValueType(NcEntityTypeUtil.getMainEntityType(entityNumber),
                        businessKey);
                billObj = BusinessDataServiceHelper.loadSingle(pkid, entityNumber);
            }
            Object fieldValue = billObj.get(fieldId);

            fieldValue = NcEntityTypeUtil.getOriginalValue(fieldProp, fieldValue);

            if (fieldProp instanceof IDecimalFormatSupport) {
                fieldValue = ((IDecimalFormatSupport) fieldProp).getFormattedValue(fieldValue);
            }

            String sValue = fieldValue != null ? fieldValue.toString().trim() : "";
            varExpression = varExpression.replace(modelVar, sValue);
        }

        Matcher matcherDisp = WfConsts.VAR_DISP_PATTERN.matcher(varExpression);
        while (matcherDisp.find()) {
            String dispVar = matcherDisp.group();
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(entityNumber, businessKey,
                    dispVar, null, WfConsts.ExpressionCtxType.DEFAULT);
            ctx.getCustomParam().put("isFormatDate", true);
            NoCodeRuntimeService service = (NoCodeRuntimeService) ServiceFactory
                    .getService(NoCodeRuntimeService.class);
            Object dispValue = service.tryGetExpressionValue(ctx);
            String sValue = dispValue != null ? dispValue.toString().trim() : "";
            varExpression = varExpression.replace(dispVar, sValue);
        }

        return varExpression;
    }

    /**
     * 对变量类型进行转换为日期范围类型
     */
    private String parseFilterValue2DateRange(String varExpression, String entityNumber, String businessKey,
            DynamicObject billObj, MainEntityType dt) {
        // The value must be a JSON array of exactly two condition maps; anything else is returned
        // with only the suffix removed. Each end's fieldValue is resolved like parseFilterValue
        // and then completed by DataRangeCompareUtil, called with true for the first end and false
        // for the second, and the pair is written back as JSON.
        if (Objects.isNull(dt) || StringUtils.isBlank(varExpression)) {
            return varExpression;
        }
        varExpression = WfProcessUtils.removeVarSuffix(varExpression);
        List<Map<String, Object>> valueMaps = SerializationUtils.fromJsonStringToList(varExpression, Map.class);
        if (valueMaps == null || valueMaps.isEmpty() || valueMaps.size() != 2) {
            return varExpression;
        }
        // 区间两端分别解析变量并补默认值
        String fieldValue1 = (String) valueMaps.get(0).get("fieldValue");
        String fieldValue1Parsed = parseVar2DateRange(fieldValue1, entityNumber, businessKey, billObj, dt);
        valueMaps.get(0).put("fieldValue", DataRangeCompareUtil.getFieldValueWithDefault(true, fieldValue1Parsed));
        String fieldValue2 = (String) valueMaps.get(1).get("fieldValue");
        String fieldValue2Parsed = parseVar2DateRange(fieldValue2, entityNumber, businessKey, billObj, dt);
        valueMaps.get(1).put("fieldValue", DataRangeCompareUtil.getFieldValueWithDefault(false, fieldValue2Parsed));
        return SerializationUtils.toJsonString(valueMaps);
    }

    /**
     * Performs the same substitution as parseFilterValue for one end of a range, but without the
     * blank and metadata guard, so it expects a non-null value and entity metadata. Model
     * variables come from the business bill, display variables from the runtime service.
     */
    private String parseVar2DateRange(String varExpression, String entityNumber, String businessKey,
            DynamicObject billObj, MainEntityType dt) {
        Matcher m = WfConsts.varModelPattern.matcher(varExpression);
        while (m.find()) {
            String modelVar = m.group();
            String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)(\\.id)?\\}", "$1");
            IDataEntityProperty fieldProp = NcEntityTypeUtil.findProperty(dt, fieldId);
            if (fieldProp instanceof NoCodeRefBillProp) {
                fieldId = fieldId + ".id";
            }

            if (billObj == null) {
                entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(entityNumber);
                Object pkid = NcEntityTypeUtil.convertPKValueType(NcEntityTypeUtil.getMainEntityType(entityNumber),
                        businessKey);
                billObj = BusinessDataServiceHelper.loadSingle(pkid, entityNumber);
            }
            Object fieldValue = billObj.get(fieldId);

            fieldValue = NcEntityTypeUtil.getOriginalValue(fieldProp, fieldValue);

            if (fieldProp instanceof IDecimalFormatSupport) {
                fieldValue = ((IDecimalFormatSupport) fieldProp).getFormattedValue(fieldValue);
            }

            String sValue = fieldValue != null ? fieldValue.toString().trim() : "";

            varExpression = varExpression.replace(modelVar, sValue);
        }

        Matcher matcherDisp = WfConsts.VAR_DISP_PATTERN.matcher(varExpression);
        while (matcherDisp.find()) {
            String dispVar = matcherDisp.group();
            WfExpressionBillCtx ctx = new WfExpressionBillCtx(entityNumber, businessKey,
                    dispVar, null, WfConsts.ExpressionCtxType.DEFAULT);
            ctx.getCustomParam().put("isFormatDate", true);
            NoCodeRuntimeService service = (NoCodeRuntimeService) ServiceFactory
                    .getService(NoCodeRuntimeService.class);
            Object dispValue = service.tryGetExpressionValue(ctx);
            String sValue = dispValue != null ? dispValue.toString().trim() : "";
            varExpression = varExpression.replace(dispVar, sValue);
        }

        return varExpression;
    }

    /**
     * Stores a multi-row API response as records. Without multiArgName the body itself must be a
     * JSON array. With it, the body is parsed as an object and ${data.<multiArgName>} picks the
     * list, so "result.items" reads data.result.items. At most topNumber rows are kept, and a
     * non-list or failed evaluation gives no rows. A form is then created from the response
     * parameters, the rows are inserted, their keys are joined into QueryDataSet, and the form is
     * recorded in bos_nocode_tmpform against the process instance.
     */
    @SuppressWarnings("unchecked")
    private static void wrapMultiResultMap(Map<String, Object> result, Map<String, Object> inParamMap,
            Map<String, String> originHeaders, String responseBody,
            List<Map<String, String>> responseParams, Map<String, String> name2ResponseType,
            String appId) {
        // topNumber may arrive as a number or as text, since it goes through String.valueOf;
        // procInstId is cast to long, so it must be a Long.
        int topNumber = Integer.parseInt(String.valueOf(inParamMap.get("topNumber")));
        String multiArgName = (String) inParamMap.get("multiArgName");
        long procInstId = (long) inParamMap.get("procInstId");
        List<Map<String, Object>> resultData = new ArrayList<>(16);
        if (StringUtils.isEmpty(multiArgName)) {
            if (!responseBody.startsWith("[")) {
                resultData = new ArrayList<>(2);
            } else {
                List<Map<String, Object>> responseBodyData =
                        SerializationUtils.fromJsonStringToList(responseBody, Map.class);
                // 按topNumber动态截取集合
                resultData = responseBodyData.stream().limit(
                        Math.min(topNumber, responseBodyData.size())).collect(Collectors.toList());
            }
        } else {
            ExpressionFactory factory = new ExpressionFactoryImpl();
            ELContext context = new SimpleContext();
            context.getVariableMapper().setVariable("data",
                    factory.createValueExpression(SerializationUtils.fromJsonString(responseBody, Map.class),
                            Object.class));
            Object value;
            String expression;
            try {
                expression = String.format("${data.%s}", multiArgName);
                ValueExpression valueExpression = factory.createValueExpression(context, expression, Object.class);
                value = valueExpression.getValue(context);
            } catch (Throwable e) {
                logger.info("wrapMultiResultMap Error: {}", e.getMessage(), e);
                value = new ArrayList<>(2);
            }
            if (value instanceof List) {
                List<Map<String, Object>> rows = (List<Map<String, Object>>) value;
                resultData = rows.stream().limit(Math.min(topNumber, rows.size())).collect(Collectors.toList());
            }
        }
        // 多条结果写入按响应参数生成的动态表单，QueryDataSet 为插入记录的逗号拼接id
        WfFormMetaService formMetaService = new WfFormMetaService();
        String entityNumber = formMetaService.createForm(appId,responseParams);
        result.put("billEntityId", entityNumber);
        String pkIds = insertRowData(entityNumber, responseParams, resultData, name2ResponseType, originHeaders);
        result.put("QueryDataSet", pkIds);
        result.put("QueryDataSet_id", pkIds);

        // 在表bos_nocode_tmpform记录本次流程实例生成的动态表单
        DynamicObject dynamicObject = ORM.create().newDynamicObject("bos_nocode_tmpform");
        dynamicObject.set("procInstId",procInstId);
        dynamicObject.set("entityNumber",entityNumber);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Creates one record of formId per row, setting every response parameter from the row through
     * getTargetValue with the parameter's field type. The records are saved in one call, and their
     * keys are returned joined by commas; with no rows the result is empty text.
     */
    private static String insertRowData(String formId, List<Map<String, String>> responseParams,
            List<Map<String, Object>> rows, Map<String, String> name2ResponseType,
            Map<String, String> originHeaders) {
        Set<String> fieldNameSet = responseParams.stream().map(e -> e.get("name")).collect(Collectors.toSet());
        Map<String, String> name2Type = responseParams.stream()
                .collect(Collectors.toMap(e -> e.get("name"), e -> e.get("fieldType")));
        List<DynamicObject> dynamicObjects = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
            for (String fieldName : fieldNameSet) {
                String responseType = name2ResponseType.get(fieldName);
                String type = name2Type.get(fieldName);
                Object targetvalue = getTargetValue(originHeaders, row, fieldName, type, responseType);
                dynamicObject.set(fieldName, targetvalue);
            }

            dynamicObjects.add(dynamicObject);
        }

        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        return dynamicObjects.stream().map(e -> e.getPkValue().toString()).collect(Collectors.joining(","));
    }

    /**
     * Fills out-parameters from a single-object response; a body that does not start with "{" adds
     * nothing. A decoded name ending in _json receives the raw JSON text of the same-named
     * top-level field, and any other name goes through getTargetValue. The response type is looked
     * up by the undecoded number.
     */
    @SuppressWarnings("unchecked")
    private static void wrapSingleResultMap(List<Map<String, Object>> outParams, Map<String, Object> result,
            Map<String, String> originHeaders,
            String responseBody, Map<String, String> name2ResponseType) {
        // 单条结果：按出参逐个取值
        if (responseBody.startsWith("{")) {
            Map<String, Object> data = SerializationUtils.fromJsonString(responseBody, Map.class);
            for (Map<String, Object> outParam : outParams) {
                String oParamNumber = (String) outParam.get(PARAM_KEY_NUMBER);
                String decodeParamNumber = decodeParamNumber(oParamNumber);
                String type = (String) outParam.get(PARAM_KEY_TYPE);
                String responseType = name2ResponseType.get(oParamNumber);
                Object targetValue;
                if(decodeParamNumber.endsWith(JSON_SUFFIX)){
                    targetValue = getTargetJsonValue(decodeParamNumber, responseBody);
                }else {
                    targetValue = getTargetValue(originHeaders, data, oParamNumber, type, responseType);
                }
                result.put(oParamNumber, targetValue);
            }
        }
    }

    /**
     * Names prefixed with base36__ are stored encoded: the prefix is removed and the rest is
     * decoded with Base36. Other names are returned as they are.
     */
    private static  String decodeParamNumber(String oParamNumber){
        String r = oParamNumber;
        if(r.startsWith("base36__")){
            r = r.substring("base36__".length());
            r= Base36.createInstance().decode(r);

        }
        return r;
    }

    /**
     * Reads one value either from the response headers, when responseType is responseHeader, or
     * from the body through an EL path, then converts it by type. Number gives a BigDecimal, or
     * null for non-numeric text. Date is parsed by DateTimeUtils.loopParse, with failures giving
     * null. Other types keep the String. Names are decoded first, so headers and paths use the
     * real name.
     */
    @Nullable
    private static Object getTargetValue(Map<String, String> originHeaders, Map<String, Object> data,
            String oParamNumber, String type,
            String responseType) {
        oParamNumber = decodeParamNumber(oParamNumber);
        String value;
        if ("responseHeader".equalsIgnoreCase(responseType)) {
            value = originHeaders.get(oParamNumber);
        } else {
            value = getDataValue(data, oParamNumber);
        }
        Object targetValue = value;
        if ("number".equalsIgnoreCase(type)) {
            targetValue = convertTextToNumber(value);
        } else if ("date".equalsIgnoreCase(type)) {
            try {
                targetValue = DateTimeUtils.loopParse(value);
            } catch (ParseException ex) {
                logger.debug("parse date error: {}", ex.getMessage(), ex);
                targetValue = null;
            }
        }

        return targetValue;
    }

    /**
     * Strips _json from the name, parses the body as a JSON object and returns the field as text,
     * so a nested object comes back as its JSON. Gives null for a blank body, a blank name or a
     * missing field.
     */
    @Nullable
    private static Object getTargetJsonValue(String decodeParamNumber, String responseBody) {
        if(StringUtils.isBlank(responseBody)||StringUtils.isBlank(decodeParamNumber)){
            return null;
        }
        decodeParamNumber = decodeParamNumber.replace(JSON_SUFFIX,"");
        JSONObject obj = (JSONObject)JSONObject.parse(responseBody);
        return obj.getString(decodeParamNumber);
    }

    /**
     * Parses text with the BigDecimal constructor, so "12.30" keeps scale 2; text that the
     * constructor rejects gives null.
     */
    public static BigDecimal convertTextToNumber(String text) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Serves OAuth2 token calls from the distributed cache when it can: a cached non-blank JSON
     * copy is returned without a network call. Only successful live responses are stored, for
     * tokenTimeout, so a failed token request is retried on the next run.
     */
    @NotNull
    private WorkflowHttpResponse sendRequest(String method, String url, Map<String, String> headers,
            String requestBodyStr, int timeoutMillis, String entityNumber, String businessKey,
            boolean sslAuth, boolean isOAuth2, int tokenTimeout) throws Exception {
        // OAuth2 的令牌响应按url、请求头及请求体缓存
        boolean cacheEnable = isOAuth2 && tokenTimeout > 0;
        // The key depends on the URL, the headers and the body, so calls to the same token URL
        // share one cached response only when they send the same request. The cache is used only
        // when isOAuth2 is true and tokenTimeout is above 0.
        String cacheKey = String.format("%s_%s_%s", CACHE_KEY_AUTH_RESPONSE, url, Hashing.sha256()
                .hashString(String.valueOf(headers) + "|" + requestBodyStr, StandardCharsets.UTF_8));
        if (cacheEnable) {
            String sResponse = (String) myApiCache.get(cacheKey);
            if (StringUtils.isNotBlank(sResponse)) {
                return SerializationUtils.fromJsonString(sResponse, WorkflowHttpResponse.class);
            }
        }
        WorkflowHttpResponse workflowHttpResponse = innerSendRequest(method, url, headers, requestBodyStr,
                timeoutMillis, entityNumber, businessKey, sslAuth);
        if (cacheEnable && workflowHttpResponse.isSuccess()) {
            myApiCache.put(cacheKey, SerializationUtils.toJsonString(workflowHttpResponse), tokenTimeout);
        }
        return workflowHttpResponse;
    }

    /**
     * GET sends only the URL and headers. POST reads the body settings: a json body has its
     * variables resolved again before posting, and formData entries are resolved one by one. The
     * method and "json" are matched ignoring case, but "formData" must match exactly; any other
     * combination returns the empty WorkflowHttpResponse created at the start.
     */
    private WorkflowHttpResponse innerSendRequest(String method, String url, Map<String, String> headers,
            String requestBodyStr, int timeoutMillis, String entityNumber, String businessKey,
            boolean sslAuth) throws Exception {
        WorkflowHttpResponse workflowHttpResponse = new WorkflowHttpResponse();
        if ("get".equalsIgnoreCase(method)) {
            workflowHttpResponse =
                    WorkflowHttpClientUtils.get(url, headers, timeoutMillis, timeoutMillis, sslAuth);
        } else if ("post".equalsIgnoreCase(method)) {
            // 请求体
            RequestBody requestBody = SerializationUtils.fromJsonString(requestBodyStr, RequestBody.class);
            String enctype = requestBody.getEnctype();
            if ("json".equalsIgnoreCase(enctype)) {
                String json = requestBody.getJson();
                json = parseVar(json, entityNumber, businessKey);// 需要支持${var}、${model.xx}等语法
                workflowHttpResponse = WorkflowHttpClientUtils.postJson(url, headers, json, timeoutMillis,
                        timeoutMillis, sslAuth);
            } else if ("formData".equals(enctype)) {
                List<ParameterSetting> formDataList = requestBody.getFormData();
                List<WorkflowHttpClientUtils.FormDataEntity> formDataEntityList = formDataList.stream()
                        .map(e -> new WorkflowHttpClientUtils.FormDataEntity(e.getName(),
                                parseVar(e.getValue(), entityNumber, businessKey)))
                        .collect(Collectors.toList());
                workflowHttpResponse = WorkflowHttpClientUtils.postFormData(url, headers, formDataEntityList,
                        timeoutMillis, timeoutMillis, sslAuth);
            }
        }
        return workflowHttpResponse;
    }

    /**
     * 接口调用响应缓存
     */
    private static final DistributeSessionlessCache myApiCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(MY_API_REGION_KEY, new DistributeCacheHAPolicy());

    /**
     * Looks up a dotted path in the parsed body through a fresh EL context: "result.code" on
     * {"result":{"code":0}} gives "0". A failed evaluation or a null value yields an empty string,
     * which getTargetValue then converts by type.
     */
    private static String getDataValue(Map<String, Object> data, String oParamNumber) {
        ExpressionFactory factory = new ExpressionFactoryImpl();
        ELContext context = new SimpleContext();
        context.getVariableMapper().setVariable("data", factory.createValueExpression(data, Object.class));
        Object value;
        String expression;
        try {
            expression = String.format("${data.%s}", oParamNumber);
            ValueExpression valueExpression = factory.createValueExpression(context, expression, Object.class);
            value = valueExpression.getValue(context);
        } catch (Throwable e) {
            logger.debug("getDataValue Error: {}", e.getMessage(), e);
            return "";
        }

        return Objects.isNull(value) ? "" : value.toString();
    }

    /**
     * Keeps only header rows that have both a name and a value, resolves variables in the value,
     * and keys the map by name; duplicate names make Collectors.toMap throw.
     */
    private Map<String, String> getHeaders(List<Map<String, String>> requestHeader, String entityNumber,
            String businessKey) {
        return requestHeader.stream()
                .filter(e -> StringUtils.isNotEmpty(e.get("name")) && StringUtils.isNotEmpty(e.get("value")))
                .collect(Collectors.toMap(e -> e.get("name"),
                        e -> parseVar(e.get("value"), entityNumber, businessKey)));
    }

    /**
     * Creates and saves one record of refFormId. For each setting, a field unknown to the entity
     * is skipped. An empty expression is reported as null but not set, so the field keeps its
     * default. A non-String value is set without conversion, and a String is evaluated or taken
     * literally and converted with convertTo. The bill number is filled from the coding rule
     * before saving, and the record is saved even when no setting applied.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> innerNewBill(String businessFormId, Object businessKey, String refFormId,
            String triggerProcess, List<Map<String, Object>> setting) {
        Map<String, Object> newResults = new HashMap<>(setting.size());

        String refFormNumber = NcEntityTypeUtil.getRealBillEntityNumber(refFormId);
        DynamicObject refObj = BusinessDataServiceHelper.newDynamicObject(refFormNumber);
        BillEntityType refDt = NcEntityTypeUtil.getMainEntityType(refFormId);
        Set<String> selectSet = new HashSet<>(setting.size());
        for (Map updateItemMap : setting) {
            String assignment = (String) updateItemMap.get("number");
            Object expression = updateItemMap.get("value");
            boolean isEmptyExp = (expression == null
                    || StringUtils.isBlank(NcEntityTypeUtil.getRuntimeExpression(expression.toString())));
            IDataEntityProperty assignmentProperty = refDt.findProperty(assignment);
            if (assignmentProperty == null) {
                if (!isEmptyExp) {
                    logger.debug("赋值目标不存在，确认是否已删除：" + assignment);
                }
                continue;
            }

            // Unlike innerUpdateBill, an empty expression here leaves the new record's default in
            // place instead of writing null.
            if (isEmptyExp) {
                newResults.put(assignment, null);
                continue;
            }

            Object calcResult;
            // Non-String values, such as the source values innerNewBillByLoop puts into its
            // copies, are set exactly as given, without convertTo.
            if (!(expression instanceof String)) {
                calcResult = expression;

            } else {
                String runtimeExpression = NcEntityTypeUtil.getRuntimeExpression(expression.toString());

                boolean notNeedExpParse = !isNeedCallExpressParse(expression.toString(), assignmentProperty);
                if (!notNeedExpParse) {
                    WfExpressionBillCtx ctx = new WfExpressionBillCtx(businessFormId, businessKey,
                            runtimeExpression,
                            null,
                            isAssignToText(assignmentProperty) ? WfConsts.ExpressionCtxType.NOTIFY
                                    : WfConsts.ExpressionCtxType.DEFAULT);
                    ctx.getCustomParam().put("_assignmentProperty", assignmentProperty);
                    NoCodeRuntimeService service = (NoCodeRuntimeService)ServiceFactory
                            .getService(NoCodeRuntimeService.class);
                    calcResult = service.tryGetExpressionValue(ctx);
                } else {
                    calcResult = runtimeExpression;
                }
                calcResult = convertTo(assignmentProperty, calcResult);
            }

            assignmentProperty.setValue(refObj, calcResult);
            newResults.put(assignment, calcResult);
            selectSet.add(assignment);
        }

        // setBillNo runs after the assignments and before the save, and it keeps any bill number
        // an assignment has already set.
        setBillNo(refDt, refFormNumber, refObj);
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[] { refObj });
        DynamicObject saveObj = (DynamicObject) saveObjs[0];
        ISimpleProperty primaryKey = refDt.getPrimaryKey();
        java.lang.Object pk = primaryKey.getValue(saveObj);
        newResults.put(primaryKey.getName(), pk);
        replaceUseFormatString(pk, refFormId, refFormNumber, selectSet, newResults);

        // 触发流程
        triggerProcess(refFormNumber, pk, "bizOperate", triggerProcess);

        return newResults;
    }

    /**
     * 按loopby中的主键逐条新增单据
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> innerNewBillByLoop(String businessFormId, Object businessKey, String refFormId,
            String triggerProcess, List<Map<String, Object>> settings, String loopby) {
        // Creates one record per key in the comma-separated loopby, each from its own copy of the
        // settings. A setting whose value is encoded MultiRefBillInfo is replaced by the named
        // property's value on the source record with that key, adapted when source and target
        // property classes differ. Keys of created records are joined into QueryDataSet.
        // Incomplete info or missing metadata returns an empty result at once, and records created
        // in earlier iterations remain saved.
        Map<String, Object> newResults = new HashMap<>(2);
        if (StringUtils.isBlank(loopby)) {
            logger.debug("nocode: innerNewBillByLoop loopby isBlank ");
            return returnEmptyResultByLoop();
        }

        BillEntityType refDt = NcEntityTypeUtil.getMainEntityType(refFormId);
        // 新增单据主键
        ISimpleProperty primaryKey = refDt.getPrimaryKey();

        String[] split = loopby.split(",");
        StringBuilder sb = new StringBuilder();
        for (String sPk : split) {
            // 每条单据使用独立的设置副本
            List<Map<String, Object>> newSettings = cloneSettings(settings);
            for (Map<String, Object> map : newSettings) {
                String assignment = (String) map.get("number");

                DynamicProperty assignmentProperty = refDt.getProperty(assignment);
                Object expression = map.get("value");
                if (expression instanceof String && MultiRefBillInfo.isInfo((String) expression)) {
                    MultiRefBillInfo info = MultiRefBillInfo.decodeMultiRefBillInfo((String) expression);
                    if (info == null || StringUtils.isBlank(info.getFormId())
                            || StringUtils.isBlank(info.getPropertyName())
                            || StringUtils.isBlank(info.getValue())) {
                        // 信息不完整时返回空结果
                        return returnEmptyResultByLoop();
                    }
                    String entityNumber = NcEntityTypeUtil.getRealBillEntityNumber(info.getFormId());
                    MainEntityType dt = NcEntityTypeUtil.getDataEntityType(info.getFormId());
                    if (dt == null) {
                        logger.debug("nocode: innerNewBillByLoop-dt is null");
                        return returnEmptyResultByLoop();
                    }

                    // 单据主键
                    Object pk = NcEntityTypeUtil.convertPKValueType(dt, sPk);
                    String pkKey = "id";
                    if (dt.getPrimaryKey() != null) {
                        pkKey = dt.getPrimaryKey().getName();
                    }
                    if (pk != null) {
                        // 来源属性
                        DynamicProperty srcProperty = dt.getProperty(info.getPropertyName());
                        Set<String> selectSet = new HashSet<>(1);
                        selectSet.add(info.getPropertyName());
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityNumber, info.getPropertyName(), new QFilter[] { new QFilter(pkKey, "=", pk) });
                        if (dynamicObject != null) {
                            Object value = dynamicObject.get(info.getPropertyName());

                            // Values of the same property class are copied raw. Otherwise, text or
                            // combo targets receive the formatted form from
                            // PropertyHandleUtil.toMap, a bos_user gender becomes its encode name,
                            // and combo values copied into non-combo fields are URL-decoded. A
                            // referenced object put into a reference field is reduced to its key.
                            if (value != null && srcProperty.getClass() != assignmentProperty.getClass()) {

                                if (isAssignToText(assignmentProperty)) {
                                    Map<String, Object> objectMap = PropertyHandleUtil.toMap(pk, refFormId, "$",
                                            dynamicObject, selectSet, true);
                                    if (objectMap != null && !objectMap.isEmpty()) {
                                        value = objectMap.get(info.getPropertyName());
                                    }
                                }

                                // 人员性别转换为编码名称
                                if (entityNumber.equalsIgnoreCase("bos_user") && selectSet.contains("gender")) {
                                    value = Gender.find((String) value).getEncodeName();
                                }

                                // 下拉值赋给非下拉字段时解码
                                if (srcProperty instanceof ComboProp && !(assignmentProperty instanceof INoCodeComboProp)) {
                                    value = URLCodecUtils.decode((String) value);
                                }
                                if (value instanceof DynamicObject && assignmentProperty instanceof INoCodeRefBillProp) {
                                    value = ((DynamicObject) value).getPkValue();
                                }
                            }

                            map.put("value", value);
                        }
                    }
                }
            }

            Map<String, Object> oneResult = innerNewBill(businessFormId, businessKey, refFormId, triggerProcess,
                    newSettings);
            Object pk = oneResult.get(primaryKey.getName());
            if (pk != null) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(pk);
            }
        }

        newResults.put("QueryDataSet", sb.toString());
        newResults.put("QueryDataSet_id", sb.toString());

        return newResults;
    }

    /**
     * Deep-copies the settings by a JSON round trip, so replacing a value for one record does not
     * leak into the next; null stays null.
     */
    private List<Map<String, Object>> cloneSettings(List<Map<String, Object>> settings) {
        if (settings == null) {
            return null;
        }

        String jsonString = SerializationUtils.toJsonString(settings);
        return SerializationUtils.fromJsonString(jsonString, List.class);
    }

    private Map<String, Object> returnEmptyResultByLoop() {
        Map<String, Object> newResults = new HashMap<>(2);
        newResults.put("QueryDataSet", "");
        newResults.put("QueryDataSet_id", "");
        return newResults;
    }

    /**
     * Fills the bill-number field from the coding rule for formNumber. Nothing changes when the
     * entity has no bill-number field, the object is missing, a number is already set, or the rule
     * returns blank.
     */
    private void setBillNo(BillEntityType dt, String formNumber, DynamicObject obj) {
        if (StringUtils.isBlank(dt.getBillNo()) || StringUtils.isBlank(formNumber) || obj == null) {
            return;
        }
        IDataEntityProperty billNoCodeProp = dt.findProperty(dt.getBillNo());
        if (billNoCodeProp == null) {
            return;
        }
        Object value = billNoCodeProp.getValue(obj);
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            return;
        }

        String number = CodeRuleServiceHelper.getNumber(formNumber, obj, null);
        if (StringUtils.isNotBlank(number)) {
            billNoCodeProp.setValue(obj, number);
        }
    }

    /**
     * Returns a key of the map that is not among the known keys: {expression, formId, businessKey,
     * amount} gives amount, the field to assign. Returns null when none remains; with several
     * leftovers, the one chosen follows HashSet iteration order.
     */
    private String getRemainKey(Map<String, Object> inParamMap, String... keys) {
        HashSet<String> remainKeys = new HashSet<>();
        remainKeys.addAll(inParamMap.keySet());
        remainKeys.removeAll(Arrays.asList(keys));
        if (remainKeys.size() > 0) {
            return remainKeys.iterator().next();
        }
        return null;
    }

    /**
     * 判断表达式是否需要调用表达式解析
     *
     * @param expression
     *            表达式
     * @param assignmentProperty
     *            赋值目标属性
     * @return 是否需要解析
     */
    private boolean isNeedCallExpressParse(String expression, IDataEntityProperty assignmentProperty) {
        // The rules run in order. "@@" anywhere, or a whole-string variable or display-field
        // variable, always needs evaluation. A decimal target needs it when any of + - * /
        // appears, so "-5" is evaluated too. A text or combo target needs it when a query or audit
        // result code appears. Everything else is written literally.
        if (StringUtils.isBlank(expression)) {
            return false;
        }

        if (expression.indexOf("@@") != -1 || WfConsts.varPattern.matcher(expression).matches()) {
            return true;
        }
        Pattern compileDisp = WfConsts.VAR_DISP_PATTERN_OF_FIELD;
        Matcher matcherDisp = compileDisp.matcher(expression);
        if (matcherDisp.matches()) {
            return true;
        }

        if (assignmentProperty instanceof DecimalProp && (expression.indexOf("+") != -1
                || expression.indexOf("-") != -1 || expression.indexOf("*") != -1 || expression.indexOf("/") != -1)) {
            return true;
        }

        if (isAssignToText(assignmentProperty) && (expression
                .indexOf(WfConsts.QueryResultEnum.HasData.getCode()) != -1
                || expression.indexOf(WfConsts.QueryResultEnum.NonData.getCode()) != -1
                || expression.indexOf(WfConsts.AuditResultEnum.Consent.getCode()) != -1
                || expression.indexOf(WfConsts.AuditResultEnum.Terminate.getCode()) != -1)) {
            return true;
        }

        return false;
    }

    /**
     * Starts each process model listed in the comma-separated triggerProcess for the saved record
     * by handing a task to ThreadPools.executeOnce. A failure inside the task is only logged, so
     * the node's result does not reflect it. Each id must be numeric, because Long.parseLong
     * throws before that model is scheduled. Nothing runs when the entity, the list or the key is
     * missing.
     */
    private void triggerProcess(String entityNumber, Object billPk, String triggerMode, String triggerProcess) {
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(triggerProcess) || billPk == null) {
            return;
        }
        String[] procs = triggerProcess.split(",");
        for (String proc : procs) {
            Long modelId = Long.parseLong(proc);
            ThreadPools.executeOnce("nocode_triggerProcess2", () -> {
                try {
                    NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, billPk.toString(), triggerMode);
                } catch (Exception e) {
                    logger.warn(e);
                }
            });
        }
    }

    /**
     * 赋值目标是否为文本或下拉属性
     *
     * @param assignmentProperty
     *            赋值目标属性
     * @return 是否按文本赋值
     */
    private boolean isAssignToText(IDataEntityProperty assignmentProperty) {
        return assignmentProperty instanceof TextProp || assignmentProperty instanceof ComboProp;
    }
}
