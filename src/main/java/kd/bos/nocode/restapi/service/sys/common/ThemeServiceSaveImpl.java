/*
 * Saves the current user's platform theme settings. The request body is serialized to JSON and
 * stored in the bos_nocode_theme_config record whose uid is the current user, and a new record is
 * created when none is found. Only the platform name is validated, by length.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiQuerySingleResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ThemeServiceSaveImpl implements SaveRestApiService {

    private final static Log logger= LogFactory.getLog(ThemeServiceSaveImpl.class);
    private final static String REGEX = "/theme/?";

    private final static Pattern PATTERN = Pattern.compile(REGEX);
    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData execute(RestApiSaveParam param) {
        RestApiResponse<RestApiQuerySingleResult> response = new RestApiResponse<>();
        long start = System.currentTimeMillis();
        // The platform-management check runs before any data is read or written.
        NoCodePermHelper.verifyPlatManage();
        Map<String,Object> config = param.getRequest().getData();
        String name = (String) config.get("platformName");
        // A platformName longer than 12 characters is rejected; an empty or missing name is
        // accepted.
        if (StringUtils.isNotEmpty(name) && name.length()>12){
            throw new RestApiException(ResManager.loadKDString("平台名称不合法",
                "ThemeServiceSaveImpl_0", "bos-nocode-service", new Object[0]));
        }
        // The whole request map is stored as one JSON string, not only platformName.
        String json = JSONObject.toJSONString(config);
        long uid = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("uid", "=",uid);
        // Reuses the user's existing record when one is found, so a repeat save overwrites its
        // config instead of adding another record.
        DynamicObject info = BusinessDataServiceHelper.loadSingle("bos_nocode_theme_config",new QFilter[]{filter});
        if (info == null) {
            info = BusinessDataServiceHelper.newDynamicObject("bos_nocode_theme_config");
        }
        info.set("uid",uid);
        info.set("config",json);

        SaveServiceHelper.save(new DynamicObject[]{info});

        RestApiQuerySingleResult result = new RestApiQuerySingleResult();
        result.setTotalCount(1);
        response.setData(result);
        // Unlike the query services, this passes the elapsed milliseconds rather than a start/end
        // pair.
        return RestApiServiceData.ofTrue(response, System.currentTimeMillis() - start);
    }
}
