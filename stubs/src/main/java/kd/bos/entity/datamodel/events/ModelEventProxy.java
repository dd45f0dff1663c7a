/* Stand-in for the hosting platform: hands the model's import events to the form's plugins. */
package kd.bos.entity.datamodel.events;

/**
 * The stand-in's forms have no plugins, so raising an event changes nothing: its arguments keep
 * their defaults (not cancelled).
 */
public class ModelEventProxy {

    public void fireInitImportData(InitImportDataEventArgs e) {
        // no plugin listens
    }

    public void fireBeforeImportData(BeforeImportDataEventArgs e) {
        // no plugin listens
    }

    public void fireAfterImportData(ImportDataEventArgs e) {
        // no plugin listens
    }
}
