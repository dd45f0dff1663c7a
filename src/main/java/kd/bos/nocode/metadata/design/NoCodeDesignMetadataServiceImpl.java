/*
 * Extends the platform's design-time metadata service so that, for the "NoCodeModel" model type,
 * the designer's domain model gains a business-content category of reference-field element types,
 * one for each form the target app can reference. getNoCodeDomainModel and
 * getNoCodeDomainModelSimple deserialize the base domain model and call attachBizContent. That
 * method clones the NoCodeMulRefBillField template from the general-content category for each form
 * row, sets default BillEntityIdEx and PropsDisplay values, then reserializes the model and hides
 * element types flagged as not implemented. customMap and getCustomMetadataDaoPlugIn add no-code
 * defaults and a DAO plugin. Any other model type gets the base domain model unchanged.
 */
package kd.bos.nocode.metadata.design;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.ext.metadata.DefaultElementPropertyFactory;
import kd.bos.nocode.metadata.dao.NoCodeExMetadataDaoPlugin;
import kd.bos.nocode.mservice.NoCodeDesignMetadataService;
import kd.bos.nocode.utils.FieldTreeBuilder;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.service.metadata.design.DesignMetadataService;
import kd.bos.service.metadata.design.DesignMetadataServiceImpl;

/**
 * <p>无代码设计时元数据服务实现。</p>
 */
