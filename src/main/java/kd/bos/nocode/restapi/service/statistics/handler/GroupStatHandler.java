/*
 * Groups a field's values by reading up to TOP rows and mapping each value to a GroupInfo through
 * StatMapUtils. It counts the rows per group value and lists the groups from most to fewest
 * records, each with its share of the rows read, followed by a summary.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.dto.GroupInfo;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group statistics of a field: one group per value (a choice's caption, a date's day, a user's
 * name...), most records first, with the count and share of each; attachments and pictures
 * group into blank and filled. {@code {group: [{label, fieldValue, value: {count, percentage}}], summary}}.
 */
public class GroupStatHandler extends AbstractFieldStatisticHandler {
    private static final String FILLED_LABEL = ResManager.loadKDString("（已填写）", "GroupStatHandler_0", "bos-nocode-service");

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        // The property is looked up by field name on the form's entity type. Only attachment and
        // picture fields are reduced to the blank or filled groups.
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(EntityMetadataCache.getDataEntityType(formId), fieldName);
        boolean multiValued = property instanceof AttachmentProp || property instanceof PictureProp;
        Map<String, GroupInfo> groups = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        for (DynamicObject row : QueryServiceHelper.query(formId, "id," + fieldName, filters, null, TOP)) {
            Object value = row.get(fieldName);
            GroupInfo info = !multiValued ? StatMapUtils.getGroupInfo(property, value)
                    : value == null || "".equals(value) ? StatMapUtils.getGroupInfo(property, null) : new GroupInfo(FILLED_LABEL, StatMapUtils.FILLED);
            // The first GroupInfo seen for a value keeps its label. Counts are keyed by the same
            // value, so raw values that map to one group value are counted together.
            groups.putIfAbsent(info.getValue(), info);
            counts.merge(info.getValue(), 1, Integer::sum);
            total++;
        }
        List<Map<String, Object>> details = new ArrayList<>(groups.size());
        // This copy exists because the lambda below needs an effectively final variable.
        int all = total;
        // Sorting is by count, descending. The subtraction cannot overflow because counts never
        // exceed TOP. Equal counts keep the order in which they were first seen, since sorting an
        // ordered stream is stable. E.g. counts 5, 3 and 2 out of 10 rows give getPercentage(5,
        // 10) first.
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> details.add(StatMapUtils.getGroupMap(
                groups.get(e.getKey()).getLabel(), e.getKey(), StatMapUtils.getPercentage(e.getValue(), all), e.getValue())));
        Map<String, Object> statMap = new LinkedHashMap<>();
        statMap.put(ReportTypeEnum.GROUP.getCode(), details);
        // The summary gets the number of groups and the number of rows read, e.g. 3 groups over 10
        // rows.
        statMap.putAll(StatMapUtils.getSummaryMap(details.size(), total));
        return statMap;
    }
}
