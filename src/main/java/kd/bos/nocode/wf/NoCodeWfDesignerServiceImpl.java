/*
 * Builds the JSON domain model that the no-code workflow designer loads. Process nodes of the
 * "NoCodeFlow" type are grouped into ordered categories of element types, each carrying properties
 * taken from the node's config. The notify-type editor options are pruned to the message channels
 * that are enabled. A hidden category and a fixed set of property groups are then added. The model
 * is serialized to a map in the current locale, and icon and background entries are overwritten
 * from constant mappings before the map is rendered as a JSON string.
 */
package kd.bos.nocode.wf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.metadata.domainmodel.PropertyGroup;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.NodeProperty;
import kd.bos.workflow.api.model.ProcessNode;

import org.apache.commons.collections4.CollectionUtils;

public class NoCodeWfDesignerServiceImpl implements NoCodeWfDesignerService {

    private static final int DEFAULT_CATEGORY_SEQ = 10;
    private static final String ICON = "Icon";
    private static final String BG = "Bg";
    private static final Log log = LogFactory.getLog(NoCodeWfDesignerServiceImpl.class);
    /**
     * These are category sort keys, and lower values come first. Groups not listed here get
     * DEFAULT_CATEGORY_SEQ, which is 10, so they follow these four.
     */
    private static final Map<String, Integer> category2Seq = new HashMap<>(4);

    static {
        //排序号，越小，越靠前
        category2Seq.put("billCategory", 1);
        category2Seq.put("taskCategory", 2);
        category2Seq.put("switchCategory", 3);
        category2Seq.put("sysCategory", 4);
    }

    @Override
    public String getWfDomainModel() {
        List<ProcessNode> nodes = NoCodeWorkflowServiceHelper.getProcessNodes("NoCodeFlow");
        // The keys of this map are the enabled channel numbers, which wrapProperty uses to prune
        // the notify-type channel options.
        Map<String, Object> enableMessageChannel = MessageCenterServiceHelper.getEnableChannel();
        log.debug("获取苍穹已启用的消息渠道={}", SerializationUtils.toJsonString(enableMessageChannel));
        DomainModelType wfModel = wrapModel(nodes, enableMessageChannel);
        List<IDataEntityType> dts = DomainModelType.getDomainModelTypeEntityTypes();
        DcJsonSerializer jser = new DcJsonSerializer(dts);
        String locale = Lang.get().getLocale().toString();
        // Setting the locale on the binder makes LocaleString values serialize in the request's
        // current language.
        jser.getBinder().setLCId(locale);
        Map<String, Object> map = jser.serializeToMap(wfModel, null);
        //尝试修复图标为0的问题
        fixupIconBg(map);
        return SerializationUtils.toJsonString(map);
    }

    private DomainModelType wrapModel(List<ProcessNode> nodes, Map<String, Object> enableMessageChannel) {
        DomainModelType mt = new DomainModelType();
        mt.setId("NoCodeWfModel");
        mt.setName(new LocaleString(ResManager.loadKDString("无代码流程模型", "NoCodeWfDesignerServiceImpl_0", "bos-nocode-service")));
        for (ProcessNode node : nodes) {
            Category category;
            // Categories are found by a case-insensitive linear search on group number. The first
            // node of a group fixes the category's id, name and seq, and later nodes only add
            // element types to it.
            Optional<Category> first = mt.getCategories().stream().filter(c -> c.getId()
                    .equalsIgnoreCase(node.getGroupNumber())).findFirst();
            if (first.isPresent()) {
                category = first.get();
            } else {
                category = new Category();
                category.setId(node.getGroupNumber());
                category.setName(new LocaleString(node.getGroupName()));
                // This lookup is case-sensitive. For example, "taskCategory" gets 2, while an
                // unlisted "customGroup" or a differently cased "TaskCategory" gets 10.
                category.setSeq(category2Seq.getOrDefault(node.getGroupNumber(), DEFAULT_CATEGORY_SEQ));
                mt.getCategories().add(category);
            }
            ElementType elementType = new ElementType();
            elementType.setId(node.getNumber());
            elementType.setName(new LocaleString(node.getName()));
            for (NodeProperty property : node.getProperties()) {
                Property prop = wrapProperty(node, property, enableMessageChannel);
                elementType.getProperties().add(prop);
            }
            category.getElementTypes().add(elementType);
        }
        // 排序类别
        mt.getCategories().sort(Comparator.comparingInt(Category::getSeq));
        // 加入隐藏
        mt.getCategories().add(addHideCategory());

        mt.getPropertyGroups().addAll(createPropertyGroups());
        return mt;
    }

