/* Stand-in for the hosting platform: an opened form with its data model. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    /** Opens the form the parameter names: its model is made over the form's entity type. */
    void initialize(FormShowParameter parameter);

    IDataModel getModel();
}
