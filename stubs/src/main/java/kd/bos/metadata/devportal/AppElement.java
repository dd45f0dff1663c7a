/* Stand-in for the hosting platform: the app record (bos_devportal_bizapp) an app design carries, as its field values. */
package kd.bos.metadata.devportal;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * The values of the app record by field name: references by their key. Saving the design writes them to the
 * record; loading a design reads them from the record.
 */
public class AppElement {
    private Map<String, Object> fields = new LinkedHashMap<>();

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    /** "1" shows the app, "0" hides it. */
    public void setVisible(String visible) {
        fields.put("visible", visible);
    }

    /** The values of an app record. */
    public static AppElement of(DynamicObject app) {
        AppElement element = new AppElement();
        for (IDataEntityProperty prop : app.getDataEntityType().getProperties()) {
            if (prop instanceof DynamicComplexProperty) {
                element.fields.put(prop.getName(), app.get(prop.getName() + "_id"));
            } else if (!(prop instanceof DynamicCollectionProperty)) {
                element.fields.put(prop.getName(), app.get(prop));
            }
        }
        return element;
    }

    /** Writes the values to an app record. */
    public void applyTo(DynamicObject app) {
        fields.forEach((name, value) -> {
            if (app.containsProperty(name)) {
                app.set(name, value);
            }
        });
    }
}
