/*
 * Evaluates a field formula on a row of a form's data model. It strips ${model.x} wrappers to bare
 * names, gathers each variable's value from the active row or else the model, and runs the formula
 * with the no-code function library bound to the parameter. Entity values reach the formula as
 * their primary key and multilingual texts as their current-language value.
 */
package kd.bos.nocode.expression;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.utils.FuncUtil;

/**
 * Evaluates a field formula of a form (a default value, a calculated field) on a row of its data
 * model: ${model.f} and bare field names read the active row, else the model's data entity.
 */
public final class NoCodeCalcExprParser {
    private NoCodeCalcExprParser() {
    }

    public static Object getExpressionValue(ExpressionParameter parameter) {
        // Group 1 replaces the whole match, e.g. ${model.amount} * 2 becomes amount * 2, so both
        // spellings name one variable.
        String expression = WfConsts.varModelPattern.matcher(parameter.getExpression()).replaceAll("$1");
        Expr expr = FormulaEngine.parseFormula(expression);
        IDataModel model = parameter.getRowDataModel().getModel();
        DynamicObject row = parameter.getActiveRow();
        Map<String, Object> values = new HashMap<>();
        for (String var : FormulaEngine.extractVariables(expression)) {
            // A row property wins over a model property of the same name; a name known to neither
            // becomes null rather than failing.
            Object value = row != null && row.containsProperty(var) ? row.get(var) : model.getProperty(var) != null ? model.getValue(var) : null;
            values.put(var, value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue()
                    : value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        UDFunctionVisitor visitor = new UDFunctionVisitor();
        expr.accept(visitor);
        FunctionManage lib = FuncUtil.getNoCodeFuncLib();
        // Only the functions the formula calls are created, looked up in the no-code library.
        BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(visitor.getFuncNames(), lib, parameter);
        return FormulaEngine.execExcelFormula(expr, values, functions);
    }
}
