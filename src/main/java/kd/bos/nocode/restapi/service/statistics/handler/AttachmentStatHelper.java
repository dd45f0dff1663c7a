/*
 * Counts the records of a form that fall in one group of an attachment field, blank or filled,
 * together with that group's share of all the records meeting the caller's filters. It runs two
 * counts: one on the caller's filters alone, and one with the group's condition added.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The group of an attachment field's value: the records with no attachment (value "") or with
 * some ("FILLED"), as {@code statMap.group = {label, fieldValue, value: {count, percentage}}}.
 */
public final class AttachmentStatHelper {
    private static final String TAG = "AttachmentStatHelper";

    private AttachmentStatHelper() {
    }

    public static void handle(Map<String, Object> statMap, String formId, String fieldName, QFilter[] filters, String fieldValue) {
        // Any fieldValue other than FILLED, null included, selects the blank group.
        boolean blank = !StatMapUtils.FILLED.equals(fieldValue);
        // The filters are copied so that the caller's array stays unchanged. Null filters count as
        // none.
        List<QFilter> groupFilters = new ArrayList<>(filters == null ? List.of() : Arrays.asList(filters));
        groupFilters.add(blank ? QFilter.emptyOrNotExists(fieldName) : QFilter.exists(fieldName));
        int total = ORM.create().count(TAG, formId, "id", filters, null, 100000);
        // Both counts are capped at 100000. E.g. 3 filled records out of 12 give count 3 and
        // getPercentage(3, 12).
        int count = ORM.create().count(TAG, formId, "id", groupFilters.toArray(new QFilter[0]), null, 100000);
        String label = blank ? ResManager.loadKDString("（空白）", "AttachmentStatHelper_0", "bos-nocode-service")
                : ResManager.loadKDString("（已填写）", "AttachmentStatHelper_1", "bos-nocode-service");
        statMap.put(ReportTypeEnum.GROUP.getCode(), StatMapUtils.getGroupMap(label, blank ? "" : StatMapUtils.FILLED,
                StatMapUtils.getPercentage(count, total), count));
    }
}
