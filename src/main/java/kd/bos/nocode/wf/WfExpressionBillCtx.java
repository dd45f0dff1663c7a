/*
 * Gives an expression evaluator what it needs to evaluate against one record: the entity number,
 * primary key, expression text and a map of variable values. The record is loaded once in the
 * constructor. getVarValue looks in the record first, then in the map. customParam carries the
 * context type code.
 */
package kd.bos.nocode.wf;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.express.NoCodeExpBillCtx;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表达式上下文
 */
public class WfExpressionBillCtx implements NoCodeExpBillCtx {


    String entityNumber;
    Object pkId;
    String expression;
    Map varValMap;
    DynamicObject rec;
    final Map<String, Object> customParam;


    /**
     * Loads data during construction; ctxType must not be null, since getCode is called on it.
     */
    public WfExpressionBillCtx(String entityNumber, Object pkId, String expression, Map varValMap, WfConsts.ExpressionCtxType ctxType) {
        this.entityNumber = entityNumber;
        this.pkId = pkId;
        this.expression = expression;
        this.varValMap = varValMap;
        this.customParam = new HashMap<>(16);
        // Keyed by the fully qualified name of ExpressionCtxType.
        this.customParam.put(WfConsts.ExpressionCtxType.class.getName(), ctxType.getCode());
        loadData();
    }

    private void loadData() {
        String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(entityNumber);
        String[] arg = selectProperties.split(",");
        Set<String> selectSet = new HashSet<>(arg.length);
        Collections.addAll(selectSet, arg);
        // Loads by pkId and entityNumber; the result in rec is the first place getVarValue looks.
        rec = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public Object getPkId() {
        return pkId;
    }

    @Override
    public String getExpression() {
        return expression;
    }

    /**
     * If a key exists in both the record and the map, the record value wins; if it is in neither,
     * the key string itself is returned.
     */
    @Override
    public Object getVarValue(String key) {
        if (rec != null && rec.containsProperty(key)) {
            return rec.get(key);
        }
        if (varValMap != null && !varValMap.isEmpty() && varValMap.containsKey(key)) {
            return varValMap.get(key);
        }
        return key;
    }

    @Override
    public Map<String, Object> getCustomParam() {
        return this.customParam;
    }
}
