/* Stand-in for the hosting platform: what raised a form rule: the changed property and its change data. */
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class RaiseEventSource {
    private final IDataEntityProperty property;
    private final List<Object> dataEntities;

    public RaiseEventSource(IDataEntityProperty property, List<Object> dataEntities) {
        this.property = property;
        this.dataEntities = dataEntities;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    /** The change data (ChangeData) of the change that raised the rule. */
    public List<Object> getDataEntities() {
        return dataEntities;
    }
}
