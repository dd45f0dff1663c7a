package kd.bos.nocode.restapi.service.query.g.parserstrategy;

/**
 * Fields with no special rules (numbers, references, choices...): the condition compares the
 * converted value as it is.
 */
public class DefaultPropParserStrategy extends AbstractPropParserStrategy {
}
