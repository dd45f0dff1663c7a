/* Stand-in for the hosting platform: the runtime settings of forms, from their entity types. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The form's settings; its caption is the entity's display name (else its number). */
    public static FormConfig getFormConfig(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        LocaleString name = type.getDisplayName();
        return new FormConfig(name == null ? new LocaleString(type.getName()) : name);
    }
}
