/* Stand-in for the hosting platform: the internationalisation service. */
package kd.bos.inte.api;

import java.util.List;

import kd.bos.servicehelper.inte.InteServiceHelper;

public interface IInteService {
    /** The enabled languages, the default first. */
    default List<EnabledLang> getMultiLangEnabledLang() {
        return InteServiceHelper.getMultiLangEnabledLang();
    }

    /** The service as the lookup makes it. */
    class Impl implements IInteService {
    }
}
