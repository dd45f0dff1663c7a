/*
 * Runs the no-code expression services, looked up through ServiceFactory, against records of
 * freshly designed forms. form builds a uniquely named form through
 * NoCodeDesignerDataTest.designForm, save posts rows to the REST save route and returns their ids,
 * and ctx wraps a form, record id, expression and context type for NoCodeRuntimeService. The tests
 * cover formula values, condition rows, expression checks, notify templates and QFilter building.
 * They also cover NoCodeDefValueCalculatorService default values (literal, formula and a stored
 * rule copying from another form), filter rows rendered as formula text, and the splitting of date
 * ranges into list filter rows.
 */
package kd.bos.nocode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.EntityDataModel;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.nocode.constant.WfConsts.ExpressionCtxType;
import kd.bos.nocode.design.NoCodeDesignerDataTest;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.restapi.filter.impl.DateNotBetweenConverter;
import kd.bos.nocode.restapi.servlet.RestApiClient;
import kd.bos.nocode.wf.WfExpressionBillCtx;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The expression service, looked up as the platform does, on records saved through the save route.
 */
public class ExpressionsTest {
    /**
     * Looked up once when the class loads and shared by all tests.
     */
    private static final NoCodeRuntimeService RUNTIME = (NoCodeRuntimeService) ServiceFactory.getService(NoCodeRuntimeService.class);

    /** Saves records of the form through the REST API; their ids. */
    @SafeVarargs
    public static long[] save(String form, Map<String, Object>... rows) throws Exception {
        // The rows are sent as {"data":[...]}, and each object in response.data.result carries the
        // new record's id.
        List<?> items = RestApiClient.post(null, "/nocode/v2/nocode_sys/" + form, Map.of("data", List.of(rows)))
                .getJSONObject("response").getJSONObject("data").getJSONArray("result");
        // The ids come out in the order of the result array.
        return items.stream().mapToLong(i -> ((com.alibaba.fastjson.JSONObject) i).getLongValue("id")).toArray();
    }

    public static String form(String prefix, String... fields) {
        // The nanoTime remainder keeps at most nine digits, so prefix "exp" with nanoTime
        // 12345678901234 gives "exp678901234".
        return NoCodeDesignerDataTest.designForm(prefix + System.nanoTime() % 1000000000L, fields);
    }

    private static WfExpressionBillCtx ctx(String form, long id, String expression, ExpressionCtxType type) {
        // The fourth constructor argument is left null in every context built here.
        return new WfExpressionBillCtx(form, id, expression, null, type);
    }

    @Test
    void valuesConditionsChecksMessagesAndFiltersOfARecord() throws Exception {
        String form = form("exp");
        // The first record has amount 12.5 and level A; the second has amount 5 and no level.
        long[] ids = save(form, Map.of("title", "a", "amount", 12.5, "level", "A"), Map.of("title", "b", "amount", 5));
        long big = ids[0];
        // 12.5 times 2 gives 25; compareTo is used because the result's scale is not fixed.
        assertEquals(0, new BigDecimal(25).compareTo((BigDecimal) RUNTIME.getExpressionValue(
                ctx(form, big, "${model.amount} * 2", ExpressionCtxType.DEFAULT))));
        // The combo reference yields the label 高, not the stored A, and + joins the texts.
        assertEquals("a-高", RUNTIME.getExpressionValue(ctx(form, big, "${model.title} + '-' + ${model.level}", ExpressionCtxType.DEFAULT)));
        assertEquals("big", RUNTIME.getExpressionValue(ctx(form, big, "IF(${model.amount} > 10, 'big', 'small')", ExpressionCtxType.DEFAULT)));
        // A malformed formula does not throw here; the result is the expression text with the
        // model reference replaced, starting with 12.5 and ending with the untouched "* * 2".
        Object broken = RUNTIME.tryGetExpressionValue(ctx(form, big, "${model.amount} * * 2", ExpressionCtxType.DEFAULT));
        assertTrue(broken.toString().startsWith("12.5") && broken.toString().endsWith("* * 2"), broken.toString());

        // A condition row compares the referenced field with compareType BT and value 10: true for
        // 12.5 and false for 5, the same "greater than" that getFilterInfo renders as ">".
        String over10 = "[{'fieldName':'${model.amount}','fieldType':'number','compareType':'BT','value':[{'fieldValue':'10'}]}]";
        assertTrue(RUNTIME.getConditionExpressionValue(ctx(form, big, over10, ExpressionCtxType.CONDITION)));
        assertFalse(RUNTIME.getConditionExpressionValue(ctx(form, ids[1], over10, ExpressionCtxType.CONDITION)));
        // A text condition compares against the combo's label, so EQ '高' holds for level A.
        String high = "[{'fieldName':'${model.level}','fieldType':'text','compareType':'EQ','value':[{'fieldValue':'高'}]}]";
        assertTrue(RUNTIME.getConditionExpressionValue(ctx(form, big, high, ExpressionCtxType.CONDITION)));

        // checkExpression returns null for a valid formula and the message 公式错误 for one with an
        // unbalanced parenthesis.
        assertNull(RUNTIME.checkExpression(ctx(form, big, "${model.amount} + 1", ExpressionCtxType.DEFAULT)));
        assertEquals("公式错误", RUNTIME.checkExpression(ctx(form, big, "(${model.amount} + 1", ExpressionCtxType.DEFAULT)));

        // A notify template renders ${model.x}, {model.x} and disp(x) alike: title a, level 高,
        // amount 12.5 twice.
        String text = RUNTIME.getNotifyExpression(ctx(form, big, "${model.title}：{model.level}，金额 ${model.amount}，disp(amount)", ExpressionCtxType.NOTIFY));
        assertEquals("a：高，金额 12.5，12.5", text);

        // getQFilter takes bare field names, not ${model.} references, and here matches only the
        // record with amount 12.5.
        QFilter filter = RUNTIME.getQFilter(form, "[{'fieldName':'amount','compareType':'BT','value':[{'fieldValue':'10'}]}]");
        assertEquals(List.of(big), QueryServiceHelper.query(form, "id", new QFilter[]{filter}).stream().map(r -> r.getLong("id")).toList());
    }

