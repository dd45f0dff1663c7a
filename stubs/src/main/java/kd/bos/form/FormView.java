/* Stand-in for the hosting platform: a form view without a client. */
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.EntityDataModel;
import kd.bos.entity.datamodel.IDataModel;

public class FormView implements IFormView {
    private IDataModel model;

    @Override
    public void initialize(FormShowParameter parameter) {
        model = new EntityDataModel(EntityMetadataCache.getDataEntityType(parameter.getFormId()));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }
}
