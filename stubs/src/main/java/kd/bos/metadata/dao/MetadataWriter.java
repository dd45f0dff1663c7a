/* Stand-in for the hosting platform: writes a form's design back to the metadata store. */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataWriter {
    private final String modelType;

    /** A writer of designs of that model type ("NoCodeModel"). */
    public MetadataWriter(String modelType) {
        this.modelType = modelType;
    }

    /** Stores the form with its entity design and rebuilds its runtime type. */
    public void save(boolean checkVersion, FormMetadata form, EntityMetadata entity) {
        if (form.getModelType() == null) {
            form.setModelType(modelType);
        }
        form.setEntityMetadata(entity);
        MetadataDao.save(form);
    }
}
