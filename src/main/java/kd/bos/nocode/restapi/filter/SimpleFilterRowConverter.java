package kd.bos.nocode.restapi.filter;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.nocode.ext.constant.CompareTypeEnum;

/**
 * Turns one comparison the list filter cannot hold directly into simple filter rows.
 */
public interface SimpleFilterRowConverter {
    List<SimpleFilterRow> convert(IDataEntityProperty fieldProp, CompareTypeEnum compareTypeEnum, List<Object> valueList);
}
