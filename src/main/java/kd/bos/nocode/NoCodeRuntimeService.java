package kd.bos.nocode;

import kd.bos.exception.KDException;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.orm.query.QFilter;

/**
 * The expression service of no-code forms and workflows, looked up by the platform
 * (kd.bos.service.ServiceFactory.getService(NoCodeRuntimeService.class)).
 */
public interface NoCodeRuntimeService {
    /** The value of the expression; a formula that fails raises its error. */
    Object getExpressionValue(NoCodeExpCtx ctx) throws KDException;

    /** The value of the expression, or the expression's text when it cannot be evaluated. */
    Object tryGetExpressionValue(NoCodeExpCtx ctx);

    /** A branch condition: true only when the expression gives TRUE. */
    boolean getConditionExpressionValue(NoCodeExpCtx ctx) throws KDException;

    /** Null for a formula the designer may keep, else what is wrong with it. */
    String checkExpression(NoCodeExpCtx ctx);

    /** A message text with the record's values filled in. */
    String getNotifyExpression(NoCodeExpCtx ctx);

    /** The condition of filter-item JSON on an entity, or null when there is none. */
    QFilter getQFilter(String entityNumber, String filterJson);
}
