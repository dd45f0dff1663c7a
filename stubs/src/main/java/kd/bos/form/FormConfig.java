/* Stand-in for the hosting platform: the runtime settings of a form. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final LocaleString caption;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    /** The form's title. */
    public LocaleString getCaption() {
        return caption;
    }
}
