/*
 * Builds the workflow start-node element type "StartSignalEvent" and fills it with property
 * descriptors. Each descriptor carries an editor map: its type, whether it is required, its
 * default, its choice items and its limits. Some descriptors also carry an action map of condition
 * and hideproperty rules that hide other properties by name. triggerMode chooses between two
 * groups. Under the bill trigger, formId, fireKind and fireType stay visible. Under the time
 * trigger, startTime through topNumber stay visible. fireKind and queryNumber each hide one more
 * property. The only shared state is the two constant arrays of property names that the
 * triggerMode rules hide.
 */
package kd.bos.nocode.wf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.nocode.constant.LoopTypeEnum;
import kd.bos.nocode.constant.TriggerModeEnum;
import kd.bos.nocode.constant.WfConsts;

/**
 * 无代码开始节点类型注册
 */
public class StartSignalEventElementTypeFactory {

    /**
     * Capacity hint for the maps and lists built below; it affects sizing only, not contents.
     */
    private static final int INITIAL_CAPACITY10 = 10;
    /**
     * Hidden when the trigger mode is TIME; each entry must equal a propertyName set in the
     * formId, fireKind and fireType creators, or that property is not hidden.
     */
    private static final String[] BILL_PROPS = new String[]{"formId", "fireKind", "fireType"};
    /**
     * Hidden when the trigger mode is BILL; all nine names must match the propertyName values of
     * the time-group creators, so renaming one of those properties means updating this array.
     */
    private static final String[] TIME_PROPS = new String[]{"startTime", "endTime", "loopType", "triggerTime", "queryFormId", "filter", "orderBy", "queryNumber", "topNumber"};

    
    /**
     * Returns a new element type on each call, with a fixed id and a name taken from WfConsts; the
     * properties are attached afterwards.
     */
    public ElementType build() {
        ElementType elementType = new ElementType();
        elementType.setId("StartSignalEvent");
        elementType.setName(new LocaleString(WfConsts.getNodeStartType()));
        // Appends to the list returned by getProperties, so it runs after the id and name are set
        // and fills the node in one pass.
        setProperties(elementType);
        return elementType;
    }

    /**
     * 设置节点类型属性
     *
     * @param elementType element
     */
    private void setProperties(ElementType elementType) {
        // 名称属性
        List<Property> properties = elementType.getProperties();
        // Insertion order sets the property order: name, triggerMode, then the bill group, then
        // the time group.
        Property nameProp = createNameProperty2StartNode();
        properties.add(nameProp);

        // 触发模式
        Property triggerModeProp = createTriggerModeProperty2StartNode();
        properties.add(triggerModeProp);

        // formId, fireKind and fireType together make up the BILL_PROPS group.
        Property billProp = createRefbilltypeProperty2StartNode();
        properties.add(billProp);

        Property fireKindProp = createFireKindProperty2StartNode();
        properties.add(fireKindProp);

        Property fireTypeProp = createFireTypeProperty2StartNode();
        properties.add(fireTypeProp);

        // startTime through topNumber together make up the TIME_PROPS group, in the same order as
        // that array.
        Property startTimeProp = createStartTimeProperty2StartNode();
        properties.add(startTimeProp);

        Property endTimeProp = createEndTimeProperty2StartNode();
        properties.add(endTimeProp);

        Property loopTypeProp = createLoopTypeProperty2StartNode();
        properties.add(loopTypeProp);

        Property triggerTimeProp = createTriggerTimeProperty2StartNode();
        properties.add(triggerTimeProp);

        Property queryFormIdProp = createQueryFormIdProperty2StartNode();
        properties.add(queryFormIdProp);

        Property filterProp = createFilterProperty2StartNode();
        properties.add(filterProp);

        Property orderByProp = createOrderByProperty2StartNode();
        properties.add(orderByProp);

        Property queryNumberProp = createQueryNumberProp2StartNode();
        properties.add(queryNumberProp);

        Property topNumberProp = createTopNumberProp2StartNode();
        properties.add(topNumberProp);
    }

