/* Stand-in for the hosting platform: the export service. */
package kd.bos.mservice.svc.expt;

import java.util.Collections;
import java.util.Map;

public interface IExportService {
    /** Which languages (lower-case code to on/off) the form's exports hold; empty: all enabled ones. */
    default Map<String, Boolean> getSettingOfMultilang(String formId) {
        return Collections.emptyMap();
    }

    /** The service as the lookup makes it. */
    class Impl implements IExportService {
    }
}
