package kd.bos.nocode.expression;

import kd.bos.nocode.constant.WfConsts.ExpressionCtxType;
import kd.bos.nocode.express.NoCodeExpCtx;

/**
 * The context the formula functions of one evaluation see: the expression context and what the
 * evaluation is for.
 */
public class NoCodeExpressionContextAdapterEx {
    private final NoCodeExpCtx ctx;
    private final ExpressionCtxType ctxType;

    public NoCodeExpressionContextAdapterEx(NoCodeExpCtx ctx, ExpressionCtxType ctxType) {
        this.ctx = ctx;
        this.ctxType = ctxType;
    }

    public ExpressionCtxType getCtxType() {
        return ctxType;
    }
}
