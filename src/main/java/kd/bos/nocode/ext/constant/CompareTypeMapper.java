package kd.bos.nocode.ext.constant;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.nocode.restapi.common.exception.RestApiException;

/**
 * The compare type id (NoCodeFilterMetadata) that a comparison kind has on a field.
 */
public final class CompareTypeMapper {
    private CompareTypeMapper() {
    }

    public static String getMapperKey(IDataEntityProperty fieldProp, CompareTypeEnum compareType) {
        if (!(fieldProp instanceof DateTimeProp)) {
            throw new RestApiException(fieldProp.getName() + " 不是日期字段");
        }
        return compareType == CompareTypeEnum.DATE_LT ? "LT" : "BT";
    }
}
