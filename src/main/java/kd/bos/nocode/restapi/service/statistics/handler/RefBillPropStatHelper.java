/*
 * Groups a form's records by the value of a field that references a related form, and appends one
 * group row per distinct reference to the caller's details list. handle reads up to 100000 source
 * rows. It resolves each distinct raw field value once through getRefPkIdAndName and keeps the
 * result in a map, then counts identical encoded strings. An encoding joins each referenced
 * record's id and formatted name with FIELD_VALUE_AND_NAME_DELIMITER, and joins several records
 * with DELIMITER. getName and getRefPkId split it back into comma-joined names and ids for the
 * row's label and value.
 */
package kd.bos.nocode.restapi.service.statistics.handler;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandle;
import kd.bos.nocode.restapi.handle.PropertyHandleFactory;
import kd.bos.nocode.restapi.service.statistics.StatMapUtils;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关联表单字段分组统计处理帮助类<br>
 */
public class RefBillPropStatHelper {

    /**
     * Separates one referenced record's entry from the next inside an encoded string.
     */
    private static final String DELIMITER = "$delimiter$";
    /**
     * Separates the id from the display name inside one entry; getName and getRefPkId split on its
     * first occurrence.
     */
    private static final String FIELD_VALUE_AND_NAME_DELIMITER = "$field_value_and_name_delimiter$";

    private RefBillPropStatHelper() {
    }

    /**
     * Mutates details in place. Rows follow the iteration order of the grouping map, not the order
     * of the source records.
     */
    public static void handle(List<Map<String, Object>> details, String formNumber, String fieldName, QFilter[] filters,
        String originName) {
        // 1. 获取分组数据
        DynamicObjectCollection sourceObjs = QueryServiceHelper.query(formNumber, fieldName, filters, "", 100000);

        // 2. 查出关联表单的数据，便于后续展示+分组
        INoCodeRefBillProp fieldProp = (INoCodeRefBillProp)NcEntityTypeUtil.findProperty(
            EntityMetadataCache.getDataEntityType(formNumber), fieldName);

        // .1 查询出目标数据（DELIMITER分割主键+名字）
        List<String> refPkIdAndNameList = new ArrayList<>(50);
        // .2 使用map来存储已遍历的引用单据，相同的跳过即可
        Map<String, String> dictId2RefInfo = new HashMap<>(10);
        // dictId2RefInfo caches the encoding for each raw value. For example, raw values "5", "5",
        // "0" call getRefPkIdAndName only twice, and the second "5" reuses the cached string.
        for (DynamicObject srcObj : sourceObjs) {
            String refBillIds = srcObj.getString(fieldName);
            if (dictId2RefInfo.containsKey(refBillIds)) {
                refPkIdAndNameList.add(dictId2RefInfo.get(refBillIds));
                continue;
            }
            String refPkIdAndName = getRefPkIdAndName(refBillIds, fieldProp, originName);
            dictId2RefInfo.put(refBillIds, refPkIdAndName);
            refPkIdAndNameList.add(refPkIdAndName);
        }

        // .3 分组合计
        int total = refPkIdAndNameList.size();
        // total is the number of rows read, which is capped by the query limit, so each percentage
        // is relative to those rows and not to a separate count. Equal encodings collapse into one
        // entry with its occurrence count.
        Map<String, Long> refPkIdAndName2CountMap =
            refPkIdAndNameList.stream().collect(Collectors.groupingBy(e -> e, Collectors.counting()));
        Set<Map.Entry<String, Long>> entries = refPkIdAndName2CountMap.entrySet();
        for (Map.Entry<String, Long> entry : entries) {
            String refPkIdAndName = entry.getKey();
            // toIntExact throws if a count exceeds the int range, which the 100000-row limit keeps
            // from happening.
            int count = Math.toIntExact(refPkIdAndName2CountMap.get(refPkIdAndName));
            String percentage = StatMapUtils.getPercentage(count, total);
            // A blank encoding means an empty reference, so the row's label and value are both
            // that blank string and it is not split.
            if (StringUtils.isBlank(refPkIdAndName)) {
                details.add(StatMapUtils.getGroupMap(refPkIdAndName, refPkIdAndName, percentage, count));
            } else {
                details.add(
                    StatMapUtils.getGroupMap(getName(refPkIdAndName), getRefPkId(refPkIdAndName), percentage, count));
            }
        }
    }

