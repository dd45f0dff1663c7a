/*
 * Evaluates no-code formula expressions against a bill record and builds notification text from
 * message templates. The formula path is ctx → getCtxType → prepareExpressionEx/replaceModelField,
 * which swaps ${model.x} placeholders for field values or turns a JSON condition list into a
 * formula. The resulting text is then parsed by FormulaEngine, bound to variables and user
 * functions, and executed. The notification path (replaceModelField2NotifyExp) only substitutes
 * text: placeholders, {model.x} tokens and disp(...) calls. Both paths share one per-context cache
 * of the record's field map, stored in ctx.getCustomParam() under the entity number.
 */
package kd.bos.nocode.mservice;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.ExprFuncCreator;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.constant.WfConsts.AuditResultEnum;
import kd.bos.nocode.constant.WfConsts.ExpressionCtxType;
import kd.bos.nocode.constant.WfConsts.QueryResultEnum;
import kd.bos.nocode.express.NoCodeExpBillCtx;
import kd.bos.nocode.express.NoCodeExpCtx;
import kd.bos.nocode.expression.NoCodeExpressionContextAdapterEx;
import kd.bos.nocode.ext.constant.ValueMapItemVO;
import kd.bos.nocode.ext.metadata.entity.filter.FilterBuilderUtils;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;
import kd.bos.nocode.ext.util.WfProcessUtils;
import kd.bos.nocode.func.AggregateFuncEnum;
import kd.bos.nocode.func.ContainsAllFunc;
import kd.bos.nocode.func.NotAllContainsFunc;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.util.CollectionUtil;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.filter.impl.RestApiFilterBuilder;
import kd.bos.nocode.restapi.filter.impl.WfJudgeFilterBuilder;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.util.FilterUtil;
import kd.bos.nocode.utils.FuncUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.WfExpressionBillCtx;
import kd.bos.orm.query.QFilter;
import kd.bos.service.nocode.NoCodeRuntimeServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the platform runtime service, overriding expression checking, evaluation and notify-text
 * building with the no-code function library and model-field substitution.
 */
public class NoCodeRuntimeServiceImplEx extends NoCodeRuntimeServiceImpl {
    protected static final Log logger = LogFactory.getLog(NoCodeRuntimeServiceImplEx.class);
    /**
     * Trace span type, name and tag keys shared by the three evaluation methods, so their spans
     * are grouped under one name.
     */
    private static final String SPAN_TYPE_FORMULA = "nocode_formula";
    private static final String SPAN_NAME_GETEXPRESSIONVALUE = "NoCodeRuntimeServiceImpl.getExpressionValue";
    private static final String SPAN_PARAM_EXPRESSION = "expression";
    private static final String SPAN_PARAM_CTX = "ctx";
    private static final String SPAN_PARAM_RESULT = "result";

    /**
     * Format filled with an alternation of aggregate codes and the disp code; group 1 is the
     * aggregate code and group 2 is the text inside the nested disp call.
     */
    private static final String INFO_PATTERN_IN_NEST = "(%s)\\(\\s*%s\\((.+?)\\)\\s*\\)";
    /**
     * Matches from "disp(" up to the first closing parenthesis after it, lazily, so each disp call
     * in a message is found separately.
     */
    private static final String INFO_PATTERN_DISP = "(disp\\(.+?\\))";

    @Override
    public String checkExpression(NoCodeExpCtx ctx) {
        // Evaluation is the check: a FormulaException from parsing or executing is mapped to a
        // message, and null means the expression is accepted. Exceptions of other types are not
        // caught here.
        try {
            getExpressionValue(ctx);
        } catch (FormulaException e) {
            logger.warn(e);
            String message = e.getMessage();
            // Parse failures (message text or a ParseException cause) collapse to one generic
            // "formula error" text instead of the engine's message.
            if (message.contains("parse error") || e.getCause() instanceof ParseException) {
                return "公式错误";
            }
            // Date-string and "+" operand-type errors come from the values bound during the check,
            // not from the formula itself, so they are treated as valid.
            if (message.contains("Illegal date string")) {
                return null;
            }
            if (message.contains("“+”操作符适用于数字或字符串对象")) {
                return null;
            }
            return message;
        }
        return null;
    }

    /**
     * Returns the raw expression unchanged; no test values are substituted.
     */
    protected String mockExpression(NoCodeExpCtx ctx) {
        return ctx.getExpression();
    }

