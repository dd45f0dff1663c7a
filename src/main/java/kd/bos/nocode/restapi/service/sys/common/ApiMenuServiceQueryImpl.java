/*
 * Serves a navigable tree of API documentation entries for a no-code app. execute takes the part
 * of the request URL after /api_menu and routes on its segments: no segment gives the top menu,
 * "form", "wf" or "appendix" gives a list, and "form/{id}" or "wf/{id}" gives the API leaves for
 * one form or workflow. Every row is a map with a freshly generated id, a localized name, a type
 * and a url. Rows of menu type point back to /api_menu so the client can descend one level per
 * call, while rows of api type point to the api_doc endpoint. The appId query parameter is carried
 * into the urls so each step down stays within the same app, and all rows come back in a single
 * page.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.constant.ApiMenuTypeEnum;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Api说明接口
 */
public class ApiMenuServiceQueryImpl implements QueryRestApiService {

    /**
     * The trailing group is optional and must run to the end of the string, so
     * "/nocode/x/api_menu" and "/api_menu/form/1" match but "/api_menu_x" does not; group 1 then
     * holds "/form/1", or null when nothing follows /api_menu.
     */
    private static final String REGEX = "/api_menu(/.*)?$";

    private static final Pattern PATTERN = Pattern.compile(REGEX);

    private static final String APP_ID = "appId";
    private static final String FORM = "form";
    private static final String WF = "wf";
    private static final String APPENDIX = "appendix";
    private static final String ILLEGAL_URL_PATH = "illegal url path";
    private static final String ID_KEY = "id";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String URL = "url";

