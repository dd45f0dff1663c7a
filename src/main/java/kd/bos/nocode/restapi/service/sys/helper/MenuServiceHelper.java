package kd.bos.nocode.restapi.service.sys.helper;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * Reads the menus of apps.
 */
public final class MenuServiceHelper {
    private MenuServiceHelper() {
    }

    /** The image of the app's first menu that opens the form (its parameter {"image": ...}), if one has an image. */
    @SuppressWarnings("unchecked")
    public static Optional<Object> getMenuImage(String appId, String formId) {
        AppMetadata app = appId == null ? null : AppMetaServiceHelper.loadAppMetadataById(appId);
        if (app == null) {
            return Optional.empty();
        }
        for (AppMenuElement menu : app.getAppMenus()) {
            if (formId.equals(menu.getFormId()) && StringUtils.isNotBlank(menu.getParameter())) {
                Object image = SerializationUtils.fromJsonString(menu.getParameter(), Map.class).get("image");
                if (image != null) {
                    return Optional.of(image);
                }
            }
        }
        return Optional.empty();
    }
}
