package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * Builds the QFilter of one condition "field op value" of a REST filter.
 */
public interface PropParserStrategy {

    /**
     * @param property the property the field path names
     * @param field    the field path, e.g. "billno" or "org.name"
     * @param op       the operator code as written (EQ, NQ, BT, LT, BQ, LQ, IN, NI, CS, BG, NC)
     * @param value    the value as written, quotes and list parentheses included
     */
    QFilter parse(IDataEntityProperty property, String field, String op, String value);
}
