package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * Picks the strategy that builds a condition on a field. The strategies hold no state and are
 * shared.
 */
public final class PropParserStrategyFactory {

    private static final PropParserStrategy DATE_TIME = new DateTimePropParserStrategy();
    private static final PropParserStrategy TEXT = new TextPropParserStrategy();
    private static final PropParserStrategy DEFAULT = new DefaultPropParserStrategy();

    private PropParserStrategyFactory() {
    }

    /** Date fields take day ranges, text fields take the like operators, the rest compare values. */
    public static PropParserStrategy getByProp(IDataEntityProperty property) {
        if (property instanceof DateTimeProp) {
            return DATE_TIME;
        }
        if (property instanceof TextProp || property instanceof MuliLangTextProp) {
            return TEXT;
        }
        return DEFAULT;
    }
}
