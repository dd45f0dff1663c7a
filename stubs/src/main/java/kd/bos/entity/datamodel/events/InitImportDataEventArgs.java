/* Stand-in for the hosting platform: raised once before a web-API import converts its rows. */
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class InitImportDataEventArgs {
    /** The model, all rows, the import options and the order in which fields are converted (plugins may fill it). */
    public InitImportDataEventArgs(IDataModel model, List<Map<String, Object>> sourceDataList, Map<String, Object> options,
                                   List<String> dataConvertOrder) {
    }
}
