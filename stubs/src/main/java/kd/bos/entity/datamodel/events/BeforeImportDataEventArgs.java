/* Stand-in for the hosting platform: raised before a web-API import row is set on the model. */
package kd.bos.entity.datamodel.events;

import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    private boolean checkImportable = true;

    public BeforeImportDataEventArgs(IDataModel model, Map<String, Object> sourceData, Map<BasedataItem, Object> basePKs,
                                     Map<String, Object> options) {
        super(model, sourceData, basePKs, options);
    }

    public boolean isCheckImportable() {
        return checkImportable;
    }

    public void setCheckImportable(boolean checkImportable) {
        this.checkImportable = checkImportable;
    }

    /** Whether the after-import event is raised for the row. */
    public boolean isFireAfterImportData() {
        return true;
    }
}
