/*
 * Counts how many records of a form, under the caller's filters, hold one given value in one
 * field. The result is a single group row under the GROUP code with a label, value, percentage and
 * count. The label and value come from StatMapUtils.getGroupInfo. Attachment and picture fields
 * are handed to their own helpers, which fill the result map themselves. For every other field a
 * total count runs first, then a second count with an extra condition that addFieldValueFilter
 * builds from the property type.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.nocode.restapi.service.statistics.AbstractFieldStatisticHandler;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.dto.GroupInfo;
import kd.bos.nocode.utils.DateTimeUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 指定字段分组值统计处理器<br>
 *
 */
public class SpecialFieldValueGroupStatHandler extends AbstractFieldStatisticHandler {

    /**
     * Used as the algorithm key for both ORM counts.
     */
    public static final String SPECIAL_FIELD_VALUE_STAT_HANDLER = "SpecialFieldValueStatHandler";

    @Override
    public Map<String, Object> handle(String formId, String fieldName, QFilter[] filters, String fieldValue) {
        // Holds one key, either the GROUP row here or whatever a helper writes.
        Map<String, Object> statMap = new HashMap<>(1);

        // 1. 字段与值处理
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        IDataEntityProperty property = NcEntityTypeUtil.findProperty(dataEntityType, fieldName);
        GroupInfo groupInfo = StatMapUtils.getGroupInfo(property, fieldValue);
        // Computed before the attachment and picture checks, but used only on the paths that do
        // not delegate.
        String label = groupInfo.getLabel(), groupValue = groupInfo.getValue();

        // 2. 对于附件、图片特殊处理，有多个值，单值统计不满足需求
        if (property instanceof AttachmentProp) {
            // The helpers write into statMap and decide the result layout for these field types.
            AttachmentStatHelper.handle(statMap, formId, fieldName, filters, fieldValue);
            return statMap;
        }
        if (property instanceof PictureProp) {
            PictureStatHelper.handle(statMap, formId, fieldName, filters, fieldValue);
            return statMap;
        }

        // 3. 统计总数、分组项总数
        int total = ORM.create().count(SPECIAL_FIELD_VALUE_STAT_HANDLER, formId, "id", filters, null, TOP);
        // A zero total returns early with percentage "0" and count 0; this skips the value count
        // and never computes a percentage over zero.
        if (total == 0) {
            statMap.put(ReportTypeEnum.GROUP.getCode(), StatMapUtils.getGroupMap(label, groupValue, "0", 0));
            return statMap;
        }

        // 4. 封装查询参数
        List<QFilter> filterList = ArrayUtils.isEmpty(filters) ? new ArrayList<>(1) : Lists.newArrayList(filters);
        // filterList is a copy of the caller's filters, so adding the value condition leaves the
        // original array unchanged.
        addFieldValueFilter(fieldName, fieldValue, property, filterList);

        // 5. 封装结果数据
        int fieldCount = ORM.create().count(SPECIAL_FIELD_VALUE_STAT_HANDLER, formId, "id",
                filterList.toArray(new QFilter[0]), null, TOP);
        // For example, a fieldCount of 3 over a total of 12 is the share
        // StatMapUtils.getPercentage formats for the row.
        String percentage = StatMapUtils.getPercentage(fieldCount, total);
        statMap.put(ReportTypeEnum.GROUP.getCode(), StatMapUtils.getGroupMap(label, groupValue, percentage, fieldCount));
        return statMap;
    }

    /**
     * The first matching case wins, in this order: empty value, decimal, date-time, filled marker,
     * referenced bill, then plain string equality. A null or "" fieldValue matches records where
     * the field is empty or missing.
     */
    private void addFieldValueFilter(String fieldName, String fieldValue, IDataEntityProperty property, List<QFilter> filterList) {
        if (StringUtils.isEmpty(fieldValue)) {
            filterList.add(QFilter.emptyOrNotExists(fieldName));
            return;
        }
        if (property instanceof DecimalProp) {
            // new BigDecimal throws NumberFormatException when fieldValue is not numeric.
            filterList.add(new QFilter(fieldName, "=", new BigDecimal(fieldValue)));
        } else if (property instanceof DateTimeProp) {
            Date date = DateTimeUtils.parseDate(fieldValue);
            // A short date adds the range conditions that DateTimeUtils builds for the parsed
            // date; any other date-time text is matched exactly.
            if (DateTimeUtils.isShortDate(fieldValue)) {
                filterList.addAll(DateTimeUtils.getDateRangeQFilter(fieldName, date));
            } else {
                filterList.add(new QFilter(fieldName, "=", date));
            }
        } else if (StatMapUtils.isFilled(property) && Objects.equals(fieldValue, "FILLED")) {
            filterList.add(QFilter.exists(fieldName));
        } else if (property instanceof RefBillProp) {
            // Long.parseLong throws NumberFormatException when the value is not a numeric id.
            filterList.add(new QFilter(fieldName, "=", Long.parseLong(fieldValue)));
        } else {
            // Any other property type is compared as a plain string.
            filterList.add(new QFilter(fieldName, "=", fieldValue));
        }
    }

}