    /**
     * Returns "" for a blank or "0" raw value, since an unset reference is stored as 0. Otherwise
     * it loads the referenced records and encodes them. It throws RestApiException when the
     * property has no main display property, even if originName would have replaced it.
     */
    private static String getRefPkIdAndName(String refBillIds, INoCodeRefBillProp prop, String originName) {
        // 为空直接返回（数据库字段值没赋值，都为0）
        if (StringUtils.isBlank(refBillIds) || "0".equalsIgnoreCase(refBillIds)) {
            return "";
        }
        String refBillId = prop.getBillEntityId();
        String mainPropKey = prop.getMainDisplayProperty();
        if (StringUtils.isEmpty(mainPropKey)) {
            throw new RestApiException(
                ResManager.loadKDString("关联表单显示属性不能为空", "RefBillPropStatHelper_0", "bos-nocode-service"));
        }
        // 2.1 获取关联表单的获取属性，便于展示
        MainEntityType refBillType;
        // The bill entity id is first looked up as a metadata id; on any exception it is retried
        // as a form number.
        try {
            refBillType = EntityMetadataCache.getDataEntityTypeById(refBillId);
        } catch (Exception e) {
            refBillType = EntityMetadataCache.getDataEntityType(refBillId);
        }
        IDataEntityProperty mainProp = NcEntityTypeUtil.findProperty(refBillType, mainPropKey);
        String selectField = "id," + mainPropKey;
        // A non-blank originName replaces the main display property both in the selected columns
        // and as the property used to format names.
        if (StringUtils.isNotBlank(originName)) {
            selectField = "id," + originName;
            mainProp = NcEntityTypeUtil.findProperty(refBillType, originName);
        }
        // A final copy is needed so the lambda below can capture the chosen property.
        final IDataEntityProperty displayProp = mainProp;

        // 2.2 查出对应的主键和名字（value需要格式化）
        DynamicObject[] refObjs = prop.loadRefBillObjects(refBillIds, selectField);
        // For example, referenced ids 11 and 12 named A and B encode as "11" +
        // FIELD_VALUE_AND_NAME_DELIMITER + "A" + DELIMITER + "12" + FIELD_VALUE_AND_NAME_DELIMITER
        // + "B". With no loaded records, joining yields "", which handle treats as a blank group.
        return Arrays.stream(refObjs).map(e1 -> {
            // A property handle is obtained for each record, with "$" as the key, to format the
            // display value as text.
            PropertyHandle propertyHandle = PropertyHandleFactory.getPropertyHandle("$", displayProp);
            String name = propertyHandle.formatStringValue(e1);
            return e1.getLong("id") + FIELD_VALUE_AND_NAME_DELIMITER + name;
        }).collect(Collectors.joining(DELIMITER));
    }

    /**
     * Keeps the text after the first id and name separator in each entry, so the example encoding
     * gives "A,B".
     */
    private static String getName(String refPkIdAndName) {
        return Splitter.on(DELIMITER).splitToStream(refPkIdAndName).map(e -> {
            int i = e.indexOf(FIELD_VALUE_AND_NAME_DELIMITER);
            return e.substring(i + FIELD_VALUE_AND_NAME_DELIMITER.length());
        }).collect(Collectors.joining(","));
    }

    /**
     * Keeps the text before the first id and name separator in each entry, so the example encoding
     * gives "11,12".
     */
    private static String getRefPkId(String refPkIdAndName) {
        return Splitter.on(DELIMITER).splitToStream(refPkIdAndName).map(e -> {
            int i = e.indexOf(FIELD_VALUE_AND_NAME_DELIMITER);
            return e.substring(0, i);
        }).collect(Collectors.joining(","));
    }
}
