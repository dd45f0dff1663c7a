package kd.bos.nocode.func;

import java.util.List;

import kd.bos.nocode.expression.NoCodeExpressionContextAdapterEx;

/**
 * notAllContains(values, field): true when no item of the field is one of the values; the NOT IN
 * condition of workflow branches (one matching item is enough to fail it).
 */
public class NotAllContainsFunc extends ContainsAllFunc {

    public NotAllContainsFunc(NoCodeExpressionContextAdapterEx context) {
        super(context);
    }

    @Override
    public String getName() {
        return "notAllContains";
    }

    @Override
    public Object call(Object... args) {
        List<String> values = items(args[0]);
        return items(args.length > 1 ? args[1] : null).stream().noneMatch(values::contains);
    }
}