public class NoCodeDesignMetadataServiceImpl extends DesignMetadataServiceImpl implements DesignMetadataService,
        NoCodeDesignMetadataService {
    /**
     * Only used to record failures while attaching business content, which are otherwise
     * swallowed.
     */
    private static Log log = LogFactory.getLog(NoCodeDesignMetadataServiceImpl.class);
    /**
     * Map key for the default property setting; customMap fills it only when absent, so a value
     * already in the map is kept.
     */
    private static final String DEFAULT_PROP_SETTING = "DefaultPropSetting";
    /**
     * Category ids are matched case-insensitively; CategoryBizContent is both removed before and
     * assigned to the category this class inserts.
     */
    private static final String CategoryGeneralContent = "CategoryGeneralContent";
    private static final String Category_Biz_Content_ID = "CategoryBizContent";
    /**
     * Id of the template element type that is cloned, also used as prefix of clone ids, e.g.
     * NoCodeMulRefBillField_bos_user.
     */
    private static final String NoCodeMulRefBillField = "NoCodeMulRefBillField";
    /**
     * Property names located in each clone so that their editor defaults can be set.
     */
    private static final String BillEntityIdEx = "BillEntityIdEx";
    private static final String PropsDisplay= "PropsDisplay";

    /**
     * Key in a property's editor map holding its default value.
     */
    private static final String DEFAULT = "default";
    /**
     * Keys of each reference-bill data row: value carries the form id, label its display name.
     */
    private static final String VALUE = "value";
    private static final String LABEL = "label";

    /**
     * Key of the accept map; every cloned element type is given the compatible type "refbill".
     */
    private static final String COMPATIBLE_TYPE = "CompatibleType";

    private String getCategoryBizContentName() {
        return "业务内容";
    }

    /**
     * Mutates and returns the same map; model types other than NoCodeModel (case-insensitive) pass
     * through untouched.
     */
    protected Map<String, Object> customMap(Map<String, Object> map, String modelType) {
        if ("NoCodeModel".equalsIgnoreCase(modelType)) {
            if (!map.containsKey(DEFAULT_PROP_SETTING)) {
                map.put(DEFAULT_PROP_SETTING, DefaultElementPropertyFactory.getDefaultPropSetting());
            }
        }
        return map;
    }
    /**
     * Any model type other than NoCodeModel gets null.
     */
    public Object getCustomMetadataDaoPlugIn(String modelType) {
        if ("NoCodeModel".equalsIgnoreCase(modelType)) {
            return new NoCodeExMetadataDaoPlugin();
        }
        return null;
    }

    /**
     * 返回无代码MetaModel模型的领域模型定义
     */
    public String getNoCodeDomainModel(String modelType, String targetFormId) {
        // A blank form id or another model type falls back to the plain domain model with no
        // business-content category.
        if("NoCodeModel".equalsIgnoreCase(modelType) && StringUtils.isNotBlank(targetFormId)) {
            String targetAppId = FormMetaUtil.getAppIdByFormId(targetFormId);
            String domainModel = this.getDomainModel(modelType);
            DcJsonSerializer dcJser = this.getDcJser();
            // Deserialized into the typed model so categories and element types can be edited as
            // objects.
            DomainModelType dm = (DomainModelType) dcJser.deserializeFromString(domainModel, null);

            // attach 业务内容
            try {
                // Errors are only logged; since attachBizContent removes any old business category
                // before building the new one, a failure leaves the model without it.
                this.attachBizContent(dm, targetAppId, false);
            }
            catch(Exception e) {
                log.warn(e);
            }

            // Serialized to a map rather than a string so disableElementType can set Visible flags
            // before the JSON is produced.
            Map<String, Object> map = dcJser.serializeToMap(dm, null);
            disableElementType(map);
            return SerializationUtils.toJsonString(map);
        } else {
            return this.getDomainModel(modelType);
        }
    }

    /**
     * 返回无代码MetaModel模型的领域模型定义, 单据不带字段信息的
     */
    public String getNoCodeDomainModelSimple(String modelType, String targetFormId) {
        // Same flow as getNoCodeDomainModel but passes isSimple true, so referenced forms are
        // listed without building their field trees.
        if("NoCodeModel".equalsIgnoreCase(modelType) && StringUtils.isNotBlank(targetFormId)) {
            String targetAppId = FormMetaUtil.getAppIdByFormId(targetFormId);
            String domainModel = this.getDomainModel(modelType);
            DcJsonSerializer dcJser = this.getDcJser();
            DomainModelType dm = (DomainModelType) dcJser.deserializeFromString(domainModel, null);

            // attach 业务内容
            try {
                this.attachBizContent(dm, targetAppId, true);
            }
            catch(Exception e) {
                log.warn(e);
            }

            Map<String, Object> map = dcJser.serializeToMap(dm, null);
            disableElementType(map);
            return SerializationUtils.toJsonString(map);
        } else {
            return this.getDomainModel(modelType);
        }
    }

    /**
     * 使部分 Element Type 对于无代码设计是不可见的
     */
    private void disableElementType(Map<String, Object> map) {
        // Expects a Categories list in the map and an ElementTypes list in every category.
        List<Map> categories = ( List<Map>) map.get("Categories");
        for (Map category : categories) {
            List<Map> elementTypes = (List<Map>)category.get("ElementTypes");
            for (Map elementType : elementTypes) {
                String elId = (String)elementType.get("Id");
                // Matching element types stay in the model but are marked not visible instead of
                // being removed.
                if (CommonConstants.isNonImplElement(elId)) {
                    elementType.put("Visible", false);
                }
            }
        }
    }

    /**
     * Serializer bound to the domain-model entity types, with the binder's locale id set from the
     * current language.
     */
    private DcJsonSerializer getDcJser() {
        List<IDataEntityType> dts = DomainModelType.getDomainModelTypeEntityTypes();
        DcJsonSerializer jser = new DcJsonSerializer(dts);
        String locale = Lang.get().getLocale().toString();
        jser.getBinder().setLCId(locale);
        return jser;
    }

    /**
     * 在通用内容之后插入业务内容分类
     * @param isSimple  true 不解析单据字段信息，以解析可以引用的单据；
     *                  false 需要解析单据字段信息
     */
    protected void attachBizContent(DomainModelType domainModelType, String targetAppId, boolean isSimple) {
        // Dropping any existing business-content category first keeps repeated calls from
        // inserting it twice.
        domainModelType.getCategories().removeIf(c ->
                Category_Biz_Content_ID.equalsIgnoreCase(c.getId()));
        Optional<Category> first = domainModelType.getCategories()
                .stream()
                .filter(c -> CategoryGeneralContent.equalsIgnoreCase(c.getId()))
                .findFirst();
        // Without the general-content category or its NoCodeMulRefBillField template nothing is
        // inserted.
        if(first.isPresent()) {
            Category genCategory = first.get();
            Optional<ElementType> mulRef = genCategory.getElementTypes()
                    .stream()
                    .filter(t -> NoCodeMulRefBillField.equalsIgnoreCase(t.getId()))
                    .findFirst();
            if(mulRef.isPresent()) {
                ElementType mulRefElementType = mulRef.get();
                Category bizContentCategory = new Category();
                bizContentCategory.setId(Category_Biz_Content_ID);
                bizContentCategory.setName(new LocaleString(this.getCategoryBizContentName()));
                bizContentCategory.setSeq(1);
                createTheAppRefBillElementType(bizContentCategory.getElementTypes(), mulRefElementType,
                        targetAppId, isSimple);
                // Inserted at list index 1, the second slot, with seq 1, regardless of where the
                // general-content category sits.
                domainModelType.getCategories().add(1, bizContentCategory);
            }
        }
    }

    /**
     * 根据业务域所属的appId增加关联的单据作为可选业务内容
     * @param elementTypes   被添加对象
     * @param mulRefElementType  被引用对象
     * @param targetAppId   业务域所属业务应用
     * @param isSimple 是否简化版
     */
    private void createTheAppRefBillElementType(List<ElementType> elementTypes,
                                                ElementType mulRefElementType, String targetAppId,
                                                boolean isSimple) {
        // A blank app id leaves the new category with no element types.
        if(StringUtils.isBlank(targetAppId)) {
            return;
        }
        JSONObject data = NcEntityTypeUtil.buildRefBillData(targetAppId);
        // Rows come from the "data" array; each row is read for its label and value.
        JSONArray dataRows = (JSONArray) data.get("data");
        for(Object dataRow : dataRows) {
            JSONObject formObj = (JSONObject) dataRow;
            String name = (String)formObj.get(LABEL);
            String value = (String)formObj.get(VALUE);
            // The user form, matched by either of two ids, gets a dedicated element type instead
            // of a generic form clone.
            if("68bde9ca00000eac".equalsIgnoreCase(value)
                    || "bos_user".equalsIgnoreCase(value)) {
                ElementType userElementType = this.createUserElementType(mulRefElementType);
                elementTypes.add(userElementType);
            }
            else if("PKJP6FA0=V1".equalsIgnoreCase(value)
            || "bos_adminorg".equalsIgnoreCase(value)) {
                ElementType orgElementType = this.createOrgElementType(mulRefElementType);
                elementTypes.add(orgElementType);
            } else {
                // Other forms yield null when the form does not exist, and are then skipped.
                ElementType formElementType = this.createFormElementType(value, name,
                        mulRefElementType, isSimple);
                if(formElementType != null) {
                    elementTypes.add(formElementType);
                }
            }
        }
    }

    /**
     * 创建用户引用
     */
    private ElementType createUserElementType(ElementType mulRefElementType) {
        // Working on a clone lets the defaults set below differ per element type without touching
        // the template.
        ThreeTuple<ElementType, Property, Property> tuple = cloneFromMulRefElementType(mulRefElementType);
        ElementType userElementType = tuple.item1;
        userElementType.setId(NoCodeMulRefBillField + "_" + "bos_user");
        userElementType.setName(new LocaleString(
                NcEntityTypeUtil.getBosUserName()));
        Map<String, Object> accept = new HashMap<>(1);
        accept.put(COMPATIBLE_TYPE, "refbill");
        userElementType.setAccept(accept);
        Property billEntityIdExProperty = tuple.item2;
        Map<String, Object> billEntityIdExEditor = billEntityIdExProperty.getEditor();
        billEntityIdExEditor.put(DEFAULT, "bos_user");
        Property propsDisplayProperty = tuple.item3;
        Map<String, Object> propsDisplayEditor = propsDisplayProperty.getEditor();
        // Default columns shown for a referenced user.
        propsDisplayEditor.put(DEFAULT, "name,number,gender,phone,email");
        return userElementType;
    }

    /**
     * 创建组织架构引用
     */
    private ElementType createOrgElementType(ElementType mulRefElementType) {
        ThreeTuple<ElementType, Property, Property> tuple = cloneFromMulRefElementType(mulRefElementType);
        ElementType orgElementType = tuple.item1;
        orgElementType.setId(NoCodeMulRefBillField + "_" + "bos_adminorg");
        orgElementType.setName(new LocaleString(NcEntityTypeUtil.getBosAdminOrgNane()));
        Map<String, Object> accept = new HashMap<>(1);
        accept.put(COMPATIBLE_TYPE, "refbill");
        orgElementType.setAccept(accept);
        Property billEntityIdExProperty = tuple.item2;
        Map<String, Object> billEntityIdExEditor = billEntityIdExProperty.getEditor();
        billEntityIdExEditor.put(DEFAULT, "bos_adminorg");
        Property propsDisplayProperty = tuple.item3;
        Map<String, Object> propsDisplayEditor = propsDisplayProperty.getEditor();
        // Default columns shown for a referenced organization.
        propsDisplayEditor.put(DEFAULT, "name,number");
        return orgElementType;
    }

    /**
     * 创建表单元素类型
     * @param formId  指定表单Id
     * @param title    title
     * @param mulRefElementType 被引用对象
     * @param isSimple 是否简化版
     */
    private ElementType createFormElementType(String formId,String title,
                                              ElementType mulRefElementType, boolean isSimple) {
        // Forms that do not exist produce no element type.
        if(!NcEntityTypeUtil.isFormExist(formId)) {
            return null;
        }
        ThreeTuple<ElementType, Property, Property> tuple = cloneFromMulRefElementType(mulRefElementType);
        ElementType elementType = tuple.item1;
        // For a form id "abc" the id becomes "NoCodeMulRefBillField_abc" and the BillEntityIdEx
        // default becomes "abc".
        elementType.setId(NoCodeMulRefBillField + "_" + formId);
        elementType.setName(new LocaleString(title));
        Map<String, Object> accept = new HashMap<>(1);
        accept.put(COMPATIBLE_TYPE, "refbill");
        elementType.setAccept(accept);
        Property billEntityIdExProperty = tuple.item2;
        Map<String, Object> billEntityIdExEditor = billEntityIdExProperty.getEditor();
        billEntityIdExEditor.put(DEFAULT, formId);

        // 简化版不解析字段信息
        if(isSimple) {
            // The simple variant stops here, so PropsDisplay keeps the template's default.
            return elementType;
        }
        FieldTreeBuilder fieldTreeBuilder = new FieldTreeBuilder(formId);
        // Builds the form's field columns excluding rich text, graphic display, attachment and
        // image upload, bill number and entry fields, limited to the top 5.
        List<ShowColumnInfo> showColumns = fieldTreeBuilder.withoutFieldTypes(
                new FieldTreeBuilder.FieldType [] {
                        FieldTreeBuilder.FieldType.NoCodeRichTextField,
                        FieldTreeBuilder.FieldType.NoCodeGraphicDisplayField,
                        FieldTreeBuilder.FieldType.NoCodeAttachmentUploadField,
                        FieldTreeBuilder.FieldType.NoCodeImageUploadField,
                        FieldTreeBuilder.FieldType.NoCodeBillNoField,
                        FieldTreeBuilder.FieldType.EntryField
                })
                    .withTopColumn(5)
                    .build();
        // With no columns the PropsDisplay default stays as copied from the template.
        if(showColumns == null || showColumns.isEmpty()) {
            return elementType;
        }
        // Joins the ids of visible columns only, stopping after 5; e.g. visible a, hidden b,
        // visible c gives "a,c".
        int cnt = 0;
        StringBuilder sb = new StringBuilder();
        for(ShowColumnInfo showColumn : showColumns) {
            if(!showColumn.isVisible()) {
                continue;
            }
            if(sb.length() > 0) {
                sb.append(",");
            }
            sb.append(showColumn.getId());
            if(++cnt >= 5) {
                break;
            }
        }
        // When no column is visible, PropsDisplay is left unchanged.
        if(sb.length() > 0) {
            // 用解析出的可见字段作为默认显示属性
            Property propsDisplayProperty = tuple.item3;
            Map<String, Object> propsDisplayEditor = propsDisplayProperty.getEditor();
            propsDisplayEditor.put(DEFAULT, sb.toString());
        }

        return elementType;
    }

    /**
     * Copies base type, AP type, package name and each property's scalar fields, and takes shallow
     * copies of non-empty editor, hide and action maps and validator lists, dropping empty
     * validator maps. Returns the clone plus its BillEntityIdEx and PropsDisplay properties, found
     * by case-insensitive name; either is null when the template has no such property, and with
     * duplicate names the last one wins.
     */
    private ThreeTuple<ElementType, Property, Property> cloneFromMulRefElementType(ElementType mulRefElementType) {
        ElementType elementType = new ElementType();
        Property billEntityIdExProperty = null;
        Property propsDisplayProperty = null;
        elementType.setBaseType(mulRefElementType.getBaseType());
        elementType.setApType(mulRefElementType.getApType());
        elementType.setPackageName(mulRefElementType.getPackageName());
        for (Property property : mulRefElementType.getProperties()) {
            Property prop = new Property();
            prop.setName(property.getName());
            prop.setPropertyName(property.getPropertyName());
            prop.setGroupId(property.getGroupId());
            prop.setGroupSubSeq(property.getGroupSubSeq());
            prop.setGroup(property.getGroup());
            final Map<String, Object> editor = property.getEditor();
            if (editor != null && !editor.isEmpty()) {
                // Copying keeps the editor defaults put on a clone out of the template and out of
                // other clones.
                prop.setEditor(new HashMap(editor));
            }
            prop.setDescription(property.getDescription());
            final Map<String, Object> hide = property.getHide();
            if (hide != null && !hide.isEmpty()) {
                prop.setHide(new HashMap(hide));
            }
            final Map<String, Object> action = property.getAction();
            if (action != null && !action.isEmpty()) {
                prop.setAction(new HashMap(action));
            }
            final List<Map<String, Object>> validators = property.getValidators();
            if (validators != null && !validators.isEmpty()) {
                final List<Map<String, Object>> target = new ArrayList<Map<String, Object>>(validators.size());
                for (final Map<String, Object> validator : validators) {
                    if (validator.isEmpty()) {
                        continue;
                    }
                    target.add(new HashMap(validator));
                }
                prop.setValidators(target);
            }
            prop.setSeq(property.getSeq());
            prop.setReadOnly(property.isReadOnly());
            prop.setTag(property.getTag());

            if(BillEntityIdEx.equalsIgnoreCase(prop.getPropertyName())) {
                billEntityIdExProperty = prop;
            }
            if(PropsDisplay.equalsIgnoreCase(prop.getPropertyName())) {
                propsDisplayProperty = prop;
            }
            elementType.getProperties().add(prop);
        }
        return new ThreeTuple<>(elementType, billEntityIdExProperty, propsDisplayProperty);
    }
}