    @Override
    protected FunctionManage getFuncLib() {
        return FuncUtil.getNoCodeFuncLib();
    }

    @Override
    protected Tuple<Boolean, String> prepareExpressionEx(NoCodeExpCtx ctx, ExpressionCtxType ctxType) {
        return replaceModelField(ctx, ctxType);
    }

    /**
     * Lenient evaluation: any exception during parsing or execution returns the prepared
     * expression text instead of a value. Exceptions from the preparation step itself still
     * propagate.
     */
    @Override
    public Object tryGetExpressionValue(NoCodeExpCtx ctx) {
        WfConsts.ExpressionCtxType ctxType = getCtxType(ctx, WfConsts.ExpressionCtxType.DEFAULT);
        Tuple<Boolean, String> tuple = this.prepareExpressionEx(ctx, ctxType);
        if (tuple.item1) {
            return tuple.item2;
        }
        String expression = tuple.item2;
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        try {
            logger.info("expression: {}", expression);
            // windows换行符是\r\n
            expression = StringUtil.removeNewLine(expression);
            Expr expr = FormulaEngine.parseFormula(expression);
            String[] vars = FormulaEngine.extractVariables(expression);
            // Sorting fixes the order in which variable values are fetched from the context,
            // whatever order the engine listed them in.
            Arrays.sort(vars);
            Map<String, Object> engineCtx = new HashMap<>(vars.length);
            for (int i = 0; i < vars.length; i++) {
                String var = vars[i];
                Object varValue = ctx.getVarValue(var);
                // Each raw variable value goes through formatVarValue before binding, so the
                // engine sees the formatted form rather than the stored one.
                varValue = formatVarValue(varValue, ctx);
                engineCtx.put(var, varValue);
            }

            // The visitor collects every function name used in the parsed tree, and only those are
            // instantiated from the library, bound to this context and its type.
            UDFunctionVisitor funVisitor = new UDFunctionVisitor();
            expr.accept(funVisitor);
            Set<String> funcs = new HashSet<>();
            funcs.addAll(funVisitor.getFuncNames());
            NoCodeExpressionContextAdapterEx expContext = new NoCodeExpressionContextAdapterEx(ctx, ctxType);
            BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, this.getFuncLib(), expContext);
            Object result = FormulaEngine.execExcelFormula(expr, engineCtx, functions);
            // The span is opened only for real-time tracing and records the expression, context
            // and result after the value has been computed.
            if (EntityTracer.isRealtime()) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                    span.addTag(SPAN_PARAM_EXPRESSION, expression);
                    span.addLocaleTag(SPAN_PARAM_CTX, ctx);
                    span.addLocaleTag(SPAN_PARAM_RESULT, result);

                }
            }
            return result;
        } catch (Exception e) {
            logger.warn(e);
            logger.info("expression:" + expression);
            return expression;
        }
    }

    @Override
    public Object getExpressionValue(NoCodeExpCtx ctx) throws KDException {
        // Uses the context type from the custom params, defaulting to DEFAULT, and rethrows
        // failures, unlike tryGetExpressionValue.
        return innerGetExpressionValue(ctx, getCtxType(ctx, WfConsts.ExpressionCtxType.DEFAULT));
    }

    /**
     * Strict evaluation. Preparation, parsing and function creation run outside the try, so their
     * exceptions (such as a FormulaException on a parse error) reach the caller untouched. Only
     * execution errors are traced and rethrown.
     */
    private Object innerGetExpressionValue(NoCodeExpCtx ctx, WfConsts.ExpressionCtxType ctxType) throws KDException {
        Tuple<Boolean, String> tuple = this.prepareExpressionEx(ctx, ctxType);
        if (tuple.item1) {
            return tuple.item2;
        }
        String expression = tuple.item2;
        if (StringUtils.isBlank(expression)) {
            return null;
        }

        logger.info("expression: {}", expression);

        // windows换行符是\r\n
        expression = StringUtil.removeNewLine(expression);

        Expr expr = FormulaEngine.parseFormula(expression);
        String[] vars = FormulaEngine.extractVariables(expression);
        Arrays.sort(vars);
        Map<String, Object> engineCtx = new HashMap<>(vars.length);
        for (int i = 0; i < vars.length; i++) {
            String var = vars[i];
            Object varValue = ctx.getVarValue(var);
            varValue = formatVarValue(varValue, ctx);
            engineCtx.put(var, varValue);
        }
        UDFunctionVisitor funVisitor = new UDFunctionVisitor();
        expr.accept(funVisitor);
        Set<String> funcs = new HashSet<>();
        funcs.addAll(funVisitor.getFuncNames());
        NoCodeExpressionContextAdapterEx expContext = new NoCodeExpressionContextAdapterEx(ctx, ctxType);

        // ContainsAllFunc and NotAllContainsFunc are added to the library under their own names
        // before functions are created. This makes them resolvable on this path, which
        // tryGetExpressionValue and the no-replace variant do not do explicitly.
        FunctionManage funcLib = getFuncLib();
        BOSUDFunction containsAllFunc = new ContainsAllFunc(expContext);
        BOSUDFunction notAllContainsFunc = new NotAllContainsFunc(expContext);
        funcLib.addFunc(containsAllFunc.getName(), containsAllFunc);
        funcLib.addFunc(notAllContainsFunc.getName(), notAllContainsFunc);

        BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, funcLib, expContext);

        try {
            Object result = FormulaEngine.execExcelFormula(expr, engineCtx, functions);
            if (EntityTracer.isRealtime()) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                    span.addTag(SPAN_PARAM_EXPRESSION, expression);
                    span.addLocaleTag(SPAN_PARAM_CTX, ctx);
                    span.addLocaleTag(SPAN_PARAM_RESULT, result);
                }
            }
            return result;
        } catch (RuntimeException e) {
            logger.warn(e);
            logger.info("expression:" + expression);
            // On failure a span is always written, even when tracing is not real-time, recording
            // the expression and context plus the exception, before the same exception is
            // rethrown.
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                span.addLocaleTag(SPAN_PARAM_EXPRESSION, expression);
                span.addLocaleTag(SPAN_PARAM_CTX, ctx);
                span.throwException(e);
            }
            throw e;
        }
    }

    /**
     * Evaluates an expression that has already been prepared, skipping replaceModelField. Blank
     * input gives null, and any exception gives back the expression text, which is logged only at
     * debug level.
     */
    private Object innerGetExpressionValueWithoutReplace(NoCodeExpCtx ctx, String expression, ExpressionCtxType ctxType) {
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        try {
            logger.info("expression: {}", expression);

            // windows换行符是\r\n
            expression = StringUtil.removeNewLine(expression);

            Expr expr = FormulaEngine.parseFormula(expression);
            String[] vars = FormulaEngine.extractVariables(expression);
            Arrays.sort(vars);
            Map<String, Object> engineCtx = new HashMap<>(vars.length);
            for (int i = 0; i < vars.length; i++) {
                String var = vars[i];
                Object varValue = ctx.getVarValue(var);
                varValue = formatVarValue(varValue, ctx);
                engineCtx.put(var, varValue);
            }

            UDFunctionVisitor funVisitor = new UDFunctionVisitor();
            expr.accept(funVisitor);
            Set<String> funcs = new HashSet<>();
            funcs.addAll(funVisitor.getFuncNames());
            NoCodeExpressionContextAdapterEx expContext = new NoCodeExpressionContextAdapterEx(ctx, ctxType);
            BOSUDFunction[] functions = ExprFuncCreator.createUDFunctions(funcs, this.getFuncLib(), expContext);
            Object result = FormulaEngine.execExcelFormula(expr, engineCtx, functions);
            if (EntityTracer.isRealtime()) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_FORMULA, SPAN_NAME_GETEXPRESSIONVALUE)) {
                    span.addTag(SPAN_PARAM_EXPRESSION, expression);
                    span.addLocaleTag(SPAN_PARAM_CTX, ctx);
                    span.addLocaleTag(SPAN_PARAM_RESULT, result);

                }
            }
            return result;
        } catch (Exception e) {
            logger.warn(e);
            logger.debug("expression:" + expression);
            return expression;
        }
    }

    /**
     * Returns the record's fields keyed by field id, loaded once per context and cached in the
     * custom params under the entity number. A null or empty cached map counts as a miss and
     * triggers a reload by primary key. The flag only affects the load that fills the cache; a
     * later call with another flag gets the map built earlier.
     */
    private Map<String, Object> getDynamicObjectMap(NoCodeExpBillCtx ctx, boolean useFormatStringValue) {
        String entityNumber = ctx.getEntityNumber();
        Object businessKey = ctx.getPkId();
        Map<String, Object> map = (Map<String, Object>) ctx.getCustomParam().get(entityNumber);
        if (map == null || map.isEmpty()) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
            // The selected property list is comma-separated and includes the primary key; it
            // limits which fields toMap puts in the map, with "$" passed as the prefix argument.
            String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(entityNumber);
            String[] splitFields = selectProperties.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);
            map = PropertyHandleUtil.toMap(businessKey, entityNumber, "$", dynamicObject, selectSet, useFormatStringValue);
            ctx.getCustomParam().put(entityNumber, map);
        }
        return map;
    }

    /**
     * Same cache-or-load pattern, but the map comes from formatCustomJsonMap. It shares the
     * entity-number cache key with getDynamicObjectMap, so whichever runs first on a context fills
     * the entry both read.
     */
    private Map<String, Object> getCustomJsonDynamicObjectMap(NoCodeExpBillCtx ctx) {
        String entityNumber = ctx.getEntityNumber();
        Object businessKey = ctx.getPkId();
        Map<String, Object> map = (Map<String, Object>) ctx.getCustomParam().get(entityNumber);
        if (map == null || map.isEmpty()) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
            // A null property list becomes "", which splits into one empty field name, so the
            // select set is never null.
            String selectProperties = Optional.ofNullable(NcEntityTypeUtil.getSelectPropertiesIncludePkId(entityNumber))
                    .orElse("");
            String[] splitFields = selectProperties.split(",");
            Set<String> selectSet = new HashSet<>(splitFields.length);
            Collections.addAll(selectSet, splitFields);
            map = PropertyHandleUtil.formatCustomJsonMap(businessKey, entityNumber, "$", dynamicObject, selectSet);
            ctx.getCustomParam().put(entityNumber, map);
        }
        return map;
    }

    @Override
    public String getNotifyExpression(NoCodeExpCtx ctx) {
        return replaceModelField2NotifyExp(ctx);
    }

    @Override
    public boolean getConditionExpressionValue(NoCodeExpCtx ctx) throws KDException {
        // Evaluates with the CONDITION type regardless of the context's own type param. A
        // non-Boolean result, including null, counts as false.
        Object expressionValue = innerGetExpressionValue(ctx, WfConsts.ExpressionCtxType.CONDITION);
        if (expressionValue instanceof Boolean) {
            return (Boolean) expressionValue;
        }
        return false;
    }

    /**
     * Returns (done, text). done is true for a blank expression, a notify result code, or when the
     * whole expression reduces to a single substituted value. Otherwise text is a formula still to
     * be evaluated.
     */
    protected Tuple<Boolean, String> replaceModelField(NoCodeExpCtx ctx, WfConsts.ExpressionCtxType ctxType) {
        boolean isCondition = ctxType == ExpressionCtxType.CONDITION;
        boolean isNotify = ctxType == ExpressionCtxType.NOTIFY;

        String expression = ctx.getExpression();
        if (StringUtils.isBlank(expression)) {
            return new Tuple<>(true, null);
        }
        // Runtime conversion runs first, then disp calls nested in aggregates are flattened. If
        // that leaves nothing, the result is (true, null).
        expression = NcEntityTypeUtil.getRuntimeExpression(expression);
        expression = sureRemoveDispFunc(expression);
        if (StringUtils.isBlank(expression)) {
            return new Tuple<>(true, null);
        }
        // 通知信息特殊处理
        if (isNotify) {
            // Notify expressions that are exactly a query-result or audit-result code, ignoring
            // case, return that enum's display name directly.
            if (QueryResultEnum.NonData.getCode().equalsIgnoreCase(expression)) {
                return new Tuple<>(true, QueryResultEnum.NonData.getName());
            }
            if (QueryResultEnum.HasData.getCode().equalsIgnoreCase(expression)) {
                return new Tuple<>(true, QueryResultEnum.HasData.getName());
            }
            if (AuditResultEnum.Consent.getCode().equalsIgnoreCase(expression)) {
                return new Tuple<>(true, AuditResultEnum.Consent.getName());
            }
            if (AuditResultEnum.Terminate.getCode().equalsIgnoreCase(expression)) {
                return new Tuple<>(true, AuditResultEnum.Terminate.getName());
            }
        }
        // 循环或条件分支，条件判断规则处理
        if (expression.startsWith("[") && isCondition) {
            expression = expression.replace("%%(", "{");
            expression = handleConditionExpression(ctx, expression);
            return new Tuple<>(false, StringUtils.isBlank(expression) ? null : expression);
        }
        // Without a bill context there is no record to read, so the expression is returned for
        // evaluation as is.
        if (!(ctx instanceof NoCodeExpBillCtx)) {
            return new Tuple<>(false, expression);
        }
        Map<String, Object> dynamicObjectMap = getDynamicObjectMap((NoCodeExpBillCtx) ctx,
                ctxType == WfConsts.ExpressionCtxType.NOTIFY);
        Pattern pattern = WfConsts.varModelPattern;
        Matcher m = pattern.matcher(expression);
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(((NoCodeExpBillCtx) ctx).getEntityNumber());
        // The matcher scans the string as it was when created, so the replacements below don't
        // shift the scan. Each String.replace swaps every occurrence of a placeholder at once. For
        // example, "${model.amount}" yields the field id "amount".
        while (m.find()) {
            String modelVar = m.group();
            String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
            if (dynamicObjectMap.containsKey(fieldId)) {
                Object fieldValue = dynamicObjectMap.get(fieldId);
                // 当字段值为空时，判断字段值是否==null、<>null 的处理
                if (fieldValue == null || StringUtil.isEmptyString(fieldValue)
                        || CollectionUtil.isEmpty(fieldValue)) {
                    if (isCondition && isCheckNullExp(expression)) {
                        expression = expression.replace("'" + modelVar + "'", "null");
                        expression = expression.replace(modelVar, "null");
                        continue;
                    }
                }
                String sFieldValue = fieldValue == null ? "" : fieldValue.toString();
                int idSuffixIndex = WfUtils.getIdSuffixIndex(fieldId);
                // Ids carrying an id suffix are cut at the suffix index to find the declaring
                // property; -1 means no suffix, and the whole id is used.
                String propertyKey = idSuffixIndex == -1 ? fieldId : fieldId.substring(0, idSuffixIndex);
                IDataEntityProperty property = dt.findProperty(propertyKey);
                // Text, date and reference values are quoted unless already quoted in the
                // expression. Date values may also be wrapped in DATE(...) by sureQuotation.
                if (property != null && (property instanceof TextProp || property instanceof DateTimeProp
                        || property instanceof INoCodeRefBillProp)) {
                    sFieldValue = sureQuotation(sFieldValue, expression, modelVar, property instanceof DateTimeProp);
                } else if (property instanceof ComboProp) {
                    // 组合字段作为条件、消息通知的变量值时，需要将变量保存的划线名称字段，改为组合值的名称
                    String v = "";
                    // A multi-select combo value is a list of items joined by name. For example,
                    // items named A and B give "A,B"; any other value uses its string form.
                    if (fieldValue instanceof List) {
                        List<ValueMapItemVO> combValue = (List<ValueMapItemVO>) fieldValue;
                        for (ValueMapItemVO valueMapItem : combValue) {
                            if (StringUtils.isNotBlank(v)) {
                                v += ",";
                            }
                            v += valueMapItem.getName();
                        }
                    } else {
                        v = sFieldValue;
                    }
                    sFieldValue = sureQuotation(v, expression, modelVar, false);
                } else if (property instanceof DecimalProp && StringUtils.isBlank(sFieldValue) && !isNotify) {
                    // 金额型默认null问题
                    sFieldValue = "null";
                } else if (property instanceof LongProp && StringUtils.isBlank(sFieldValue) && !isNotify) {
                    // 整形型默认null问题
                    sFieldValue = "null";
                } else if (property instanceof INoCodeRefBillProp && StringUtils.isBlank(sFieldValue) && !isNotify) {
                    // 基础资料默认null问题
                    sFieldValue = "null";
                }
                expression = expression.replace(modelVar, sFieldValue);
                // If the substituted value is the whole expression, it is returned as final. For
                // example, "${model.qty}" with a long value 12 becomes "12" and is returned
                // without evaluation.
                if (sFieldValue != null && sFieldValue.equalsIgnoreCase(expression)) {
                    return new Tuple<>(true, expression);
                }
            }
        }
        return new Tuple<>(false, expression);
    }

    /**
     * Turns the JSON array of filter conditions into a judge formula: variables are substituted
     * into the JSON text, the JSON is parsed into filter items, and the items are rendered by
     * WfJudgeFilterBuilder.
     */
    private String handleConditionExpression(NoCodeExpCtx ctx, @NotNull String expression) {
        expression = replaceConditionVariable(ctx, expression);
        // Raw newlines that substitution may bring in are escaped as \n so that the JSON string
        // values still parse.
        expression = expression.replace("\n", "\\n");
        List<Map<String, Object>> mapList = SerializationUtils.fromJsonStringToList(expression, Map.class);
        List<FilterItem> filterItems = FilterBuilderUtils.convert(mapList);
        expression = WfJudgeFilterBuilder.getInstance().buildFilter(filterItems);
        return expression;
    }

    /**
     * Substitution happens inside JSON text, so values are inserted raw, without quotes or null
     * handling; combo lists are joined by name as in replaceModelField. Non-bill contexts get the
     * text back unchanged.
     */
    private String replaceConditionVariable(NoCodeExpCtx ctx, @NotNull String expression) {
        if (ctx instanceof NoCodeExpBillCtx) {
            NoCodeExpBillCtx billCtx = (NoCodeExpBillCtx) ctx;
            Map<String, Object> dynamicObjectMap = getDynamicObjectMap(billCtx, true);
            Pattern pattern = WfConsts.varModelPattern;
            Matcher m = pattern.matcher(expression);
            BillEntityType dt = NcEntityTypeUtil.getMainEntityType(billCtx.getEntityNumber());
            // A missing main entity type stops placeholder substitution before any match, but disp
            // calls are still resolved below.
            while (dt != null && m.find()) {
                String modelVar = m.group();
                String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
                if (dynamicObjectMap.containsKey(fieldId)) {
                    Object fieldValue = dynamicObjectMap.get(fieldId);
                    String sFieldValue = fieldValue == null ? "" : fieldValue.toString();

                    int idSuffixIndex = WfUtils.getIdSuffixIndex(fieldId);
                    String propertyKey = idSuffixIndex == -1 ? fieldId : fieldId.substring(0, idSuffixIndex);
                    IDataEntityProperty property = dt.findProperty(propertyKey);
                    if (property instanceof ComboProp) {
                        // 组合字段作为条件、消息通知的变量值时，需要将变量保存的划线名称字段，改为组合值的名称
                        String v = "";
                        if (fieldValue instanceof List) {
                            List<ValueMapItemVO> combValue = (List<ValueMapItemVO>) fieldValue;
                            for (ValueMapItemVO valueMapItem : combValue) {
                                if (StringUtils.isNotBlank(v)) {
                                    v += ",";
                                }
                                v += valueMapItem.getName();
                            }
                        } else {
                            v = sFieldValue;
                        }
                        sFieldValue = v;
                    }
                    expression = expression.replace(modelVar, sFieldValue);
                }
            }

            // Each disp call is evaluated on its own notify-type context for the same record,
            // flagged with "condition". The trimmed result (or "" for null) replaces the call
            // text. Evaluation uses the lenient path, so a failing disp leaves its own text in
            // place.
            Matcher matcherDisp = WfConsts.VAR_DISP_PATTERN.matcher(expression);
            while (matcherDisp.find()) {
                String dispVar = matcherDisp.group();
                WfExpressionBillCtx wfExpressionBillCtx = new WfExpressionBillCtx(billCtx.getEntityNumber(),
                        billCtx.getPkId(), dispVar, null, WfConsts.ExpressionCtxType.NOTIFY);
                wfExpressionBillCtx.getCustomParam().put("condition", true);
                Object dispValue = tryGetExpressionValue(wfExpressionBillCtx);
                String sValue = dispValue != null ? dispValue.toString().trim() : "";
                expression = expression.replace(dispVar, sValue);
            }
        }
        return expression;
    }

    /**
     * Adds single quotes to an unquoted value, or leaves it as is when the value already starts
     * with a quote or the placeholder is already preceded by one. For a date used with a date
     * function, an empty value "''" becomes "'1970-01-01'", and the result is wrapped as
     * DATE('1970-01-01').
     */
    private String sureQuotation(String value, String expression, String modelVar, boolean isDatetime) {
        if (!(value.startsWith("\"") || value.startsWith("'"))) {
            if (hasQuotation(expression, modelVar)) {
                return value;
            }
            String result = "'" + value + "'";
            if (isDatetime && StringUtils.isNotBlank(result)
                    && FuncUtil.HAS_DATE_FUNC_PATTERN.matcher(expression).matches()) {
                // 日期值按DATE(...)传入，空值以'1970-01-01'代替
                if ("''".equalsIgnoreCase(result)) {
                    result = "'1970-01-01'";
                }
                result = String.format("DATE(%s)", result);
            }
            return result;
        }
        return value;
    }

    /**
     * Looks only at the first occurrence of the placeholder. For "'${model.a}'" the index is 1 and
     * the preceding char is a quote, so the result is true. An index of 0 (or -1) has no preceding
     * char and gives false.
     */
    private boolean hasQuotation(String expression, String modelVar) {
        int idx = expression.indexOf(modelVar);
        if (idx <= 0) {
            return false;
        }
        String preChar = expression.substring(idx - 1, idx);
        return "'".equalsIgnoreCase(preChar) || "\"".equalsIgnoreCase(preChar);
    }

    private boolean isCheckNullExp(String expression) {
        if (StringUtils.isBlank(expression)) {
            return false;
        }
        // Plain substring test; "x <> null" and "x = null" both match, but spacing such as "=null"
        // does not.
        return expression.indexOf("<> null") != -1 || expression.indexOf("= null") != -1;
    }

    @Override
    protected String replaceModelField2NotifyExp(NoCodeExpCtx ctx) {
        boolean fromCustomJson = ctx.getCustomParam().containsKey("parseCustomJsonVariable");
        if (fromCustomJson) {
            return parseCustomJsonVariable(ctx);
        }
        ExpressionCtxType ctxType = this.getCtxType(ctx, WfConsts.ExpressionCtxType.NOTIFY);
        String expression = ctx.getExpression();
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        expression = NcEntityTypeUtil.getRuntimeExpression(expression);
        expression = sureRemoveDispFunc(expression);

        // A template that is exactly a result code, ignoring case, returns that code's display
        // name.
        if (QueryResultEnum.NonData.getCode().equalsIgnoreCase(expression)) {
            return QueryResultEnum.NonData.getName();
        }
        if (QueryResultEnum.HasData.getCode().equalsIgnoreCase(expression)) {
            return QueryResultEnum.HasData.getName();
        }
        if (AuditResultEnum.Consent.getCode().equalsIgnoreCase(expression)) {
            return AuditResultEnum.Consent.getName();
        }
        if (AuditResultEnum.Terminate.getCode().equalsIgnoreCase(expression)) {
            return AuditResultEnum.Terminate.getName();
        }
        if (ctx instanceof NoCodeExpBillCtx) {
            Map<String, Object> dynamicObjectMap = getDynamicObjectMap((NoCodeExpBillCtx) ctx,
                    ctxType == WfConsts.ExpressionCtxType.NOTIFY);
            // Order matters here. Percent-encoded runs are decoded first. ${model.x} placeholders
            // are replaced before bare {model.x} tokens, because "{model.x}" is inside
            // "${model.x}" and replacing it first would leave a stray "$". Disp calls are resolved
            // last.
            expression = decodeComboProp(expression);
            expression = replaceWfModelVariable(expression, dynamicObjectMap);
            expression = replaceWfModelMsgVariable(expression, dynamicObjectMap);
            expression = replaceDispFuncVariable(ctx, expression);
        }
        expression = WfProcessUtils.replaceWfSpecialCombo(expression);
        return expression;
    }

    private String parseCustomJsonVariable(NoCodeExpCtx ctx) {
        String expression = ctx.getExpression();
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        if (expression.contains("@@")) {
            expression = expression.substring(0, expression.indexOf("@@"));
        }
        expression = sureRemoveDispFunc(expression);
        if (ctx instanceof NoCodeExpBillCtx) {
            Map<String, Object> dynamicObjectMap = getCustomJsonDynamicObjectMap((NoCodeExpBillCtx) ctx);
            expression = replaceWfModelVariable(expression, dynamicObjectMap);
            expression = replaceWfModelMsgVariable(expression, dynamicObjectMap);
            expression = replaceDispFuncVariable(ctx, expression);
        }
        expression = WfProcessUtils.replaceWfSpecialCombo(expression);
        return expression;
    }

    @NotNull
    private String replaceDispFuncVariable(NoCodeExpCtx ctx, String expression) {
        Pattern patternDisp = Pattern.compile(INFO_PATTERN_DISP);
        Matcher mDisp = patternDisp.matcher(expression);
        while (mDisp.find()) {
            String dispExp = mDisp.group();
            // "$10" is read as group 1 followed by a literal 0, because the pattern has only two
            // groups.
            String repDispExp = dispExp.replaceAll("(disp\\(.+?,')('\\))", "$10$2");
            Object dispValue = innerGetExpressionValueWithoutReplace(ctx, repDispExp,
                    WfConsts.ExpressionCtxType.NOTIFY);
            String dispStr = (dispValue == null ? "" : dispValue.toString());
            expression = expression.replace(dispExp, dispStr);
        }
        return expression;
    }

    @NotNull
    private static String replaceWfModelMsgVariable(String expression, Map<String, Object> dynamicObjectMap) {
        Pattern patternMsg = Pattern.compile("(\\{model\\..+?\\})");
        Matcher mMsg = patternMsg.matcher(expression);
        while (mMsg.find()) {
            String modelVar = mMsg.group();
            String fieldId = modelVar.replaceAll("\\{model\\.(.+?)\\}", "$1");
            if (dynamicObjectMap.containsKey(fieldId)) {
                Object fieldValue = dynamicObjectMap.get(fieldId);
                String sFieldValue = fieldValue == null ? "" : fieldValue.toString();
                expression = expression.replace(modelVar, sFieldValue);
            }
        }
        return expression;
    }

    @NotNull
    private static String replaceWfModelVariable(String expression, Map<String, Object> dynamicObjectMap) {
        Pattern pattern = WfConsts.varModelPattern;
        Matcher m = pattern.matcher(expression);
        while (m.find()) {
            String modelVar = m.group();
            String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
            if (dynamicObjectMap.containsKey(fieldId)) {
                Object fieldValue = dynamicObjectMap.get(fieldId);
                String sFieldValue = fieldValue == null ? "" : fieldValue.toString();
                expression = expression.replace(modelVar, sFieldValue);
            }
        }
        return expression;
    }

    /**
     * Each run of %XX escapes is decoded as one unit, so multi-byte sequences decode together. For
     * example, "a%20b" becomes "a b". quoteReplacement keeps any "$" or "\" in the decoded text
     * literal.
     */
    private static String decodeComboProp(String expression) {
        // 用来匹配一个或多个以百分号开始，后面跟着两个十六进制字符的字符串
        String pattern = "(%[0-9a-fA-F]{2})+";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(expression);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String encodedSubstring = matcher.group();
            String decodedSubstring = URLCodecUtils.decode(encodedSubstring);
            matcher.appendReplacement(output, Matcher.quoteReplacement(decodedSubstring));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    @Nullable
    public QFilter getQFilter(@NotNull String entityNumber, @Nullable String filterJson) {
        if (StringUtils.isBlank(filterJson)) {
            return null;
        }
        List<FilterItem> filterItems = SerializationUtils.fromJsonStringToList(filterJson, FilterItem.class);
        String restApiFilterStr = RestApiFilterBuilder.getInstance().buildFilter(filterItems, entityNumber);
        QFilter[] filters = FilterUtil.getQFilters(entityNumber, restApiFilterStr, true);
        return Arrays.stream(filters).reduce((e1, e2) -> e1.and(e2)).orElse(null);
    }

    // get 'expression' context type
    private ExpressionCtxType getCtxType(NoCodeExpCtx ctx, WfConsts.ExpressionCtxType defaultValue) {
        // The type is read from the custom params, keyed by the enum's class name and stored as a
        // code string. Without that key, or with null params, the default is used.
        ExpressionCtxType ctxType = defaultValue;
        if (ctx.getCustomParam() != null
                && ctx.getCustomParam().containsKey(ExpressionCtxType.class.getName())) {
            ctxType = ExpressionCtxType.getByCode(
                    (String) ctx.getCustomParam().get(ExpressionCtxType.class.getName()));
        }
        return ctxType;
    }

    public Set<String> getTemplateAppIds() {
        // Delegates to the entity-type utility for the set of template app ids.
        return NcEntityTypeUtil.queryTemplateAppIds();
    }

    /**
     * Flattens an aggregate whose only argument is a disp call, for any aggregate code other than
     * disp, then sets an empty quoted last disp argument to '0'. For an aggregate code F, "F(
     * disp(x) )" becomes "F(x)".
     */
    private String sureRemoveDispFunc(String expression) {
        if (StringUtils.isBlank(expression)) {
            return expression;
        }
        List<String> funcWithoutDisp = Arrays.stream(AggregateFuncEnum.values())
                .filter(v -> !AggregateFuncEnum.disp.getCode().equalsIgnoreCase(v.getCode()))
                .map(AggregateFuncEnum::getCode)
                .collect(Collectors.toList());
        String agrFunc = String.join("|", funcWithoutDisp);
        String result = expression.replaceAll(
                String.format(INFO_PATTERN_IN_NEST, agrFunc, AggregateFuncEnum.disp.getCode()), "$1($2)");
        result = result.replaceAll("(disp\\(.+?,')('\\))", "$10$2");
        return result;
    }
}
