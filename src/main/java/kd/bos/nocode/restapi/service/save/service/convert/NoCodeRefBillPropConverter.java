/*
 * Wraps a referenced-bill value, which must be a String id, into a map of the form {"id": value}
 * for saving.
 */
package kd.bos.nocode.restapi.service.save.service.convert;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class NoCodeRefBillPropConverter extends BaseConvert {
    public NoCodeRefBillPropConverter(IDataEntityProperty type, Object value) {
        super(type, value);
    }

    @Override
    Object Convert() {
        Map<String,String> idMap = Maps.newHashMap();
        idMap.put("id",(String) getSource());
        return idMap;
    }
}
