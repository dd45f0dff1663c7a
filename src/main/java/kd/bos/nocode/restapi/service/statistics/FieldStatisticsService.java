/*
 * Answers a field-statistics request named by the "stat" query parameter. It returns a FALSE pair
 * with no data when the parameter is absent, so the caller can handle the request some other way.
 * The query filters are combined with the app's permission filters and, when a "schemaId" is
 * given, with that list schema's filters. The requested field is then resolved to a property and
 * classified into a panel type. Every handler registered for that panel type runs with the same
 * filters, and their results are merged into one row. The response carries those rows and the
 * elapsed milliseconds.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.statistics.constant.StatPanelTypeEnum;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class FieldStatisticsService {
    public Pair<Boolean, RestApiServiceData<RestApiQueryResult>> handle(RestApiQueryParam param){
        long startTime = System.currentTimeMillis();
        String fieldNameStr = param.getRequest().getHttpQueryString().get("stat");
        if (StringUtils.isEmpty(fieldNameStr)) {
            return new Pair<>(Boolean.FALSE, null);
        }
        String[] fieldNames = fieldNameStr.split(",");
        int length = fieldNames.length;
        // Only one field per request is accepted; a value such as "amount,qty" is rejected before
        // any query work starts.
        if(length>1){
            throw new RestApiException(ResManager.loadKDString("暂不支持同时统计多个字段", "FieldStatisticsService_0", "bos-nocode-service"));
        }

        String formId = param.getFormId();
        // Only the filter array from the pair is used; its Boolean flag is ignored here.
        Pair<Boolean, QFilter[]> qFilterPair = FilterUtil.getQFilters(param);
        QFilter[] filters = qFilterPair.getValue();
        filters = NoCodePermHelper.combinePermFilter(param.getAppNumber(), formId,filters);

        String schemaId = param.getRequest().getHttpQueryString().get("schemaId");
        if (StringUtils.isNotEmpty(schemaId)) {
            // schemaId must parse as a long, and its filters are appended to the
            // permission-combined filters rather than replacing them.
            QFilter[] schemaFilters = ListSchemaService.create().getSchemaFilters(Long.parseLong(schemaId));
            filters = ArrayUtils.addAll(filters, schemaFilters);
        }

        List<Map<String, Object>> fieldStatInfos = new ArrayList<>(10);
        for (String fieldName : fieldNames) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            // An unknown field name can leave property null, which getStatPanelType maps to TOTAL.
            IDataEntityProperty property = NcEntityTypeUtil.findProperty(entityType, fieldName);
            Map<String, Object> fieldStatInfo = getFieldStatInfo(formId, fieldName, property, filters);
            // A panel type with no registered handlers yields an empty map, and that field is left
            // out of the rows.
            if(MapUtils.isNotEmpty(fieldStatInfo)){
                fieldStatInfos.add(fieldStatInfo);
            }
        }

        RestApiQueryResult restApiQueryResult = new RestApiQueryResult();
        restApiQueryResult.setRows(fieldStatInfos);
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(restApiQueryResult);

        return new Pair<>(Boolean.TRUE, RestApiServiceData.ofTrue(response,getCostTime(startTime)));
    }

    public Map<String, Object> getFieldStatInfo(String formId, String fieldName, IDataEntityProperty property, QFilter[] filters) {
        StatPanelTypeEnum panelTypeEnum = getStatPanelType(property);

        // The handlers registered for this panel type each add part of the details for the field.
        List<FieldStatisticsHandler> handlers = FieldStatisticsHandlerRegistry.getHandler(panelTypeEnum);

        Map<String, Object> fieldStatInfo = new HashMap<>(10);
        if(CollectionUtils.isEmpty(handlers)){
            return fieldStatInfo;
        }
        fieldStatInfo.put("fieldName", fieldName);
        fieldStatInfo.put("panelType", panelTypeEnum);

        // Insertion order follows handler order, and a key returned by a later handler overwrites
        // the same key from an earlier one.
        Map<String, Object> details = new LinkedHashMap<>(10);

        for (FieldStatisticsHandler handler : handlers) {
            Map<String, Object> infos = handler.handle(formId, fieldName, filters);
            if(MapUtils.isNotEmpty(infos)){
                details.putAll(infos);
            }
        }

        fieldStatInfo.put("details", details);
        return fieldStatInfo;
    }

    /**
     * The branches are tested in order, so a password text field fails isText and lands in FILLED.
     * A null property or any unmatched type gives TOTAL.
     */
    public static StatPanelTypeEnum getStatPanelType(IDataEntityProperty property) {
        if(Objects.isNull(property)){
            // 单据中的总记录
            return StatPanelTypeEnum.TOTAL;
        } else if (StatMapUtils.isText(property)) {
            // 文字类型字段
            return StatPanelTypeEnum.TEXT;
        } else if (property instanceof DecimalProp) {
            // 统计面板: 金额，数量
            return StatPanelTypeEnum.DECIMAL;
        } else if (StatMapUtils.isFilled(property)) {
            return StatPanelTypeEnum.FILLED;
        } else {
            return StatPanelTypeEnum.TOTAL;
        }
    }

    private long getCostTime(long startTime) {
        return System.currentTimeMillis() - startTime;
    }


}
