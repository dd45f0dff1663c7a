/*
 * Converts a multi-select base-data value, given as a JSONArray or an ArrayList of maps, into a
 * single map that imports by a comma-joined list of numbers, or by names when no number can be
 * resolved. Items with an "id" are loaded to read the base entity's number field. The name of that
 * field is cached across all instances in fromNumberKey, keyed by the base entity id. The base
 * entity id itself is cached per instance in formId. For attachment entities, the matched records
 * are also updated and saved as a side effect of the conversion.
 */
package kd.bos.nocode.restapi.service.save.service.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.nacos.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MulBasedata extends BaseConvert {
    /**
     * Shared by every instance and thread, it maps a base entity id to the name of that entity's
     * number property. It is filled lazily by getSourceFormNumberKey.
     */
    static Map<String, String> fromNumberKey = Collections.synchronizedMap(new HashMap<>());
    String formId;
    public MulBasedata(IDataEntityProperty type, Object source){
        super(type, source);
    }
    Object Convert(){
        Map<String, String> result = new HashMap<>();

        result.put("importprop", "number");
        List sourceList;
        if(getSource() instanceof JSONArray)
            sourceList= ((JSONArray)getSource()).toJavaList(Map.class);
        else
            sourceList = (ArrayList)getSource();
        StringBuilder sbNumber = new StringBuilder();
        StringBuilder sbName = new StringBuilder();
        // For each item, "id" takes precedence over "number", and an item with neither adds
        // nothing to the numbers. A "name" is collected whenever it is present, whatever the other
        // keys hold.
        for (Object item : sourceList) {
            var itemMap = (Map) item;
            Object id = itemMap.get("id"), number = itemMap.get("number"), name = itemMap.get("name");
            if(name != null) {
                sbName.append(itemMap.get("name"));
                sbName.append(',');
            }
            if (id != null) {
                String numKey = getSourceFormNumberKey();
                DynamicObject object = null;
                try {
                    object = BusinessDataServiceHelper.loadSingle(id, getSourceFormId(), getSourceFormNumberKey());

                }
                catch (Exception e){
                    this.getContext().addErrorInfo(ResManager.loadKDString("多选基础资料：%1$s 类型：%2$s 条件id：%3$s 未查找到数据", "MulBasedata_0", "bos-nocode-service", getType().getName(), getSourceFormId(), id.toString()));
                    continue;
                }
                sbNumber.append(object.get(numKey));
                sbNumber.append(',');
            }
            else if (number != null) {
                sbNumber.append(itemMap.get("number"));
                sbNumber.append(',');
            }
        }
        // Strips the trailing separator. For example, items {"id":1} resolving to "A1" and
        // {"number":"B2"} build "A1,B2,", which becomes "A1,B2".
        if (sbNumber.length() > 1)
            sbNumber.deleteCharAt(sbNumber.length() - 1);
        if (sbName.length() > 1)
            sbName.deleteCharAt(sbName.length() - 1);
        result.put("number", sbNumber.toString());
        // Names are used only when no number was gathered at all. In that case importprop switches
        // to "name", while "number" stays as an empty string.
        if(1 > sbNumber.length() && sbName.length()>0){
            result.put("importprop", "name");
            result.put("name", sbName.toString());
        }
        // formId is filled through getSourceFormId.
        if("bd_attachment".equals(getSourceFormId())&&StringUtils.isNotEmpty(sbNumber.toString())){
            // Loads the attachment records whose number is in the joined list. It sets status and
            // enable on each one and saves them together.
            DynamicObject[] loaded = BusinessDataServiceHelper.load("bd_attachment", "status,enable", new QFilter("number", "in", sbNumber.toString().split(",")).toArray());
            if(loaded.length!=0){
                Arrays.stream(loaded).forEach(dynamicObject->{
                    dynamicObject.set("status", "C");
                    dynamicObject.set("enable","1");
                });
                SaveServiceHelper.save(loaded);
            }
        }
        return result;
    }

    /**
     * Reads the base entity id from the MulBasedataProp once and keeps it, so
     * getSourceFormNumberKey can use the formId field right after calling this method.
     */
    String getSourceFormId(){
        if(formId==null)
            formId = ((MulBasedataProp)this.getType()).getBaseEntityId();
        return formId;
    }
    String getSourceFormNumberKey(){
        String numberKey= fromNumberKey.get(getSourceFormId());
        if(numberKey == null){
            fromNumberKey.put(formId, ((BasedataEntityType)MetadataServiceHelper.getDataEntityType(formId)).getNumberProperty());
        }
        return fromNumberKey.get(formId);
    }
}
