/*
 * Counts how many records of a form, under the caller's filters, leave one field empty and how
 * many fill it, and returns the result as group rows plus summary entries. One count gives the
 * total. A second count gives the empty records, unless the field references a related form that
 * has been deleted; in that case every record is counted as empty. The filled count is the total
 * minus the empty count, so the rows always add up to the total. The result map keeps insertion
 * order: the row list under the GROUP code comes first, then the summary entries.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 是否填写统计处理器<br>
 *
 */
public class IsFilledStatHandler extends AbstractFieldStatisticHandler {

    /**
     * Serves as the algorithm key for both ORM counts and as the prefix of the resource keys _0
     * and _1 for the row labels.
     */
    public static final String IS_FILLED_STAT_HANDLER = "IsFilledStatHandler";

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        // LinkedHashMap keeps the group list ahead of the summary keys in the response.
        Map<String, Object> statMap = new LinkedHashMap<>(3);
        List<Map<String, Object>> details = new ArrayList<>(3);

        // 1. 总条数
        int total = ORM.create().count(IS_FILLED_STAT_HANDLER, formId, "id", filters, null, TOP);

        // 2. 获取字段类型
        MainEntityType dataEntityType = NcEntityTypeUtil.getDataEntityType(formId);
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(dataEntityType, fieldName);

        // 3. 已删除的关联表单字段特殊处理
        if (property instanceof INoCodeRefBillProp && FormMetadataUtils.isRefBillDeleted((INoCodeRefBillProp) property)) {
            // 3.1 全部计为未填写
            Map<String, Object> emptyMap = StatMapUtils.getGroupMap(ResManager.loadKDString("（空白）",
                    IS_FILLED_STAT_HANDLER + "_0", "bos-nocode-service"), "",
                    StatMapUtils.getPercentage(total, total), total);
            // In this branch both rows are always emitted, even when total is 0. The filled row
            // carries count 0 and the value "FILLED", the same marker that
            // SpecialFieldValueGroupStatHandler turns into an exists condition.
            Map<String, Object> filledMap = StatMapUtils.getGroupMap(ResManager.loadKDString("（已填写）",
                    IS_FILLED_STAT_HANDLER + "_1", "bos-nocode-service"), "FILLED", StatMapUtils.getPercentage(0, total), 0);
            details.add(emptyMap);
            details.add(filledMap);
        } else {
            // 3.2 非关联表已删除字段，直接统计
            // 3.2.1 未填写的总条数
            List<QFilter> emptyValueFilterList = filters == null || filters.length < 1 ? new ArrayList<>(1)
                    : Lists.newArrayList(filters);
            // The caller's filters are copied into a new list, so appending the emptiness
            // condition leaves the passed array unchanged; with null or empty filters the
            // condition stands alone.
            emptyValueFilterList.add(QFilter.emptyOrNotExists(fieldName));
            int emptyCount = ORM.create().count(IS_FILLED_STAT_HANDLER, formId, "id", emptyValueFilterList.toArray(new QFilter[0]), null, TOP);
            // 3.2.2 已填写的总数
            int notEmptyCount = total - emptyCount;
            // A row whose count is zero is skipped, so details holds zero, one or two rows. For
            // example, a total of 10 and an emptyCount of 3 give two rows, 3 and 7; a total of 0
            // gives no rows.
            if (emptyCount > 0) {
                Map<String, Object> emptyMap = StatMapUtils.getGroupMap(ResManager.loadKDString("（空白）",
                        IS_FILLED_STAT_HANDLER + "_0", "bos-nocode-service"), "",
                        StatMapUtils.getPercentage(emptyCount, total), emptyCount);
                details.add(emptyMap);
            }
            if (notEmptyCount > 0) {
                Map<String, Object> filledMap = StatMapUtils.getGroupMap(ResManager.loadKDString("（已填写）",
                        IS_FILLED_STAT_HANDLER + "_1", "bos-nocode-service"), "FILLED",
                        StatMapUtils.getPercentage(notEmptyCount, total), notEmptyCount);
                details.add(filledMap);
            }
        }

        // 4. 合计
        Map<String, Map<String, Object>> summaryMap = StatMapUtils.getSummaryMap(details.size(), total);

        // The summary is sized from details.size(), the number of rows actually emitted, not from
        // a fixed two.
        statMap.put(ReportTypeEnum.GROUP.getCode(), details);
        statMap.putAll(summaryMap);
        return statMap;
    }

}
