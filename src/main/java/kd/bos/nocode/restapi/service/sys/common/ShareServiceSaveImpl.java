/*
 * Serves the REST share route: each posted item names a form and an optional list view, and gets
 * back the id of a share row. The form number is resolved first, then the form's existence and the
 * caller's view permission are checked, then an existing share is looked up. Only when none is
 * found is a new row created. Items are handled in order, and each save is separate, so a failure
 * on a later item leaves the shares of earlier items saved.
 */
package kd.bos.nocode.restapi.service.sys.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.FuncPermItemEnum;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * POST .../common/share {data:[{formId[, schemaId]}]}: shares the list of a form (with a list view)
 * that the current user may view. The share (bos_nocode_share) gets an id that opens the list to anyone
 * (GET /nocode/v2/{app}/{formId}?shareId=...); a list the user shared before keeps its id. One item per row,
 * its id the share's.
 */
public class ShareServiceSaveImpl implements SaveRestApiService {
    /**
     * Package-visible so other classes of this package can use the same entity name.
     */
    static final String ENTITY = "bos_nocode_share";
    private static final Pattern ROUTE = Pattern.compile("^/share/?$");

    @Override
    public boolean match(String router) {
        return ROUTE.matcher(router).find();
    }

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        long start = System.currentTimeMillis();
        long userId = RequestContext.get().getCurrUserId();
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> data : param.getDataList()) {
            // The posted formId is required and is mapped to its real bill entity number, so that
            // number is what gets stored and matched.
            String formId = NcEntityTypeUtil.getRealBillEntityNumber(ListConfigQueryImpl.required((String) data.get("formId"), "formId"));
            // A missing schemaId becomes "" rather than null, so a share without a view is stored
            // and looked up under the same value each time.
            String schemaId = data.get("schemaId") == null ? "" : String.valueOf(data.get("schemaId"));
            if (!NcEntityTypeUtil.isFormExist(formId)) {
                throw new RestApiException(ResManager.loadKDString("表单不存在", "ShareServiceSaveImpl_0", "bos-nocode-service"));
            }
            // Runs before any lookup or save, so no share row is ever created for a form the
            // caller may not view.
            NoCodePermHelper.verifyFuncPerm(FuncPermItemEnum.view, formId);
            // Form, schema and creator together identify a share, so each user gets a separate
            // share of the same list.
            QFilter same = new QFilter("formid", "=", formId).and(new QFilter("schemaid", "=", schemaId)).and(new QFilter("creator", "=", userId));
            DynamicObject share = BusinessDataServiceHelper.loadSingle(ENTITY, "id", new QFilter[]{same});
            if (share == null) {
                share = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                // A random UUID with its four dashes removed, giving a 32-character hex id.
                share.set("id", UUID.randomUUID().toString().replace("-", ""));
                share.set("appid", FormMetaUtil.getAppIdByFormId(formId));
                share.set("formid", formId);
                share.set("schemaid", schemaId);
                share.set("creator", userId);
                SaveServiceHelper.save(new DynamicObject[]{share});
            }
            ids.add(share.getString("id"));
        }
        // The collected ids keep the order of the posted items, and the start time goes to the
        // shared answer builder.
        return ListConfigSaveImpl.saved(ids, start);
    }
}
