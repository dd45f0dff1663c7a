package kd.bos.nocode.express;

import java.util.Map;

/**
 * What an expression is evaluated against: its text, the values of its variables and free
 * parameters of the caller (the context type under WfConsts.ExpressionCtxType's class name ...).
 */
public interface NoCodeExpCtx {
    String getExpression();

    Object getVarValue(String name);

    Map<String, Object> getCustomParam();
}
