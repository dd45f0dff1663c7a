package kd.bos.nocode.restapi.service.query;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;
import kd.bos.nocode.mservice.NoCodeFilterService;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.restapi.service.util.ListFilterConfigUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;

/**
 * Filter rows to conditions through the REST filter language (RestApiFilterBuilder): each row
 * {@code {fieldName[, fieldType], compareType, value}} becomes a condition, the rows joined with AND.
 * The compare type is an operator of the language (EQ, NQ, BT, LT, BQ, LQ, IN, NI, CS, BG, NC) or
 * ISNULL, NOTNULL, BETWEEN; a value is a list of {@code {fieldValue}} items, its JSON text or a plain
 * value. Rows on fields the form lacks are left out; an unknown compare type is refused.
 */
public class NoCodeFilterServiceImpl implements NoCodeFilterService {

    @Override
    public QFilter[] getQFilters(String formId, List<Map<String, Object>> filterRows) {
        if (filterRows == null || filterRows.isEmpty()) {
            return new QFilter[0];
        }
        for (Map<String, Object> row : filterRows) {
            try {
                NoCodeFilterMetadata.get().getCompareTypeById((String) row.get("compareType"));
            } catch (KDBizException e) {
                throw new RestApiException(ResManager.loadKDString("不支持的比较符：%s", "NoCodeFilterServiceImpl_0", "bos-nocode-service", row.get("compareType")));
            }
        }
        String number = NcEntityTypeUtil.getDataEntityType(formId).getName();
        String filter = ListFilterConfigUtils.buildFilter(filterRows, number);
        return filter.isEmpty() ? new QFilter[0] : FilterUtil.getQFilters(number, filter);
    }
}