    @Override
    public boolean match(String path) {
        // find() rather than matches(), so any prefix before /api_menu is accepted.
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiQueryResult> execute(RestApiQueryParam param) {
        long startTime = System.currentTimeMillis();
        List<Map<String, Object>> rows = Lists.newArrayList();
        String url = param.getRequest().getUrl();
        // Not checked here; the value is passed unchanged to the lookups and url builders below.
        String appId = param.getRequest().getHttpQueryString().get(APP_ID);
        Matcher matcher = PATTERN.matcher(url);
        // If the URL has no /api_menu part, nothing is routed and rows stays the empty list,
        // giving a result with totalCount 0.
        if (matcher.find()) {
            //截取路由  如：/api_menu/form/123456 截取后为：/form/123456
            String router = matcher.group(1);
            // isEmpty also covers the null group when the URL ends at /api_menu, and that case
            // selects the top menu.
            if (StringUtils.isEmpty(router)) {
                rows = getApiMainMenus(appId);
            } else {
                //截取正则后/api_menu   ==/form/123456
                //拆分路由  ==  [form, 123456]
                String[] paths = Splitter.on("/").omitEmptyStrings().splitToList(router).toArray(new String[0]);
                // A bare trailing slash, as in "/api_menu/", leaves router as "/", which is not
                // empty but splits to zero segments, so it falls to the final else and throws.
                if (paths.length == 1) {
                    String path1 = paths[0];
                    if (FORM.equals(path1)) {
                        rows = getFormList(appId);
                    } else if (WF.equals(path1)) {
                        rows = getWfList(appId);
                    } else if (APPENDIX.equals(path1)) {
                        rows = getAppendixInfo();
                    } else {
                        throw new RestApiException(ILLEGAL_URL_PATH);
                    }
                } else if (paths.length == 2) {
                    String path1 = paths[0];
                    String path2 = paths[1];
                    if (FORM.equals(path1)) {
                        rows = getFormApi(appId, path2);
                    } else if (WF.equals(path1)) {
                        rows = getWfApi(appId, path2);
                    } else {
                        throw new RestApiException(ILLEGAL_URL_PATH);
                    }
                } else {
                    throw new RestApiException(ILLEGAL_URL_PATH);
                }
            }
        }
        // Page number and size are echoed from the request, but rows is not sliced, so totalCount
        // equals the row count and lastPage is always true.
        RestApiQueryResult result = new RestApiQueryResult();
        result.setPageNo(param.getPage_no());
        result.setPageSize(param.getPage_size());
        result.setTotalCount(rows.size());
        result.setLastPage(true);
        result.setRows(rows);
        RestApiResponse<RestApiQueryResult> response = new RestApiResponse<>();
        response.setData(result);
        long endTime = System.currentTimeMillis();
        return RestApiServiceData.ofTrue(response, startTime, endTime);
    }

    /**
     * Returns the leaf rows for one workflow: its info page and its trigger API, in that order.
     * Only the trigger url carries appId; the info url identifies the workflow by its model id
     * alone.
     */
    private List<Map<String, Object>> getWfApi(String appId, String wfModelId) {
        List<Map<String, Object>> rows = new ArrayList<>();

        Map<String, Object> wfInfo = new HashMap<>();
        // genStringId runs for every row on every request, so row ids differ from one call to the
        // next.
        wfInfo.put(ID_KEY, ID.genStringId());
        wfInfo.put(NAME, ResManager.loadKDString("流程信息", "ApiMenuServiceQueryImpl_0", "bos-nocode-service"));
        wfInfo.put(TYPE, ApiMenuTypeEnum.api.toString());
        wfInfo.put("apiType", "wfInfo");
        wfInfo.put(URL, "/nocode/v2/nocode_sys/common/api_doc?type=wfInfo&wfModelId=" + wfModelId);

        Map<String, Object> wfTriggerInfo = new HashMap<>();
        wfTriggerInfo.put(ID_KEY, ID.genStringId());
        wfTriggerInfo.put(NAME, ResManager.loadKDString("触发流程", "ApiMenuServiceQueryImpl_1", "bos-nocode-service"));
        wfTriggerInfo.put(TYPE, ApiMenuTypeEnum.api.toString());
        wfTriggerInfo.put("apiType", "standard");
        wfTriggerInfo.put("wfModelId", wfModelId);
        wfTriggerInfo.put(URL, String.format("/nocode/v2/nocode_sys/common/api_doc?type=wfTrigger&wfModelId=%s&appId=%s", wfModelId, appId));
        rows.add(wfInfo);
        rows.add(wfTriggerInfo);
        return rows;
    }

    /**
     * Returns six leaf rows for one form in a fixed order: info, GET query, POST query, add,
     * update, delete. Every row carries formId as its own key, and every row except the info row
     * also passes appId to api_doc.
     */
    private List<Map<String, Object>> getFormApi(String appId, String formId) {
        List<Map<String, Object>> rows = new ArrayList<>();

        Map<String, Object> formInfo = new HashMap<>();
        formInfo.put(ID_KEY, ID.genStringId());
        formInfo.put(NAME, ResManager.loadKDString("表单信息", "ApiMenuServiceQueryImpl_2", "bos-nocode-service"));
        formInfo.put(TYPE, ApiMenuTypeEnum.api.toString());
        formInfo.put("apiType", "formInfo");
        formInfo.put("formId", formId);
        formInfo.put(URL, "/nocode/v2/nocode_sys/common/api_doc?type=formInfo&formId=" + formId);


        Map<String, Object> formGetQuery = new HashMap<>();
        formGetQuery.put(ID_KEY, ID.genStringId());
        formGetQuery.put(NAME, ResManager.loadKDString("查找表单记录 GET", "ApiMenuServiceQueryImpl_3", "bos-nocode-service"));
        formGetQuery.put(TYPE, ApiMenuTypeEnum.api.toString());
        formGetQuery.put("apiType", "standard");
        formGetQuery.put("formId", formId);
        formGetQuery.put(URL, String.format("/nocode/v2/nocode_sys/common/api_doc?type=formGetQuery&appId=%s&formId=%s", appId, formId));

        Map<String, Object> formPostQuery = new HashMap<>();
        formPostQuery.put(ID_KEY, ID.genStringId());
        formPostQuery.put(NAME, ResManager.loadKDString("查找表单记录 POST", "ApiMenuServiceQueryImpl_4", "bos-nocode-service"));
        formPostQuery.put(TYPE, ApiMenuTypeEnum.api.toString());
        formPostQuery.put("apiType", "standard");
        formPostQuery.put("formId", formId);
        formPostQuery.put(URL, String.format("/nocode/v2/nocode_sys/common/api_doc?type=formPostQuery&appId=%s&formId=%s", appId, formId));

        Map<String, Object> formAdd = new HashMap<>();
        formAdd.put(ID_KEY, ID.genStringId());
        formAdd.put(NAME, ResManager.loadKDString("新增表单记录 POST", "ApiMenuServiceQueryImpl_5", "bos-nocode-service"));
        formAdd.put(TYPE, ApiMenuTypeEnum.api.toString());
        formAdd.put("apiType", "standard");
        formAdd.put("formId", formId);
        formAdd.put(URL, String.format("/nocode/v2/nocode_sys/common/api_doc?type=formAdd&appId=%s&formId=%s", appId, formId));

        Map<String, Object> formUpdate = new HashMap<>();
        formUpdate.put(ID_KEY, ID.genStringId());
        formUpdate.put(NAME, ResManager.loadKDString("修改表单记录 POST", "ApiMenuServiceQueryImpl_6", "bos-nocode-service"));
        formUpdate.put(TYPE, ApiMenuTypeEnum.api.toString());
        formUpdate.put("apiType", "standard");
        formUpdate.put("formId", formId);
        formUpdate.put(URL, String.format("/nocode/v2/nocode_sys/common/api_doc?type=formUpdate&appId=%s&formId=%s", appId, formId));

        Map<String, Object> formDelete = new HashMap<>();
        formDelete.put(ID_KEY, ID.genStringId());
        formDelete.put(NAME, ResManager.loadKDString("删除表单记录 POST", "ApiMenuServiceQueryImpl_7", "bos-nocode-service"));
        formDelete.put(TYPE, ApiMenuTypeEnum.api.toString());
        formDelete.put("apiType", "standard");
        formDelete.put("formId", formId);
        formDelete.put(URL, String.format("/nocode/v2/nocode_sys/common/api_doc?type=formDelete&appId=%s&formId=%s", appId, formId));

        rows.add(formInfo);
        rows.add(formGetQuery);
        rows.add(formPostQuery);
        rows.add(formAdd);
        rows.add(formUpdate);
        rows.add(formDelete);
        return rows;
    }

    /**
     * Returns six fixed leaf rows that are the same for every app, so it takes no appId; the rows
     * differ only in name and in the appendix_* type in the url.
     */
    private List<Map<String, Object>> getAppendixInfo() {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> filterInfo = new HashMap<>();
        filterInfo.put(ID_KEY, ID.genStringId());
        filterInfo.put(NAME, ResManager.loadKDString("筛选条件", "ApiMenuServiceQueryImpl_8", "bos-nocode-service"));
        filterInfo.put(TYPE, ApiMenuTypeEnum.api.toString());
        filterInfo.put("apiType", "standard");
        filterInfo.put(URL, "/nocode/v2/nocode_sys/common/api_doc?type=appendix_filter");

        Map<String, Object> orderByInfo = new HashMap<>();
        orderByInfo.put(ID_KEY, ID.genStringId());
        orderByInfo.put(NAME, ResManager.loadKDString("排序条件", "ApiMenuServiceQueryImpl_9", "bos-nocode-service"));
        orderByInfo.put(TYPE, ApiMenuTypeEnum.api.toString());
        orderByInfo.put("apiType", "standard");
        orderByInfo.put(URL, "/nocode/v2/nocode_sys/common/api_doc?type=appendix_order");

        Map<String, Object> compareInfo = new HashMap<>();
        compareInfo.put(ID_KEY, ID.genStringId());
        compareInfo.put(NAME, ResManager.loadKDString("比较符", "ApiMenuServiceQueryImpl_10", "bos-nocode-service"));
        compareInfo.put(TYPE, ApiMenuTypeEnum.api.toString());
        compareInfo.put("apiType", "standard");
        compareInfo.put(URL, "/nocode/v2/nocode_sys/common/api_doc?type=appendix_compare");

        Map<String, Object> errorCodeInfo = new HashMap<>();
        errorCodeInfo.put(ID_KEY, ID.genStringId());
        errorCodeInfo.put(NAME, ResManager.loadKDString("错误码", "ApiMenuServiceQueryImpl_11", "bos-nocode-service"));
        errorCodeInfo.put(TYPE, ApiMenuTypeEnum.api.toString());
        errorCodeInfo.put("apiType", "standard");
        errorCodeInfo.put(URL, "/nocode/v2/nocode_sys/common/api_doc?type=appendix_error");

        Map<String, Object> pictureInfo = new HashMap<>();
        pictureInfo.put(ID_KEY, ID.genStringId());
        pictureInfo.put(NAME, ResManager.loadKDString("图片", "ApiMenuServiceQueryImpl_12", "bos-nocode-service"));
        pictureInfo.put(TYPE, ApiMenuTypeEnum.api.toString());
        pictureInfo.put("apiType", "standard");
        pictureInfo.put(URL, "/nocode/v2/nocode_sys/common/api_doc?type=appendix_picture");

        Map<String, Object> attachmentInfo = new HashMap<>();
        attachmentInfo.put(ID_KEY, ID.genStringId());
        attachmentInfo.put(NAME, ResManager.loadKDString("附件", "ApiMenuServiceQueryImpl_13", "bos-nocode-service"));
        attachmentInfo.put(TYPE, ApiMenuTypeEnum.api.toString());
        attachmentInfo.put("apiType", "standard");
        attachmentInfo.put(URL, "/nocode/v2/nocode_sys/common/api_doc?type=appendix_attachment");

        rows.add(filterInfo);
        rows.add(orderByInfo);
        rows.add(compareInfo);
        rows.add(errorCodeInfo);
        rows.add(pictureInfo);
        rows.add(attachmentInfo);
        return rows;
    }

    private List<Map<String, Object>> getWfList(String appId) {
        // Only processes of kind "NoCodeFlow" for the given app are listed; an app with none
        // yields an empty list and a zero-count result.
        List<ProcessModel> processModels = NoCodeWorkflowServiceHelper.getAllProcesses("NoCodeFlow", appId);
        return processModels.stream().map(processModel -> {
            Map<String, Object> row = new HashMap<>();
            row.put(ID_KEY, ID.genStringId());
            row.put(NAME, processModel.getName().toString());
            row.put(TYPE, ApiMenuTypeEnum.menu.toString());
            // This url leads back into execute as /api_menu/wf/{id}, the two-segment branch that
            // calls getWfApi with this process id.
            row.put(URL, "/nocode/v2/nocode_sys/common/api_menu/wf/" + processModel.getId() + "?appId=" + appId);
            return row;
        }).collect(Collectors.toList());
    }

    /**
     * Lists the app's menus as form menu rows, keeping the order returned by getAppMenus.
     */
    private List<Map<String, Object>> getFormList(String appId) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId);
        return appMetadata.getAppMenus().stream().map(appMenu -> {
            String formId = appMenu.getFormId();
            // Menu entries without a form id are mapped to null here and dropped by the filter
            // below; entries A (form "f1"), B (blank) and C (form "f2") give two rows.
            if (StringUtils.isBlank(formId)) {
                return null;
            }
            Map<String, Object> row = new HashMap<>(8);
            row.put(ID_KEY, ID.genStringId());
            row.put(NAME, appMenu.getName().toString());
            row.put(TYPE, ApiMenuTypeEnum.menu.toString());
            // This url leads back into execute as /api_menu/form/{formId}, which reaches
            // getFormApi.
            row.put(URL, "/nocode/v2/nocode_sys/common/api_menu/form/" + formId + "?appId=" + appId);
            return row;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Builds the top level of the tree: two api leaves (request format and authentication), then
     * three menu nodes for forms, workflows and the appendix.
     */
    private List<Map<String, Object>> getApiMainMenus(String appId) {
        List<Map<String, Object>> rows = new ArrayList<>(8);
        Map<String, Object> requestInfo = new HashMap<>(8);
        requestInfo.put(ID_KEY, ID.genStringId());
        requestInfo.put(NAME, ResManager.loadKDString("请求格式", "ApiMenuServiceQueryImpl_14", "bos-nocode-service"));
        requestInfo.put(TYPE, ApiMenuTypeEnum.api.toString());
        requestInfo.put("apiType", "request_info");
        requestInfo.put(URL, "/nocode/v2/nocode_sys/common/api_doc?type=request_info");

        Map<String, Object> auth = new HashMap<>(8);
        auth.put(ID_KEY, ID.genStringId());
        auth.put(NAME, ResManager.loadKDString("认证 GET", "ApiMenuServiceQueryImpl_15", "bos-nocode-service"));
        auth.put(TYPE, ApiMenuTypeEnum.api.toString());
        auth.put("apiType", "standard");
        auth.put(URL, "/nocode/v2/nocode_sys/common/api_doc?type=auth");

        Map<String, Object> formInfo = new HashMap<>();
        formInfo.put(ID_KEY, ID.genStringId());
        formInfo.put(NAME, ResManager.loadKDString("表单", "ApiMenuServiceQueryImpl_16", "bos-nocode-service"));
        formInfo.put(TYPE, ApiMenuTypeEnum.menu.toString());
        // The form and workflow menu urls carry appId because those lists are loaded per app; the
        // appendix url below leaves it out because getAppendixInfo does not use the app.
        formInfo.put(URL, "/nocode/v2/nocode_sys/common/api_menu/form?appId=" + appId);

        Map<String, Object> wfInfo = new HashMap<>();
        wfInfo.put(ID_KEY, ID.genStringId());
        wfInfo.put(NAME, ResManager.loadKDString("流程", "ApiMenuServiceQueryImpl_17", "bos-nocode-service"));
        wfInfo.put(TYPE, ApiMenuTypeEnum.menu.toString());
        wfInfo.put(URL, "/nocode/v2/nocode_sys/common/api_menu/wf?appId=" + appId);

        Map<String, Object> appendixInfo = new HashMap<>();
        appendixInfo.put(ID_KEY, ID.genStringId());
        appendixInfo.put(NAME, ResManager.loadKDString("附录", "ApiMenuServiceQueryImpl_18", "bos-nocode-service"));
        appendixInfo.put(TYPE, ApiMenuTypeEnum.menu.toString());
        appendixInfo.put(URL, "/nocode/v2/nocode_sys/common/api_menu/appendix");
        rows.add(requestInfo);
        rows.add(auth);
        rows.add(formInfo);
        rows.add(wfInfo);
        rows.add(appendixInfo);
        return rows;
    }
}
