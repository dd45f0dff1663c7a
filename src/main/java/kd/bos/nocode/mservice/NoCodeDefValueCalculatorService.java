package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;

/**
 * The default values of no-code fields, which the form engine asks for when it makes a record
 * (a literal, a formula or a value taken from a record of another form).
 */
public interface NoCodeDefValueCalculatorService {
    /** The default value of the property on the row; defVal is the field's setting {valueType, value}. */
    Object getValue(IDataModel model, DynamicObject row, DynamicProperty property, int rowIndex, Object defVal);

    /** The values a query-form rule takes from the first matching record: target field to value. */
    Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource arg, IDataModel model);

    /** Filter rows on the fields of a form as formula text. */
    String getFilterInfo(List<Map<String, Object>> filterRows, String formId);

    /** Filter rows on workflow variables as formula text. */
    String getFilterInfo(List<Map<String, Object>> filterRows);
}
