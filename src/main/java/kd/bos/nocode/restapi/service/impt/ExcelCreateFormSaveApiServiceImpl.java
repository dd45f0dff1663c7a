/*
 * Runs in two stages. It first resolves the app, verifies manage rights, checks the template and
 * checks the menu count, once for the whole request and before any form is made. Then each data
 * entry is checked on its own: fields first, then name. A bad entry becomes a failed item and the
 * loop moves to the next entry, so there is one item per entry, in input order. A good entry gets
 * its form model created, and its fields are added to that form only if the creation succeeded.
 */
package kd.bos.nocode.restapi.service.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDecimalField;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeTextField;
import kd.bos.nocode.ext.metadata.form.control.NoCodeDateFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeFieldAp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeTextFieldAp;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.sys.SysFormMetaServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * POST .../{appNumber}/common/excel_create {data:[{name, fields:[{name, fieldName, fieldType[, formatType]}][, menuInfo]}]}:
 * creates, in the app the URL names (its managers; not a template app), a form per row with the fields the
 * Excel preview proposed (key, caption; text, number or date), made as the process forms are
 * (SysFormMetaServiceImpl.FormMetaServiceSaveImpl.createModel, then NoCodeDesignerData.addFields2RootPrepend),
 * with a menu when menuInfo is given. One item {id, number, billStatus, errors} per row.
 */
