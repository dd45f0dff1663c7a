/* Stand-in for the hosting platform: the enabled languages; this installation has one, the default. */
package kd.bos.servicehelper.inte;

import java.util.Collections;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public final class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static List<EnabledLang> getMultiLangEnabledLang() {
        return Collections.singletonList(new EnabledLang(Lang.defaultLang().name(), "中文", true));
    }
}
