/*
 * Helpers that statistics handlers use to shape their result maps, format percentages, turn raw
 * field values into label and value pairs, and classify properties for panel selection.
 * Aggregation, summary and total maps all share the form {code: {value, label}}. A group entry
 * nests its count and percentage under "value". Blank labels are replaced by a localized
 * placeholder in several places.
 */
package kd.bos.nocode.restapi.service.statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.nocode.ext.constant.DateFormatEnum;
import kd.bos.nocode.ext.metadata.entity.NoCodeEntryEntity;
import kd.bos.nocode.ext.property.NoCodeCreatorProp;
import kd.bos.nocode.ext.property.NoCodeDateTimeProp;
import kd.bos.nocode.ext.property.NoCodeModifierProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRichTextProp;
import kd.bos.nocode.ext.property.NoCodeTextAreaProp;
import kd.bos.nocode.ext.property.NoCodeTextProp;
import kd.bos.nocode.restapi.service.statistics.constant.ReportTypeEnum;
import kd.bos.nocode.restapi.service.statistics.dto.GroupInfo;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public class StatMapUtils {
    private StatMapUtils() {
    }

    public static final String COUNT = "count";
    public static final String RPT_TYPE = "rptType";
    public static final String LABEL = "label";
    public static final String PERCENTAGE = "percentage";
    public static final String AVG = "avg";
    public static final String SUM = "sum";
    public static final String MAX = "max";
    public static final String MIN = "min";
    public static final String FIELD_VALUE = "fieldValue";
    public static final String VALUE = "value";

    public static final String FILLED = "FILLED";

    /**
     * One shared formatter that gives two decimals and rounds half-up. DecimalFormat is not
     * thread-safe, which is why getPercentage locks on it.
     */
    public static final DecimalFormat DF =  new DecimalFormat("0.00");
    static {
        DF.setRoundingMode(RoundingMode.HALF_UP);
    }

    public static Map<String, Map<String, Object>> getAggregationMap(ReportTypeEnum rptType, String value) {
        Map<String, Object> valueMap = new HashMap<>(2);
        valueMap.put(VALUE, value);
        valueMap.put(LABEL, rptType.getTitle());

        Map<String, Map<String, Object>> map = new HashMap<>(2);
        map.put(rptType.getCode(), valueMap);

    return map;
}

    /**
     * The label is localized to the blank placeholder when empty, but fieldValue keeps the raw
     * groupValue, so filtering by the group still uses the real value.
     */
    public static Map<String, Object> getGroupMap(String label, String groupValue, String percentage, int count) {
        Map<String, Object> valueMap = new HashMap<>(2);
        valueMap.put(COUNT, count);
        valueMap.put(PERCENTAGE, percentage);

        Map<String, Object> map = new HashMap<>(2);
        if (StringUtils.isEmpty(label)) {
            label = ResManager.loadKDString("（空白）", "StatMapUtils_0", "bos-nocode-service");
        }
        map.put(LABEL, label);
        map.put(FIELD_VALUE, groupValue);
        map.put(VALUE, valueMap);

        return map;
    }

    /**
     * Writes under the same SUMMARY code as getTotalMap, so if both maps are merged into one
     * result, the one added later replaces the other.
     */
    public static Map<String, Map<String, Object>> getSummaryMap(int groupNumber, int total) {
        Map<String, Object> valueMap = new HashMap<>(2);
        valueMap.put(VALUE, ResManager.loadKDString("%1$s 项 %2$s 条", "StatMapUtils_1", "bos-nocode-service", groupNumber, total));
        valueMap.put(LABEL, ResManager.loadKDString("合计", "StatMapUtils_2", "bos-nocode-service"));

        Map<String, Map<String, Object>> map = new HashMap<>(2);
        map.put(ReportTypeEnum.SUMMARY.getCode(), valueMap);

        return map;
    }

    public static Map<String, Map<String, Object>> getTotalMap(int total) {
        Map<String, Object> valueMap = new HashMap<>(2);
        valueMap.put(VALUE, ResManager.loadKDString("%s 条", "StatMapUtils_3", "bos-nocode-service", total));
        valueMap.put(LABEL, ResManager.loadKDString("合计", "StatMapUtils_2", "bos-nocode-service"));

        Map<String, Map<String, Object>> map = new HashMap<>(2);
        map.put(ReportTypeEnum.SUMMARY.getCode(), valueMap);

        return map;
    }

    /**
     * A zero total returns "0" instead of dividing. Otherwise the result is count/total*100 with
     * two decimals; for example, count 2 and total 3 give 66.666…, which becomes "66.67".
     */
    public static String getPercentage(int count, int total) {
        if (total == 0) {
            return "0";
        }
        synchronized (DF) {
            return DF.format(count * 1.0 / total * 100);
        }
    }

    /**
     * A null value gives the blank label with an empty fieldValue. A String value always goes
     * through getGroupInfoByString before any type checks, so a creator id that arrives as a
     * String is parsed there.
     */
    public static GroupInfo getGroupInfo(IDataEntityProperty property, Object value){
        if(Objects.isNull(value)){
            return new GroupInfo(ResManager.loadKDString("（空白）", "StatMapUtils_0", "bos-nocode-service"), "");
        }
        if(value instanceof String){

            return getGroupInfoByString(property, value);
        }
        else if (property instanceof BigIntProp) {
            String valueStr = String.valueOf(value);
            return new GroupInfo(valueStr, valueStr);
        } else if (property instanceof DecimalProp) {
            // toPlainString avoids exponent notation; for example, a BigDecimal of 1E+3 becomes
            // "1000".
            String valueStr = ((BigDecimal)value).toPlainString();
            return new GroupInfo(valueStr, valueStr);
        } else if (property instanceof DateTimeProp) {
            DateTimeProp dateTimeProp = (DateTimeProp) property;
            // The label uses the property's own date format, so grouping follows that format's
            // granularity.
            String valueStr = dateTimeProp.getDateFormat().format(value);
            return new GroupInfo(valueStr, valueStr);
        } else if( (property instanceof NoCodeCreatorProp) || (property instanceof NoCodeModifierProp)){
            return getUserGroupInfo(value);
        }else {
            String valueStr = String.valueOf(value);
            return new GroupInfo(valueStr, valueStr);
        }
    }

    @NotNull
    private static GroupInfo getGroupInfoByString(IDataEntityProperty property, Object value) {
        String valueStr = (String)value;
        String label = valueStr;
        if(StringUtils.isEmpty(label)){
            label = ResManager.loadKDString("（空白）", "StatMapUtils_0", "bos-nocode-service");
        } else if(property instanceof ComboProp){
            label = ((ComboProp) property).getItemByName(valueStr);
            if(StringUtils.isEmpty(label)){
                label=valueStr;
            }
        } else if (StatMapUtils.isFilled(property) && Objects.equals(value, FILLED)) {
            label = ResManager.loadKDString("（已填写）", "StatMapUtils_4", "bos-nocode-service");
        }else if( (property instanceof NoCodeCreatorProp) || (property instanceof NoCodeModifierProp)){
            return getUserGroupInfo(Long.parseLong(valueStr));
        }

        return new GroupInfo(label, valueStr);
    }

    @NotNull
    private static GroupInfo getUserGroupInfo(Object value) {
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID((Long) value);
        if(MapUtils.isEmpty(userInfo)){
            return new GroupInfo(ResManager.loadKDString("（空白）", "StatMapUtils_0", "bos-nocode-service"), String.valueOf(value));
        }
        String name = (String) userInfo.get("name");
        return new GroupInfo(name, String.valueOf(value));
    }

    /**
     * True only for a NoCodeDateTimeProp whose format type matches the DATE code, ignoring case.
     */
    public static boolean isShortDate(IDataEntityProperty property) {
        return (property instanceof NoCodeDateTimeProp)
                && ((NoCodeDateTimeProp) property).getFormatType().equalsIgnoreCase(DateFormatEnum.DATE.getCode());
    }

    // 已填写: 单据关联，多选单据关联，富文本，子单据，保密字段
    public static boolean isFilled(IDataEntityProperty property) {
        return (property instanceof NoCodeRefBillProp)
                || (property instanceof NoCodeMulRefBillProp)
                || (property instanceof NoCodeRichTextProp)
                // 明细
                || (property instanceof NoCodeEntryEntity)
                // 密码
                || (isPassword(property));
    }

    /**
     * A NoCodeTextProp counts as text only when it is not a password field; password fields are
     * classed as filled instead.
     */
    public static boolean isText(IDataEntityProperty property) {
        return (property instanceof NoCodeTextProp && !isPassword(property))
                || (property instanceof NoCodeTextAreaProp)
                || (property instanceof ComboProp)
                || (property instanceof NoCodeCreatorProp)
                || (property instanceof NoCodeModifierProp)
                || (property instanceof DateTimeProp)
                || (property instanceof PictureProp)
                || (property instanceof AttachmentProp);
    }

    private static boolean isPassword(IDataEntityProperty property) {
        return (property instanceof NoCodeTextProp) && ((NoCodeTextProp) property).isPassword();
    }
}