    /**
     * 创建流程中的属性分组
     *
     * @return
     */
    private Collection<? extends PropertyGroup> createPropertyGroups() {
        // 创建属性分组
        List<PropertyGroup> propertyGroups = new ArrayList<>(8);
        // Groups are added in ascending seq order (10, 20, 30, 35, 40, 50, 60), so the list order
        // already matches the seq order.
        propertyGroups.add(createRequestSettingGroup());
        propertyGroups.add(createResponseSettingGroup());
        propertyGroups.add(createTimeoutSettingGroup());
        propertyGroups.add(createTokenSetGroup());
        propertyGroups.add(createApiTestGroup());
        propertyGroups.add(createAuthGroup());
        propertyGroups.add(createCustomJson());

        return propertyGroups;
    }

    /**
     * 自定义JSON
     *
     * @return
     */
    private PropertyGroup createCustomJson() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("85");
        propertyGroup.setKey("NCPG_editJson");
        propertyGroup.setName(new LocaleString(ResManager.loadKDString("编辑JSON", "NoCodeWfDesignerServiceImpl_1", "bos-nocode-service")));
        propertyGroup.setSeq(60);
        return propertyGroup;
    }

    /**
     * 认证设置
     *
     * @return
     */
    private PropertyGroup createAuthGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("84");
        propertyGroup.setKey("NCPG_authSetting");
        propertyGroup.setName(new LocaleString(ResManager.loadKDString("认证设置", "NoCodeWfDesignerServiceImpl_2", "bos-nocode-service")));
        propertyGroup.setSeq(50);
        return propertyGroup;
    }

    /**
     * 测试API分组
     *
     * @return
     */
    private PropertyGroup createApiTestGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("83");
        propertyGroup.setKey("NCPG_ApiTest");
        propertyGroup.setName(new LocaleString(ResManager.loadKDString("测试API", "NoCodeWfDesignerServiceImpl_3", "bos-nocode-service")));
        propertyGroup.setSeq(40);
        return propertyGroup;
    }

    /**
     * AccessToken 设置分组
     *
     * @return
     */
    private PropertyGroup createTokenSetGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("86");
        propertyGroup.setKey("NCPG_TOKEN_SET");
        propertyGroup.setName(new LocaleString(ResManager.loadKDString("Access Token 设置", "NoCodeWfDesignerServiceImpl_4", "bos-nocode-service")));
        // Seq 35 places this group between response settings (30) and API test (40), even though
        // its id of 86 is the highest.
        propertyGroup.setSeq(35);
        return propertyGroup;
    }

    /**
     * 响应超时分组
     *
     * @return
     */
    private PropertyGroup createTimeoutSettingGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("82");
        propertyGroup.setKey("NCPG_responseResultSetting");
        propertyGroup.setName(new LocaleString(ResManager.loadKDString("响应设置", "NoCodeWfDesignerServiceImpl_5", "bos-nocode-service")));
        propertyGroup.setSeq(30);
        return propertyGroup;
    }

    /**
     * 创建响应设置分组
     *
     * @return
     */
    private PropertyGroup createResponseSettingGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("81");
        propertyGroup.setKey("NCPG_responseSetting");
        propertyGroup.setName(new LocaleString(ResManager.loadKDString("返回设置", "NoCodeWfDesignerServiceImpl_6", "bos-nocode-service")));
        propertyGroup.setSeq(20);
        return propertyGroup;
    }

    /**
     * 创建请求设置分组
     *
     * @return
     */
    private PropertyGroup createRequestSettingGroup() {
        PropertyGroup propertyGroup = new PropertyGroup();
        propertyGroup.setId("80");
        propertyGroup.setKey("NCPG_requestSetting");
        propertyGroup.setName(new LocaleString(ResManager.loadKDString("请求设置", "NoCodeWfDesignerServiceImpl_7", "bos-nocode-service")));
        propertyGroup.setSeq(10);
        return propertyGroup;
    }

    private Property wrapProperty(ProcessNode node, NodeProperty property, Map<String, Object> enableMessageChannel) {
        Property prop = new Property();
        prop.setPropertyName(property.getNumber());
        prop.setName(new LocaleString(property.getName()));
        prop.setGroupId(property.getGroupNumber());
        // 处理Config里面的Editor节点
        if (property.getConfig() != null) {
            // Keys match case-insensitively. Editor, Hide and Action are used only when the value
            // is a Map, and Tips only when it is a String; other keys or value types are ignored.
            // If two keys differ only in case, the one iterated later overwrites the earlier.
            for (String k : property.getConfig().keySet()) {
                if (k.equalsIgnoreCase("Editor") && property.getConfig().get(k) instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) property.getConfig().get(k);
                    prop.setEditor(map);
                    // The pruning mutates the same map already set as the editor, so the editor
                    // sees the filtered items. The property's own config map changes too.
                    if ("NoCodeNotifyTask".equalsIgnoreCase(node.getNumber())
                            && "notifytype".equalsIgnoreCase(prop.getPropertyName())) {
                        removeDisableMessageChannel(enableMessageChannel, map);
                    }
                } else if (k.equalsIgnoreCase("Hide") && property.getConfig().get(k) instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) property.getConfig().get(k);
                    prop.setHide(map);
                } else if (k.equalsIgnoreCase("Action") && property.getConfig().get(k) instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) property.getConfig().get(k);
                    prop.setAction(map);
                } else if (k.equalsIgnoreCase("Tips") && property.getConfig().get(k) instanceof String) {
                    String tips = (String) property.getConfig().get(k);
                    prop.setDescription(new LocaleString(tips));
                }
            }
        }
        return prop;
    }

    /**
     * 删除已禁用的消息渠道
     *
     * @param enableMessageChannel
     * @param map
     */
    private void removeDisableMessageChannel(Map<String, Object> enableMessageChannel, Map<String, Object> map) {
        // items must be a fastjson JSONArray. When it is null or empty, nothing changes.
        JSONArray items = (JSONArray) map.get("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        Set<String> enableChannelSet = enableMessageChannel.keySet();
        // 如果部署的渠道是MC的话，它一直是开启的，与enableChannel无关
        items.removeIf(e -> {
            JSONObject item = (JSONObject) e;
            String channel = item.getString("id");
            // The MC check ignores case, but the enabled-set check needs an exact match of the
            // channel number.
            return !MessageChannels.MC.getNumber().equalsIgnoreCase(channel) && !enableChannelSet.contains(channel);
        });
    }

    private Category addHideCategory() {
        Category hideCate = new Category();
        hideCate.setId("CategoryNoCodeHide");
        hideCate.setName(new LocaleString(ResManager.loadKDString("不可见元素", "NoCodeWfDesignerServiceImpl_8", "bos-nocode-service")));
        // 不显示在流程左侧面板列表中
        hideCate.setVisible(false);
        // 在显示的分类器中，放在最后
        hideCate.setSeq(99);
        // Putting the start signal event type in this invisible category keeps the type in the
        // model while hiding it from the palette.
        ElementType startSignalEventElementType = createStartSignalEventElementType();
        hideCate.getElementTypes().add(startSignalEventElementType);
        return hideCate;
    }

    private ElementType createStartSignalEventElementType() {
        return new StartSignalEventElementTypeFactory().build();
    }

    /**
     * 修复图标和背景图标索引
     *
     * @param map
     */
    private void fixupIconBg(Map<String, Object> map) {
        List<Map> categories = (List<Map>) map.get("Categories");
        for (Map category : categories) {
            List<Map> elementTypes = (List<Map>) category.get("ElementTypes");
            for (Map elementType : elementTypes) {
                String elId = (String) elementType.get("Id");
                // Icon and Bg are overwritten only for element ids present in the mappings. All
                // other elements keep their serialized values.
                if (WfConsts.MAPPING_STENCIL_ICON.containsKey(elId)) {
                    elementType.put(ICON, WfConsts.MAPPING_STENCIL_ICON.get(elId));
                }
                if (WfConsts.MAPPING_STENCIL_BG.containsKey(elId)) {
                    elementType.put(BG, WfConsts.MAPPING_STENCIL_BG.get(elId));
                }
            }
        }
    }
}