    /**
     * Uses an editor type named "triggerTime" and marks it required; both the title and the
     * subtitle come from WfConsts.
     */
    private Property createTriggerTimeProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.getNodeStartTriggerTimeName()));
        prop.setPropertyName("triggerTime");
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "triggerTime");
        editor.put("required", true);
        editor.put("title", WfConsts.getNodeStartTriggerTimeName());
        editor.put("SubTitle", WfConsts.getNodeStartTriggerTimeSubTitle());
        prop.setEditor(editor);
        return prop;
    }

    /**
     * Integer editor defaulting to 100 and limited to 1..1000; the subtitle text repeats the 1000
     * limit, so changing max means changing that text too.
     */
    private Property createTopNumberProp2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.getNodeStartTopNumberName()));
        prop.setPropertyName("topNumber");
        Map<String, Object> billEditor = new HashMap<>(INITIAL_CAPACITY10);
        billEditor.put("type", "integer");
        billEditor.put("AllowClear", true);
        billEditor.put("SubTitle", "（最多1000条）");
        billEditor.put("default", 100);
        billEditor.put("max", 1000);
        billEditor.put("min", 1);
        prop.setEditor(billEditor);
        return prop;
    }

    /**
     * Tab selector over the two QueryNumberEnum codes with default one; its action hides topNumber
     * while the value is one, so a query limit is asked for only when multi is chosen.
     */
    private Property createQueryNumberProp2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.getNodeStartQueryNumberName()));
        prop.setPropertyName("queryNumber");
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "tabselect");
        editor.put("default", WfConsts.QueryNumberEnum.one.getCode());
        List<Map<String, Object>> items = new ArrayList<>(INITIAL_CAPACITY10);

        Map<String, Object> item1 = new HashMap<>(2);
        item1.put("id", WfConsts.QueryNumberEnum.one.getCode());
        item1.put("name", WfConsts.QueryNumberEnum.one.getName());

        Map<String, Object> item2 = new HashMap<>(2);
        item2.put("id", WfConsts.QueryNumberEnum.multi.getCode());
        item2.put("name", WfConsts.QueryNumberEnum.multi.getName());
        items.add(item1);
        items.add(item2);
        editor.put("items", items);
        prop.setEditor(editor);

        Map<String, Object> action = new HashMap<>(INITIAL_CAPACITY10);
        List<Map<String, Object>> actionItems = new ArrayList<>();
        Map<String, Object> actionItem = new HashMap<>(INITIAL_CAPACITY10);
        // Builds is('queryNumber','<one code>'); with the default value this condition is true at
        // first, so topNumber starts hidden.
        actionItem.put("condition", String.format("is('%s','%s')", "queryNumber", WfConsts.QueryNumberEnum.one.getCode()));
        Map<String, Object> act = new HashMap<>(INITIAL_CAPACITY10);
        act.put("name", "hideproperty");
        String[] args = new String[]{"topNumber"};
        act.put("args", args);
        actionItem.put("action", act);
        actionItems.add(actionItem);

        action.put("items", actionItems);
        prop.setAction(action);
        return prop;
    }

    /**
     * The "source" entry points the sort editor at queryFormId, so the fields it offers depend on
     * the form chosen there; the default is an empty list.
     */
    private Property createOrderByProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.getNodeStartOrderByName()));
        prop.setPropertyName("orderBy");
        Map<String, Object> billEditor = new HashMap<>(INITIAL_CAPACITY10);
        billEditor.put("type", "orderby");
        billEditor.put("source", "queryFormId");
        billEditor.put("default", new ArrayList<>());
        prop.setEditor(billEditor);
        return prop;
    }

    /**
     * The filter is also bound to queryFormId and defaults to no conditions; ShowVar is set to
     * false.
     */
    private Property createFilterProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.getNodeStartFilterName()));
        prop.setPropertyName("filter");
        Map<String, Object> billEditor = new HashMap<>(INITIAL_CAPACITY10);
        billEditor.put("type", "filter");
        billEditor.put("source", "queryFormId");
        billEditor.put("default", new ArrayList<>());
        billEditor.put("ShowVar", Boolean.FALSE);
        prop.setEditor(billEditor);
        return prop;
    }

    /**
     * Required form picker whose refProp names formId, mirroring formId's refProp of queryFormId,
     * so the two form pickers refer to each other.
     */
    private Property createQueryFormIdProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.getNodeStartQueryFormName()));
        prop.setPropertyName("queryFormId");
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "refbilltype");
        editor.put("required", true);
        editor.put("SubTitle", WfConsts.getNodeStartQueryFormSubTitle());
        editor.put("refProp", "formId");
        prop.setEditor(editor);
        return prop;
    }

    /**
     * Required combo with four items in the fixed order DAY, WEEK, MONTH, YEAR; its placeholder
     * uses resource key _0, the same key as the formId placeholder.
     */
    private Property createLoopTypeProperty2StartNode() {
        Property loopTypeProp = new Property();
        loopTypeProp.setName(new LocaleString(WfConsts.getNodeStartLoopTypeName()));
        loopTypeProp.setPropertyName("loopType");
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "combo");
        editor.put("required", true);
        editor.put("Placeholder", ResManager.loadKDString("请选择", "StartSignalEventElementTypeFactory_0", "bos-nocode-service"));
        List<Map<String, Object>> items = new ArrayList<>(INITIAL_CAPACITY10);
        Map<String, Object> item1 = new HashMap<>(2);
        item1.put("id", LoopTypeEnum.DAY.getCode());
        item1.put("name", LoopTypeEnum.DAY.getName());
        Map<String, Object> item2 = new HashMap<>(2);
        item2.put("id", LoopTypeEnum.WEEK.getCode());
        item2.put("name", LoopTypeEnum.WEEK.getName());
        Map<String, Object> item3 = new HashMap<>(2);
        item3.put("id", LoopTypeEnum.MONTH.getCode());
        item3.put("name", LoopTypeEnum.MONTH.getName());
        Map<String, Object> item4 = new HashMap<>(2);
        item4.put("id", LoopTypeEnum.YEAR.getCode());
        item4.put("name", LoopTypeEnum.YEAR.getName());
        items.add(item1);
        items.add(item2);
        items.add(item3);
        items.add(item4);
        editor.put("items", items);
        loopTypeProp.setEditor(editor);
        return loopTypeProp;
    }

    /**
     * Required, clearable date picker in date mode; endTime below is built the same way, differing
     * only in its name, key and subtitle.
     */
    private Property createStartTimeProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.getNodeStartStartTimeName()));
        prop.setPropertyName("startTime");
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "DatePicker");
        editor.put("Picker", "date");
        editor.put("required", true);
        editor.put("SubTitle", WfConsts.getNodeStartStartTimeSubTitle());
        editor.put("AllowClear", Boolean.TRUE);
        prop.setEditor(editor);
        return prop;
    }

    private Property createEndTimeProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.getNodeStartEndTimeName()));
        prop.setPropertyName("endTime");
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "DatePicker");
        editor.put("Picker", "date");
        editor.put("required", true);
        editor.put("SubTitle", WfConsts.getNodeStartEndTimeSubTitle());
        editor.put("AllowClear", Boolean.TRUE);
        prop.setEditor(editor);
        return prop;
    }

    /**
     * Tab selector defaulting to BILL, with two hide rules that split the node into a bill view
     * and a time view.
     */
    private Property createTriggerModeProperty2StartNode() {
        Property prop = new Property();
        prop.setName(new LocaleString(WfConsts.getNodeStartTriggermodeName()));
        prop.setPropertyName("triggerMode");
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "tabselect");
        editor.put("default", TriggerModeEnum.BILL.getCode());
        editor.put("title", WfConsts.getNodeStartTriggermodeName());
        List<Map<String, String>> items = new ArrayList<>(2);
        Map<String, String> item1 = new HashMap<>(2);
        item1.put("id", TriggerModeEnum.BILL.getCode());
        item1.put("name", TriggerModeEnum.BILL.getName());
        items.add(item1);
        Map<String, String> item2 = new HashMap<>(2);
        item2.put("id", TriggerModeEnum.TIME.getCode());
        item2.put("name", TriggerModeEnum.TIME.getName());
        items.add(item2);
        editor.put("items", items);
        prop.setEditor(editor);

        Map<String, Object> action = new HashMap<>(INITIAL_CAPACITY10);
        List<Map<String, Object>> actionItems = new ArrayList<>();
        Map<String, Object> actionItem = new HashMap<>(INITIAL_CAPACITY10);
        // Under TIME, hides the three BILL_PROPS.
        actionItem.put("condition", String.format("is('%s','%s')", "triggerMode", TriggerModeEnum.TIME.getCode()));
        Map<String, Object> act = new HashMap<>(INITIAL_CAPACITY10);
        act.put("name", "hideproperty");
        act.put("args", BILL_PROPS);
        actionItem.put("action", act);
        actionItems.add(actionItem);

        Map<String, Object> actionItem2 = new HashMap<>(INITIAL_CAPACITY10);
        // Under BILL, hides the nine TIME_PROPS. With the default BILL this rule matches at first,
        // so only the bill group is visible.
        actionItem2.put("condition", String.format("is('%s','%s')", "triggerMode", TriggerModeEnum.BILL.getCode()));
        Map<String, Object> act2 = new HashMap<>(INITIAL_CAPACITY10);
        act2.put("name", "hideproperty");
        act2.put("args", TIME_PROPS);
        actionItem2.put("action", act2);
        actionItems.add(actionItem2);

        action.put("items", actionItems);
        prop.setAction(action);
        return prop;
    }

    /**
     * Required, clearable text field limited to 50 characters.
     */
    private Property createNameProperty2StartNode() {
        Property nameProp = new Property();
        nameProp.setName(new LocaleString(WfConsts.getNameCaption()));
        nameProp.setPropertyName("name");
        Map<String, Object> billEditor = new HashMap<>(INITIAL_CAPACITY10);
        billEditor.put("type", "text");
        billEditor.put("AllowClear", true);
        billEditor.put("required", true);
        billEditor.put("length", 50);
        billEditor.put("title", ResManager.loadKDString("节点的名称", "StartSignalEventElementTypeFactory_1", "bos-nocode-service"));
        nameProp.setEditor(billEditor);
        return nameProp;
    }

    /**
     * Required form picker for the triggering form; its refProp links it to queryFormId.
     */
    private Property createRefbilltypeProperty2StartNode() {
        Property billProp = new Property();
        billProp.setName(new LocaleString(WfConsts.getFireFormName()));
        billProp.setPropertyName("formId");
        Map<String, Object> billEditor = new HashMap<>(INITIAL_CAPACITY10);
        billEditor.put("type", "refbilltype");
        billEditor.put("required", true);
        billEditor.put("title", ResManager.loadKDString("选择触发流程的表单", "StartSignalEventElementTypeFactory_2", "bos-nocode-service"));
        billEditor.put("placeholder", ResManager.loadKDString("请选择", "StartSignalEventElementTypeFactory_0", "bos-nocode-service"));
        billEditor.put("refProp", "queryFormId");
        billProp.setEditor(billEditor);
        return billProp;
    }

    /**
     * Required multi-select with two ids. bizOperate is marked disabled, and the default
     * "billSubmit,bizOperate" selects both.
     */
    private Property createFireKindProperty2StartNode() {
        Property fireKindProp = new Property();
        fireKindProp.setName(new LocaleString(WfConsts.getFireKindName()));
        fireKindProp.setPropertyName("fireKind");
        Map<String, Object> editor = new HashMap<>(INITIAL_CAPACITY10);
        editor.put("type", "mcombo");
        editor.put("required", true);
        editor.put("title", ResManager.loadKDString("选择触发流程的动作类型", "StartSignalEventElementTypeFactory_3", "bos-nocode-service"));
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> item1 = new HashMap<>(1);
        item1.put("id", "billSubmit");
        item1.put("name", WfConsts.getFindKindBillSubmitName());
        items.add(item1);
        Map<String, Object> item2 = new HashMap<>(1);
        item2.put("id", "bizOperate");
        item2.put("name", WfConsts.getFireKindBizoperateName());
        item2.put("disabled", true);
        items.add(item2);
        editor.put("items", items);

        editor.put("default", "billSubmit,bizOperate");
        fireKindProp.setEditor(editor);

        Map<String, Object> action = new HashMap<>(INITIAL_CAPACITY10);
        List<Map<String, Object>> actionItems = new ArrayList<>();
        Map<String, Object> actionItem = new HashMap<>(INITIAL_CAPACITY10);
        // Hides fireType unless the value equals both ids joined in either order. For example,
        // "billSubmit" alone makes has() false, the negation true, and fireType is hidden.
        actionItem.put("condition", "!has('fireKind',['billSubmit,bizOperate','bizOperate,billSubmit'])");
        Map<String, Object> act = new HashMap<>(INITIAL_CAPACITY10);
        act.put("name", "hideproperty");
        String[] args = new String[]{"fireType"};
        act.put("args", args);
        actionItem.put("action", act);
        actionItems.add(actionItem);

        action.put("items", actionItems);
        fireKindProp.setAction(action);

        return fireKindProp;
    }

    /**
     * Required tab selector with three ids, defaulting to newSubmit; its visibility is controlled
     * by the fireKind and triggerMode hide rules.
     */
    private Property createFireTypeProperty2StartNode() {
        Property fireTypeProp = new Property();
        fireTypeProp.setName(new LocaleString(WfConsts.getNodeStartFiretypeName()));
        fireTypeProp.setPropertyName("fireType");
        Map<String, Object> fireTypeEditor = new HashMap<>(INITIAL_CAPACITY10);
        fireTypeEditor.put("type", "tabselect");
        List<Map<String, String>> items = new ArrayList<>();
        Map<String, String> item1 = new HashMap<>(1);
        item1.put("id", "newSubmit");
        item1.put("name", ResManager.loadKDString("表单提交", "StartSignalEventElementTypeFactory_4", "bos-nocode-service"));
        items.add(item1);
        Map<String, String> item2 = new HashMap<>(1);
        item2.put("id", "editSubmit");
        item2.put("name", ResManager.loadKDString("表单编辑", "StartSignalEventElementTypeFactory_5", "bos-nocode-service"));
        items.add(item2);
        Map<String, String> item3 = new HashMap<>(1);
        item3.put("id", "newAndEditSubmit");
        item3.put("name", ResManager.loadKDString("表单提交与编辑", "StartSignalEventElementTypeFactory_6", "bos-nocode-service"));
        items.add(item3);
        fireTypeEditor.put("items", items);
        fireTypeEditor.put("default", "newSubmit");
        fireTypeEditor.put("title", ResManager.loadKDString("选择触发流程的具体方式", "StartSignalEventElementTypeFactory_7", "bos-nocode-service"));
        fireTypeEditor.put("required", true);
        fireTypeProp.setEditor(fireTypeEditor);
        return fireTypeProp;
    }
}
