package kd.bos.nocode.ext.metadata.entity.filter.wf.processor.v2;

/**
 * The special comparisons of branch conditions, whose left side is the field's value already:
 * ('v' = ''), ('v' <> ''), ('v' >= 'a' AND 'v' <= 'b').
 */
public class CompareProcessor extends kd.bos.nocode.ext.metadata.entity.filter.formula.processor.CompareProcessor {
    @Override
    protected String format(String op, String fieldName, String value) {
        String left = "'" + (fieldName == null ? "" : fieldName.replace("'", "''")) + "'";
        return value.isEmpty() ? String.format("(%s %s '')", left, "EQ".equals(op) ? "=" : "<>")
                : super.format(op, left, value);
    }
}
