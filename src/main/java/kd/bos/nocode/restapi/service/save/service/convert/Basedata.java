/*
 * Fills in the "id" of a single base-data reference by looking it up from the other values the
 * caller sent. Convert acts only when the context form's entity type is a BasedataEntityType and
 * the source map has no "id"; in every other case it defers to BaseConvert. queryId turns the map
 * into equality filters, and getPk runs them against the property's base entity and insists on
 * exactly one match.
 */
package kd.bos.nocode.restapi.service.save.service.convert;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class Basedata extends BaseConvert {
    public Basedata(IDataEntityProperty type, Object source){
        super(type, source);
    }
    Object Convert(){
        var entityType = MetadataServiceHelper.getDataEntityType(getContext().getFormId());
        if(entityType instanceof BasedataEntityType){
            // The source is assumed to be a HashMap here, and the looked-up id is written back
            // into that same map, so the caller's object is changed in place.
            var dataMap = (HashMap<String, Object>)getSource();
            if(dataMap.containsKey("id"))
                return super.Convert();
            dataMap.put("id", queryId(dataMap));
            return dataMap;
        }
        else
            return super.Convert();

    }
    private Object queryId(Map<String, Object> dataMap){
        List<QFilter> filters = new ArrayList<>();
        // Each plain entry becomes "key = value", and a nested map is flattened one level into
        // "key.subKey = value". For example, {"number":"A01","group":{"number":"G1"}} yields the
        // filters number = A01 and group.number = G1.
        for(var entry : dataMap.entrySet()){
            if(entry.getValue() instanceof Map){
                var ref = (Map<String, Object>)entry.getValue();
                for(var refEntry: ref.entrySet()){
                    filters.add(new QFilter(MessageFormat.format( "{0}.{1}", entry.getKey(), refEntry.getKey()), "=", refEntry.getValue()));
                }
            }
            else
                filters.add(new QFilter(entry.getKey(), "=", entry.getValue()));
        }
        return getPk(((BasedataProp)this.getType()).getBaseEntityId(), filters.toArray(new QFilter[filters.size()]));
    }
    /**
     * Zero matches throws DATA_INVALID and two or more throw DATA_DUPLICATE, both listing the
     * filters in the message. Only a single row returns its "id".
     */
    private static Object getPk(String formId, QFilter[] filters){
        var ids = QueryServiceHelper.query(formId,"id", filters);
        if(ids.isEmpty())
            throw new RestApiException(RestApiErrorCode.DATA_INVALID, ResManager.loadKDString("类型：%1$s，根据条件%2$s未查找到数据", "Basedata_2", "bos-nocode-service", formId, Arrays.asList(filters)));
        else if(ids.size()==1)
            return ids.get(0).get("id");
        else
            throw new RestApiException(RestApiErrorCode.DATA_DUPLICATE, ResManager.loadKDString("类型：%1$s，根据条件%2$s查找到%3$s条记录", "Basedata_3", "bos-nocode-service", formId, Arrays.asList(filters), ids.size()));
    }
}
