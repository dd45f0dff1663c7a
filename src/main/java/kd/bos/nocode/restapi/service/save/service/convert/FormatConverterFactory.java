/*
 * Picks the converter for a field's property type so that a save request value can be reshaped
 * before it is stored. The checks run top to bottom and the first match wins. Plain BasedataProp
 * is used only when the property is not a FlexProp, and any unmatched type falls back to
 * BaseConvert.
 */
package kd.bos.nocode.restapi.service.save.service.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;

class FormatConverterFactory {
    static BaseConvert getFormatConverter(IDataEntityProperty type, Object value){
        if(type instanceof MulBasedataProp) {
            return new kd.bos.nocode.restapi.service.save.service.convert.MulBasedata(type, value);
        }
        else if(type instanceof BasedataProp && !(type instanceof FlexProp)){
            return new Basedata(type, value);
        }
        else if(type instanceof NoCodeRefBillProp){
            return new NoCodeRefBillPropConverter(type, value);
        }
        else {
            return new BaseConvert(type, value);
        }
    }
}
