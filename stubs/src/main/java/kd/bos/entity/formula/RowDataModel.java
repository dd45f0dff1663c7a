/* Stand-in for the hosting platform: a form's data model seen from one entity (the main entity or an entry). */
package kd.bos.entity.formula;

import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {
    private final String entityKey;
    private final IDataModel model;

    public RowDataModel(String entityKey, IDataModel model) {
        this.entityKey = entityKey;
        this.model = model;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public IDataModel getModel() {
        return model;
    }
}
