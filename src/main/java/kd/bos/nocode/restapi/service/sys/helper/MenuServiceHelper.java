package kd.bos.nocode.restapi.service.sys.helper;

import java.util.Optional;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Reads the menus of no-code apps.
 */
public class MenuServiceHelper {
    private MenuServiceHelper() {
    }

    /** The image of the app's menu that opens the form: the "image" of the menu's parameter {"image": ...}. */
    public static Optional<String> getMenuImage(String appId, String formId) {
        AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(appId);
        if (app == null || formId == null) {
            return Optional.empty();
        }
        for (AppMenuElement menu : app.getAppMenus()) {
            String parameter = menu.getParameter();
            if (formId.equals(menu.getFormId()) && parameter != null && !parameter.trim().isEmpty()) {
                try {
                    JSONObject json = JSON.parseObject(parameter);
                    if (json != null && json.getString("image") != null) {
                        return Optional.of(json.getString("image"));
                    }
                } catch (JSONException e) {
                    // a parameter that is not JSON holds no image
                }
            }
        }
        return Optional.empty();
    }
}
