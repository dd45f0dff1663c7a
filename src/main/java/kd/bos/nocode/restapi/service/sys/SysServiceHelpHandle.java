package kd.bos.nocode.restapi.service.sys;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;

/**
 * Maps the system routes, keyed by the form segment of the URL, to the system services. A request whose
 * form segment names no system service is not handled here.
 */
public class SysServiceHelpHandle {
    @SuppressWarnings("rawtypes")
    private static final Map<String, Function<RestApiParam, RestApiServiceData>> ROUTES = new HashMap<>();

    static {
        ROUTES.put("platform", p -> new SysPlatformServiceImpl().handle(p));
        ROUTES.put("adminorg", p -> new SysAdminOrgServiceImpl().handle(p));
        ROUTES.put("bos_formmeta", p -> new SysFormMetaServiceImpl().handle(p));
        // the menus of an app: their filters read the fields of the runtime menus (bos_devportal_menu)
        ROUTES.put("menu", p -> {
            p.setFormId("bos_devportal_menu");
            return new SysMenuServiceImpl().handle(p);
        });
        ROUTES.put("bos_devportal_bizapp", p -> new SysAppServiceImpl().handle(p));
        // the common services: the first one whose match(tail) is true answers /{app}/common/{tail}
        ROUTES.put("common", p -> SysCommonServiceImpl.handle(p));
        // list views (their entity), the statistics panel settings and the list page sizes
        ROUTES.put(ListSchemaService.ENTITY, p -> new ListSchemaApiServiceImpl().handle(p));
        ROUTES.put("bos_nocode_statconfig", p -> new ListStatConfigServiceImpl().handle(p));
        ROUTES.put("bos_nocode_listpage", p -> new ListPageServiceImpl().handle(p));
        // form access between apps (/{app}/form_auth/{route}), card views and card layouts
        ROUTES.put("form_auth", p -> new FormAuthServiceImpl().handle(p));
        ROUTES.put("bos_nocode_cardschema", p -> new CardSchemaApiServiceImpl().handle(p));
        ROUTES.put("bos_nocode_cardcontainer", p -> new CardContainerServiceImpl().handle(p));
        ROUTES.put("wfmodel", p -> new SysWfModelServiceImpl().handle(p));
        ROUTES.put("rule", p -> new SysRuleServiceImpl().handle(p));
    }

    private SysServiceHelpHandle() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T, R> Pair<Boolean, RestApiServiceData<R>> sysCustomHandle(RestApiParam<T> param) {
        Function<RestApiParam, RestApiServiceData> route = ROUTES.get(param.getFormId());
        if (route == null) {
            return new Pair<>(false, null);
        }
        return new Pair<>(true, (RestApiServiceData<R>) route.apply(param));
    }
}
