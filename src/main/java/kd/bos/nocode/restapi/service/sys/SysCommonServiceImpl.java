/*
 * Routes system REST requests to a registered handler. A static block fills a map keyed by request
 * kind ("query", "save", "print") with ordered lists of service instances. handle picks a list by
 * the runtime class of the parameter, then asks each service in turn whether it matches the router
 * path taken from the request URL. The first matching service executes the request and its result
 * is returned; if no branch or service applies, a RestApiException is thrown. The registry is
 * built once at class load and only read afterwards.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.nocode.restapi.api.PrintRestApiService;
import kd.bos.nocode.restapi.api.QueryRestApiService;
import kd.bos.nocode.restapi.api.RestApiService;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiPrintParam;
import kd.bos.nocode.restapi.api.params.RestApiQueryParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.customimport.CustomImportServiceImpl;
import kd.bos.nocode.restapi.service.impt.ExcelCreateFormSaveApiServiceImpl;
import kd.bos.nocode.restapi.service.impt.ExcelCreatePreviewApiServiceImpl;
import kd.bos.nocode.restapi.service.impt.ImportDataServiceImpl;
import kd.bos.nocode.restapi.service.print.PrintRestApiServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.ApiDocServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ApiDocServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.ApiMenuServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.AppImportServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.BizButtonQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListCommonConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListConfigQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ListConfigSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.ListExportServiceImpl;
import kd.bos.nocode.restapi.service.sys.common.PermissionQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.RefBillQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ShareServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.ShareServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.SvgServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.TemplateInfoServiceQueryImpl;
import kd.bos.nocode.restapi.service.sys.common.TemplateInfoServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.ThemeServiceSaveImpl;
import kd.bos.nocode.restapi.service.sys.common.UserServiceQueryImpl;

public class SysCommonServiceImpl {
    /**
     * Private constructor, because all access goes through the static handle method.
     */
    private SysCommonServiceImpl() {

    }

    /**
     * key:type
     * value: RestApiService
     */
    private static final Map<String, List<? extends RestApiService>> CONTAINER = new HashMap<>(8);

    // 查询类型
    private static final String QUERY = "query";

    // 操作类型
    private static final String SAVE = "save";

    // 打印类型
    private static final String PRINT = "print";


    static {
        // The double cast through the raw List lets a typed list be stored in the wildcard map and
        // filled with concrete services; handle later casts it back to the same element type.
        List<QueryRestApiService> queryRestApiServices = (List<QueryRestApiService>) (List) CONTAINER.computeIfAbsent(QUERY, s -> new ArrayList<>());
        // Order within each list is match order: handle stops at the first service whose match
        // accepts the router, so an earlier entry wins whenever two services accept the same path.
        queryRestApiServices.add(new SvgServiceQueryImpl());
        queryRestApiServices.add(new ListConfigQueryImpl());
        queryRestApiServices.add(new BizButtonQueryImpl());
        queryRestApiServices.add(new ShareServiceQueryImpl());
        queryRestApiServices.add(new TemplateInfoServiceQueryImpl());
        queryRestApiServices.add(new ListCommonConfigQueryImpl());
        queryRestApiServices.add(new PermissionQueryImpl());
        queryRestApiServices.add(new UserServiceQueryImpl());
        queryRestApiServices.add(new ExcelCreatePreviewApiServiceImpl()); // excel建单
        queryRestApiServices.add(new RefBillQueryImpl());
        queryRestApiServices.add(new ApiDocServiceQueryImpl());
        //租户Api文档菜单
        queryRestApiServices.add(new ApiMenuServiceQueryImpl());
        // Save services go under the SAVE key and are tried only for RestApiSaveParam requests.
        List<SaveRestApiService> saveRestApiServices = (List<SaveRestApiService>) (List) CONTAINER.computeIfAbsent(SAVE, s -> new ArrayList<>());
        saveRestApiServices.add(new ListConfigSaveImpl());
        saveRestApiServices.add(new ListExportServiceImpl());
        saveRestApiServices.add(new ShareServiceSaveImpl());
        saveRestApiServices.add(new ImportDataServiceImpl());
        saveRestApiServices.add(new CustomImportServiceImpl());
        saveRestApiServices.add(new ThemeServiceSaveImpl());
        saveRestApiServices.add(new TemplateInfoServiceSaveImpl());
        saveRestApiServices.add(new ExcelCreateFormSaveApiServiceImpl());
        saveRestApiServices.add(new AppImportServiceImpl());
        saveRestApiServices.add(new ApiDocServiceSaveImpl());
        // The print list holds a single service and is used only for RestApiPrintParam requests.
        List<PrintRestApiService> printRestApiServices = (List<PrintRestApiService>) (List) CONTAINER.computeIfAbsent(PRINT, s -> new ArrayList<>());
        printRestApiServices.add(new PrintRestApiServiceImpl());

    }

    /**
     * The matched service's result is returned through an unchecked cast to RestApiServiceData<R>,
     * so R must agree with what the chosen service actually produces.
     */
    public static <T, R> RestApiServiceData<R> handle(RestApiParam<T> param) {
        String router = getRouter(param);

        // A parameter type with no branch here, or a request whose list has no matching service,
        // falls through to the exception below.
        if (param instanceof RestApiQueryParam) {
            for (QueryRestApiService service : (List<QueryRestApiService>) CONTAINER.get(QUERY)) {
                if (service.match(router)) {
                    return (RestApiServiceData<R>) service.execute((RestApiQueryParam) param);
                }
            }
        } else if (param instanceof RestApiSaveParam) {
            for (SaveRestApiService service : (List<SaveRestApiService>) CONTAINER.get(SAVE)) {
                if (service.match(router)) {
                    return (RestApiServiceData<R>) service.execute((RestApiSaveParam) param);
                }
            }
        } else if (param instanceof RestApiPrintParam) {
            for (PrintRestApiService service : (List<PrintRestApiService>) CONTAINER.get(PRINT)) {
                if (service.match(router)) {
                    return (RestApiServiceData<R>) service.execute((RestApiPrintParam) param);
                }
            }
        }
        // The exception carries a localized message loaded from the bos-nocode-service resource
        // bundle.
        throw new RestApiException(ResManager.loadKDString("请求不支持", "SysCommonServiceImpl_0", "bos-nocode-service"));
    }

    /**
     * The router is the part of the URL after the last occurrence of "appNumber/formId". For
     * example, appNumber "app1", formId "form1" and URL ".../app1/form1/svg" give code
     * "app1/form1" and router "/svg". Using lastIndexOf means an earlier repeat of the same text
     * in the URL is ignored.
     */
    private static String getRouter(RestApiParam param) {
        String url = param.getRequest().getUrl();
        String code = param.getAppNumber() + "/" + param.getFormId();
        return url.substring(url.lastIndexOf(code) + code.length());
    }

}
