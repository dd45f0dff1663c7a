/* Stand-in for the hosting platform: raised after a web-API import row was set on the model; a plugin may cancel it. */
package kd.bos.entity.datamodel.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;

public class ImportDataEventArgs {
    private final Map<Integer, List<String>> cancelMessages = new HashMap<>();
    private boolean cancel;

    /** The model, the row, the base-data keys found so far and the import options. */
    public ImportDataEventArgs(IDataModel model, Map<String, Object> sourceData, Map<BasedataItem, Object> basePKs,
                               Map<String, Object> options) {
    }

    public boolean isCancel() {
        return cancel;
    }

    /** The messages of a cancel, by row (0: the bill itself). */
    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
