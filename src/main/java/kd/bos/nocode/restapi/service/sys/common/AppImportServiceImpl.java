/*
 * Imports a no-code application from an uploaded zip, or previews it before import. execute checks
 * that the user may create apps and takes the file path from the first data row. It then either
 * runs preImportApp, which reads only the archive's config.json and returns the name, description,
 * image and whether the archive holds data, or passes the whole request to
 * AppServiceHelper.importAppFromZip and returns the new appId in extra. Both paths return one save
 * result wrapped in a response timed from the start of execute.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.api.SaveRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiResponse;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;
import kd.bos.nocode.restapi.api.result.RestApiSaveResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Maps;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.sys.helper.AppServiceHelper;
import kd.bos.nocode.utils.NoCodePermHelper;

/**
 * 应用导入接口
 */

public class AppImportServiceImpl implements SaveRestApiService {

    /**
     * Matched with find(), so any path containing this text matches, including longer ones such as
     * "/app_import_x".
     */
    private final static String REGEX = "/app_import";

    private static final Pattern PATTERN = Pattern.compile(REGEX);

    private static final Log logger = LogFactory.getLog(AppImportServiceImpl.class);

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public RestApiServiceData<RestApiSaveResult> execute(RestApiSaveParam param) {
        long start = System.currentTimeMillis();

        // The permission check runs before the request body is read, so a user without the right
        // gets this error even when no file is sent.
        boolean check = NoCodePermHelper.checkUserAppCreateInNoCode();
        if (!check) {
            throw new RestApiException(ResManager.loadKDString("您没有权限创建应用", "AppImportServiceImpl_0", "bos-nocode-service"));
        }
        // Only the first data row is read; any further rows are ignored.
        Map<String, Object> map = param.getDataList().get(0);
        Object file = map.get("file");
        // A null file, or one whose string form is empty, skips both branches and ends in the else
        // below.
        if (file != null && !StringUtil.isEmpty(file.toString())) {
            // The flag must be "true", as a string or a boolean. Any other value, or a missing one, runs
            // the full import.
            String pre = String.valueOf(map.getOrDefault("pre", "false"));
            RestApiSaveResult result = new RestApiSaveResult();
            if ("true".equals(pre)) {
                preImportApp(file.toString(), result);
            } else {
                String appId = AppServiceHelper.importAppFromZip(param);
                result.setExtra(Maps.of("appId", appId));
            }
            RestApiResponse<RestApiSaveResult> response = new RestApiResponse<>();
            response.setData(result);
            return RestApiServiceData.ofTrue(response, start, System.currentTimeMillis());
        } else {
            logger.debug("文件路径不可为空");
            throw new RestApiException(ResManager.loadKDString("可能存在文件内容缺失等问题，请尝试重新导入", "AppImportServiceImpl_1", "bos-nocode-service"));
        }
    }

    /**
     * Reads the zip named by path from the attachment file service without importing anything, and
     * puts name, description, image and withData into result's extra.
     */
    private void preImportApp(String path, RestApiSaveResult result) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(path);
             ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            JSONObject config = null;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only an entry named exactly config.json at the archive root is parsed; read on
                // the ZipInputStream stops at the end of the current entry, so the loop copies
                // only this entry's bytes.
                if ("config.json".equals(entry.getName())) {
                    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            bos.write(buffer, 0, len);
                        }
                        config = JSONObject.parseObject(bos.toString("UTF-8"));
                    }
                }
            }
            if (config == null) {
                throw new RestApiException(ResManager.loadKDString("可能存在文件内容缺失等问题，请尝试重新导入", "AppImportServiceImpl_1", "bos-nocode-service"));
            }
            Map<String, Object> row = new HashMap<>();
            String appName = config.getString("appName");
            row.put("name", appName);

            String desc = config.getString("description");
            row.put("description", desc);

            String image = config.getString("image");
            row.put("image", image);
            // withData depends only on whether the datas key is present, not on its value.
            boolean withData = config.containsKey("datas");
            row.put("withData", withData);
            result.setExtra(row);

        } catch (Exception e) {
            logger.warn(e);
            throw new RestApiException(ResManager.loadKDString("可能存在文件内容缺失等问题，请尝试重新导入", "AppImportServiceImpl_1", "bos-nocode-service"));
        }
    }
}
