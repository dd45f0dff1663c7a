/*
 * Creates a disabled NoCodeModel form in an app through createModel, then adds one field per
 * response parameter to the form's root. It returns the id generated here. A failed save throws
 * RestApiException carrying the serialized save result. A designer error message, or an
 * unsupported field type, also throws RestApiException.
 */
package kd.bos.nocode.wf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.constant.CommonConstants;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeDateFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeTextFieldAp;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.sys.SysFormMetaServiceImpl;
import kd.bos.nocode.utils.FormMetaUtil;

/**
 * 无代码流程表单服务
 */
public class WfFormMetaService extends SysFormMetaServiceImpl.FormMetaServiceSaveImpl {
    /**
     * 创建表单，返回表单id
     *
     * @param appId          appId
     * @param responseParams 节点返回参数
     * @return entityMetaId
     */
    public String createForm(String appId, List<Map<String, String>> responseParams) {
        // 创建基础模型
        Map<String, Object> parameters = new HashMap<>(16);
        parameters.put("bizappid", appId);
        parameters.put("name", CommonConstants.getNocodeWfTmpFormName());
        // The generated id is both the model id and the return value; the fields are added under
        // the number reported by the save result.
        String id = FormMetaUtil.genIdUrlFriendly();
        parameters.put("id", id);
        parameters.put("modelType", "NoCodeModel");
        parameters.put("enabled", Boolean.FALSE);


        RestApiSaveItemData saveItemData = new RestApiSaveItemData();
        createModel(parameters, saveItemData);

        // 新增结果判断
        if (saveItemData.isBillStatus()) {
            // 表单创建成功
            String formId = saveItemData.getNumber();
            // Runs only after a successful save, so every field is attached to a form that already
            // exists.
            addFieldItem(formId, responseParams);
            return id;

        } else {
            throw new RestApiException(SerializationUtils.toJsonString(saveItemData));
        }
    }

    /**
     * 添加表单字段
     *
     * @param formId         formId
     * @param responseParams responseParams
     */
    private void addFieldItem(String formId, List<Map<String, String>> responseParams) {
        // LinkedHashMap keeps responseParams order when the fields are handed to
        // addFields2RootPrepend.
        Map<Field<?>, FieldAp> field2FieldAp = new LinkedHashMap<>(responseParams.size());
        for (Map<String, String> field : responseParams) {
            addField(field2FieldAp, field);
        }

        // Any non-empty message counts as failure and becomes the exception text.
        String errMsg = new NoCodeDesignerData().addFields2RootPrepend(formId, field2FieldAp);
        if (StringUtils.isNotEmpty(errMsg)) {
            throw new RestApiException(errMsg);
        }
    }

    /**
     * Reads "name" as the field key, "fieldName" as the display name and "fieldType" as one of
     * text, number or date, compared case-insensitively; fieldType must be present.
     */
    private void addField(Map<Field<?>, FieldAp> field2FieldAp, Map<String, String> field) {
        String number = field.get("name");
        String name = field.get("fieldName");
        String type = field.get("fieldType");
        Object commonField;
        Object fieldAp;
        // One id is shared by the Field id, the FieldAp id and the FieldAp fieldId, which is what
        // links the two objects.
        String id = Uuid16.create().toString();
        // 字段类型转化
        if (type.equalsIgnoreCase("text")) {
            // 文本
            NoCodeTextField textField = new NoCodeTextField();
            // Text fields allow up to 2000 characters.
            textField.setMaxLength(2000);
            commonField = textField;
            fieldAp = new NoCodeTextFieldAp();
        } else if (type.equalsIgnoreCase("number")) {
            // 数字
            commonField = new NoCodeDecimalField();
            fieldAp = new NoCodeFieldAp();
        } else if (type.equalsIgnoreCase("date")) {
            // A missing formatType falls back to "0".
            String formatType = field.getOrDefault("formatType", "0");
            // 日期
            NoCodeDateField noCodeDateField = new NoCodeDateField();
            noCodeDateField.setFormatType(formatType);
            commonField = noCodeDateField;
            fieldAp = new NoCodeDateFieldAp();
        } else {
            // 不支持的字段类型
            throw new RestApiException(ResManager.loadKDString("无效的字段类型：%s", "WfFormMetaService_0", "BOS_NOCODE", type));
        }
        ((Field) commonField).setId(id);
        ((Field) commonField).setKey(number);
        ((Field) commonField).setName(new LocaleString(name));
        ((FieldAp) fieldAp).setId(id);
        ((FieldAp) fieldAp).setFieldId(id);
        ((FieldAp) fieldAp).setField((Field) commonField);
        ((FieldAp) fieldAp).setKey(number);
        ((FieldAp) fieldAp).setName(new LocaleString(name));
        // Each call creates new Field objects, so entries with the same key are not merged in the
        // map.
        field2FieldAp.put(((Field<?>) commonField), (FieldAp) fieldAp);
    }
}
