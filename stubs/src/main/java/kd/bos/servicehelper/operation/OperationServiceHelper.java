/* Stand-in for the hosting platform: runs the save and delete operations of a form on data entities. */
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The operations:
 * <ul>
 * <li>{@code save} (data entities): each data entity whose required fields are filled is stored, with
 * the current user and time as its modifier and modification time and, when the bill has a bill-no
 * field left blank, a new number of its code rule; the others get one error per empty required
 * field (failed checks, also kept in the result's validate result). A field is required when its
 * design says MustInput, or its custom attribute FieldRequired is "2" or "3".</li>
 * <li>{@code delete} (keys or data entities): each record that exists is deleted with its entries.</li>
 * </ul>
 * The result is successful when no data entity failed; the keys of the others are its success keys.
 */
public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            save(type, dataEntities, result);
        } else if ("delete".equals(operationKey)) {
            for (Object item : dataEntities) {
                Object pk = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
                if (EntityStore.get().delete(entityNumber, Collections.singleton(pk)) > 0) {
                    result.getSuccessPkIds().add(pk);
                } else {
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(entityNumber, pk, "数据不存在或已被删除"));
                }
            }
        } else {
            for (Object item : dataEntities) {
                Object pk = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(entityNumber, pk, String.format("操作 %s 不存在", operationKey)));
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        if (!result.isSuccess()) {
            result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
        }
        return result;
    }

    private static void save(MainEntityType type, Object[] dataEntities, OperationResult result) {
        List<DynamicObject> valid = new ArrayList<>();
        ValidateResult required = new ValidateResult();
        String billNo = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
        Iterator<String> numbers = null;
        for (int index = 0; index < dataEntities.length; index++) {
            DynamicObject obj = (DynamicObject) dataEntities[index];
            List<String> empty = new ArrayList<>();
            emptyRequiredFields(obj, empty);
            if (!empty.isEmpty()) {
                for (String f : empty) {
                    OperateErrorInfo error = new OperateErrorInfo(type.getName(), obj.getPkValue(), String.format("“%s”不能为空", f));
                    error.setDataEntityIndex(index);
                    required.getAllErrorInfo().add(error);
                }
                continue;
            }
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof ModifierProp) {
                    obj.set(prop, RequestContext.get().getCurrUserId());
                } else if (prop instanceof ModifyDateProp) {
                    obj.set(prop, new Date());
                }
            }
            if (billNo != null && !billNo.isEmpty() && isEmpty(obj.get(billNo))) {
                numbers = numbers == null ? codeRuleNumbers(type, billNo) : numbers;
                obj.set(billNo, numbers.next());
            }
            valid.add(obj);
        }
        if (!required.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(required);
            result.getAllErrorOrValidateInfo().addAll(required.getAllErrorInfo());
        }
        EntityStore.get().save(valid.toArray(new DynamicObject[0]));
        valid.forEach(obj -> result.getSuccessPkIds().add(obj.getPkValue()));
    }

    /** The captions of the required fields of the data entity, and of its entry rows, that hold no value. */
    private static void emptyRequiredFields(DynamicObject obj, List<String> empty) {
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (Collection<DynamicObject>) obj.get(prop)) {
                    emptyRequiredFields(row, empty);
                }
                continue;
            }
            Object required = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getCustomProperty("FieldRequired") : null;
            if ((prop instanceof FieldProp && ((FieldProp) prop).isMustInput() || "2".equals(required) || "3".equals(required))
                    && isEmpty(obj.get(prop))) {
                empty.add(prop.getDisplayName().getLocaleValue());
            }
        }
    }

    /** No value: null, blank text, zero. */
    private static boolean isEmpty(Object value) {
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        return value == null || value.toString().trim().isEmpty()
                || value instanceof Number && new BigDecimal(value.toString()).signum() == 0;
    }

    /**
     * The code rule of bill numbers: the form's number, the day and a sequence of that day ("ORDER-20260101-0001");
     * the numbers that follow the highest one stored, in turn.
     */
    private static Iterator<String> codeRuleNumbers(MainEntityType type, String billNo) {
        String prefix = type.getName().toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(type.getName(), billNo, null)) {
            String number = row.getString(billNo);
            if (number != null && number.startsWith(prefix) && number.substring(prefix.length()).matches("\\d+")) {
                max = Math.max(max, Integer.parseInt(number.substring(prefix.length())));
            }
        }
        return IntStream.iterate(max + 1, i -> i + 1).mapToObj(i -> prefix + String.format("%04d", i)).iterator();
    }

    /** The next number of the form's bill-number field by the code rule; null when the form has none. */
    public static String nextBillNumber(MainEntityType type) {
        String billNo = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
        return billNo == null || billNo.isEmpty() ? null : codeRuleNumbers(type, billNo).next();
    }
}