public class ExcelCreateFormSaveApiServiceImpl implements SaveRestApiService {
    /**
     * The anchors let "/excel_create" and "/excel_create/" match but not "/excel_create/preview".
     */
    private static final Pattern ROUTE = Pattern.compile("^/excel_create/?$");
    /**
     * A lower-case letter followed by up to 29 lower-case letters, digits or underscores, so keys
     * are 1 to 30 characters; "Amount" and "1a" are refused.
     */
    private static final Pattern KEY = Pattern.compile("[a-z][a-z0-9_]{0,29}");
    /**
     * Longer names are cut to 47 characters plus "...", so a 60-character name is stored as
     * exactly 50.
     */
    private static final int MAX_NAME = 50;

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    @SuppressWarnings("unchecked")
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        // Used to report the elapsed time on both returns.
        long start = System.currentTimeMillis();
        String appId = BizAppServiceHelp.getAppIdByAppNumber(param.getAppNumber());
        NoCodePermHelper.verifyManage(appId);
        NoCodeTemplateUtil.templateCheck(param);
        RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
        // A non-blank message fails the whole request with an empty response, before any entry is
        // read.
        String menuError = FormMetaUtil.checkMenuCount();
        if (StringUtils.isNotBlank(menuError)) {
            return RestApiServiceData.ofFalse(RestApiErrorCode.ERROR.getStatusCode(), menuError, response, System.currentTimeMillis() - start);
        }
        List<RestApiSaveItemData> items = new ArrayList<>();
        for (Map<String, Object> data : param.getDataList()) {
            Map<Field<?>, FieldAp> fields;
            String name;
            // Only RestApiException is caught here. The failed item carries that error and no form
            // is created for the entry.
            try {
                fields = toFields((List<Map<String, Object>>) data.get("fields"));
                // The name is trimmed before cleanXSSParam, and the same cleaned text is then
                // shortened below if it is too long.
                name = StringUtil.cleanXSSParam(ListConfigQueryImpl.required((String) data.get("name"), "name").trim());
            } catch (RestApiException e) {
                RestApiSaveItemData failed = new RestApiSaveItemData();
                failed.setBillStatus(false);
                failed.addError(e);
                items.add(failed);
                continue;
            }
            Map<String, Object> parameters = new HashMap<>();
            // A new id is generated for each entry.
            parameters.put("id", FormMetaUtil.genIdUrlFriendly());
            parameters.put("name", name.length() > MAX_NAME ? name.substring(0, MAX_NAME - 3) + "..." : name);
            parameters.put("bizappid", appId);
            // menuInfo is copied only when it is a Map; any other value is ignored and no menu is
            // asked for.
            if (data.get("menuInfo") instanceof Map) {
                parameters.put("menuInfo", new HashMap<>((Map<String, Object>) data.get("menuInfo")));
            }
            RestApiSaveItemData item = new RestApiSaveItemData();
            // createModel fills the item with its status, number and errors. The fields are then
            // added to the form with that number.
            new SysFormMetaServiceImpl.FormMetaServiceSaveImpl().createModel(parameters, item);
            if (item.isBillStatus()) {
                String error = new NoCodeDesignerData().addFields2RootPrepend(item.getNumber(), fields);
                // A non-null return is error text; it turns the created item into a failed one.
                if (error != null) {
                    item.setBillStatus(false);
                    item.addError(new RestApiException(error));
                }
            }
            items.add(item);
        }
        response.setData(RestApiSaveResult.of(items));
        // The request succeeds only when every item succeeded. An empty data list gives no items,
        // and allMatch then returns true.
        return RestApiServiceData.of(items.stream().allMatch(RestApiSaveItemData::isBillStatus), response, System.currentTimeMillis() - start);
    }

    /** The fields with their layout controls, in the given order; refused when one is not right. */
    private static Map<Field<?>, FieldAp> toFields(List<Map<String, Object>> fields) {
        // A null or empty field list refuses the whole entry.
        if (fields == null || fields.isEmpty()) {
            throw new RestApiException(ResManager.loadKDString("字段不能为空", "ExcelCreateFormSaveApiServiceImpl_0", "bos-nocode-service"));
        }
        Map<Field<?>, FieldAp> field2Ap = new LinkedHashMap<>();
        // Holds the keys seen so far, so a repeated key fails add and is refused.
        Set<String> keys = new LinkedHashSet<>();
        for (Map<String, Object> spec : fields) {
            String key = String.valueOf(spec.get("name"));
            String caption = spec.get("fieldName") == null ? "" : spec.get("fieldName").toString().trim();
            String type = String.valueOf(spec.get("fieldType"));
            // The first bad spec refuses the whole list, so no entry gets only part of its fields.
            if (!KEY.matcher(key).matches() || !keys.add(key) || caption.isEmpty()) {
                throw new RestApiException(ResManager.loadKDString("字段标识或名称无效：%s", "ExcelCreateFormSaveApiServiceImpl_1", "bos-nocode-service", key));
            }
            Field<?> field;
            FieldAp ap;
            // Types are matched ignoring case, so "Text" and "TEXT" both make a text field.
            if ("text".equalsIgnoreCase(type)) {
                NoCodeTextField text = new NoCodeTextField();
                text.setMaxLength(2000);
                field = text;
                ap = new NoCodeTextFieldAp();
            } else if ("number".equalsIgnoreCase(type)) {
                field = new NoCodeDecimalField();
                ap = new NoCodeFieldAp();
            } else if ("date".equalsIgnoreCase(type)) {
                NoCodeDateField date = new NoCodeDateField();
                // A date without formatType gets "0"; the preview sends "1" for a column holding
                // times.
                date.setFormatType(spec.get("formatType") == null ? "0" : spec.get("formatType").toString());
                field = date;
                ap = new NoCodeDateFieldAp();
            } else {
                // Any type other than text, number or date refuses the whole list.
                throw new RestApiException(ResManager.loadKDString("无效的字段类型：%s", "ExcelCreateFormSaveApiServiceImpl_2", "bos-nocode-service", type));
            }
            // One generated id is shared by the field and its layout control, so setFieldId ties
            // the control to the field.
            String id = ID.genStringId();
            field.setId(id);
            field.setKey(key);
            field.setName(new LocaleString(caption));
            ap.setId(id);
            ap.setFieldId(id);
            ap.setField(field);
            ap.setKey(key);
            ap.setName(new LocaleString(caption));
            field2Ap.put(field, ap);
        }
        return field2Ap;
    }
}