    @Test
    void defaultValuesAreLiteralsFormulasOrCopiedFromAnotherFormsRecord() throws Exception {
        String source = form("dvs");
        // Two source records share the title k, with amounts 7 and 8.
        save(source, Map.of("title", "k", "amount", 7), Map.of("title", "k", "amount", 8), Map.of("title", "other", "amount", 9));
        String target = form("dvt");
        MainEntityType type = EntityMetadataCache.getDataEntityType(target);
        EntityDataModel model = new EntityDataModel(type);
        // createNewData must come before setValue; the target model then holds title k and amount
        // 3.
        model.createNewData();
        model.setValue("title", "k");
        model.setValue("amount", new BigDecimal("3"));
        DynamicProperty amount = type.getProperty("amount");
        NoCodeDefValueCalculatorService calculator = (NoCodeDefValueCalculatorService) ServiceFactory.getService(NoCodeDefValueCalculatorService.class);

        // valueType 0 returns the literal value as given.
        assertEquals("x", calculator.getValue(model, model.getDataEntity(), type.getProperty("title"), 0, "{'valueType':0,'value':'x'}"));
        // valueType 1 evaluates the formula before "@@" on the model's current data: 3 times 2
        // gives 6, and the text after "@@" does not enter the value.
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) calculator.getValue(model, model.getDataEntity(), amount, 0,
                "{'valueType':1,'value':'${model.amount} * 2@@金额乘二'}")));

        // The rule takes source records whose title equals the model's title, sorts them by amount
        // descending and keeps the top one: of 7 and 8 it copies 8 into amount.
        String rule = "{'value':{'relationFormId':'" + source + "','top':'1','sortInfos':[{'number':'amount','isAsc':false}],"
                + "'filterInfos':[{'fieldName':'title','compareType':'EQ','value':[{'fieldValue':'${model.title}'}]}],"
                + "'result':[{'sourceField':'amount','targetField':'amount'}]}}";
        // For valueType 2 the calculator reads the rule from this stored bos_nocode_rule row for
        // the target form and the affected field amount, since the JSON passed in carries no rule.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_nocode_rule");
        row.set("formid", target);
        row.set("ruletype", "1");
        row.set("affectfldkeys", "amount");
        row.set("expression", rule);
        SaveServiceHelper.save(new DynamicObject[]{row});
        assertEquals(0, new BigDecimal(8).compareTo((BigDecimal) calculator.getValue(model, model.getDataEntity(), amount, 0, "{'valueType':2}")));
        model.setValue("title", "none");
        // With the title none no source record matches, so no value is copied and null comes back.
        assertNull(calculator.getValue(model, model.getDataEntity(), amount, 0, "{'valueType':2}"));
    }

    @Test
    void filterRowsAsFormulaTextAndDateRangesAsListRows() {
        NoCodeDefValueCalculatorService calculator = (NoCodeDefValueCalculatorService) ServiceFactory.getService(NoCodeDefValueCalculatorService.class);
        String form = form("flt");
        // With a form given, rows use bare field names: BT renders as ">" with the value in
        // parentheses, ISNULL as "= null OR = ''", each row is parenthesised and rows are joined
        // with AND.
        assertEquals("(amount > (10)) AND (title = null OR title = '')", calculator.getFilterInfo(List.of(
                Map.of("fieldName", "amount", "compareType", "BT", "value", List.of(Map.of("fieldValue", "10"))),
                Map.of("fieldName", "title", "compareType", "ISNULL")), form));
        // Without a form, ${model.} references are quoted as text, and NI with its values given as
        // a JSON string renders as notAllContains with the values first and the reference last.
        assertEquals("('${model.title}' = ('a')) AND notAllContains('x','y', '${model.level}')", calculator.getFilterInfo(List.of(
                Map.of("fieldName", "${model.title}", "fieldType", "text", "compareType", "EQ", "value", List.of(Map.of("fieldValue", "a"))),
                Map.of("fieldName", "${model.level}", "fieldType", "text", "compareType", "NI", "value", "[{'fieldValue':'x'},{'fieldValue':'y'}]"))));
        // A single quote inside a value is doubled in the rendered text.
        assertEquals("('${model.title}' = ('O''Brien'))", calculator.getFilterInfo(List.of(
                Map.of("fieldName", "${model.title}", "fieldType", "text", "compareType", "EQ", "value", List.of(Map.of("fieldValue", "O'Brien"))))));

        // DATE_LT with two dates yields two list rows, LT on the first date and BT on the second,
        // in that order.
        List<SimpleFilterRow> rows = new DateNotBetweenConverter().convert(EntityMetadataCache.getDataEntityType(form).getProperty("day"),
                CompareTypeEnum.DATE_LT, List.of("2026-01-01", "2026-02-01"));
        assertEquals(List.of("LT 2026-01-01", "BT 2026-02-01"), rows.stream()
                .map(r -> r.getCompareType() + " " + r.getValue().get(0).getValue()).toList());
    }
}
