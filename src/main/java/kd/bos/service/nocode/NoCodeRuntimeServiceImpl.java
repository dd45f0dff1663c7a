package kd.bos.service.nocode;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.function.FunctionManage;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.constant.WfConsts.ExpressionCtxType;
import kd.bos.nocode.express.NoCodeExpCtx;

/**
 * The base of the expression service: how variable values enter the formula engine, and the steps
 * a concrete service supplies (its function library, how it prepares an expression and how it
 * fills a message text).
 */
public abstract class NoCodeRuntimeServiceImpl implements NoCodeRuntimeService {

    protected abstract FunctionManage getFuncLib();

    /**
     * The expression made ready for the engine: item1 true when item2 is already the answer, else
     * item2 is the text to evaluate (null or blank: nothing to evaluate).
     */
    protected abstract Tuple<Boolean, String> prepareExpressionEx(NoCodeExpCtx ctx, ExpressionCtxType ctxType);

    protected abstract String replaceModelField2NotifyExp(NoCodeExpCtx ctx);

    /**
     * A variable's value as the engine takes it: numbers as BigDecimal, multi-language texts in the
     * current language, a referenced record as its key; dates, texts, booleans and null as they are.
     */
    protected Object formatVarValue(Object value, NoCodeExpCtx ctx) {
        if (value instanceof BigDecimal || value instanceof Date || value instanceof Boolean || value == null) {
            return value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }
}
