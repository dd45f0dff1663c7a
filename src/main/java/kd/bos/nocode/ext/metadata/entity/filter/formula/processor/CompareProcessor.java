package kd.bos.nocode.ext.metadata.entity.filter.formula.processor;

import kd.bos.nocode.restapi.service.query.g.FilterVisitor;

/**
 * The special comparisons as formula text over field variables: an empty field is null or ''.
 */
public class CompareProcessor extends kd.bos.nocode.ext.metadata.entity.filter.processor.CompareProcessor {
    @Override
    protected String format(String op, String fieldName, String value) {
        if (value.isEmpty()) {
            return "EQ".equals(op) ? String.format("(%1$s = null OR %1$s = '')", fieldName)
                    : String.format("(%1$s <> null AND %1$s <> '')", fieldName);
        }
        return String.format("(%s %s '%s')", fieldName, FilterVisitor.operators.get(op), value.replace("'", "''"));
    }
}
