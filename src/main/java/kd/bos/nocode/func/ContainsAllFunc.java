package kd.bos.nocode.func;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.nocode.expression.NoCodeExpressionContextAdapterEx;

/**
 * containsAll(values, field): true when the field has a value and every item of it (a comma list for
 * multi-valued fields) is one of the values; the IN condition of workflow branches.
 */
public class ContainsAllFunc extends BOSUDFunction {
    protected final NoCodeExpressionContextAdapterEx context;

    public ContainsAllFunc(NoCodeExpressionContextAdapterEx context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "containsAll";
    }

    @Override
    public Object call(Object... args) {
        List<String> field = items(args.length > 1 ? args[1] : null);
        return !field.isEmpty() && items(args[0]).containsAll(field);
    }

    /** The items of a comma list or a collection, trimmed, blanks left out. */
    static List<String> items(Object value) {
        Collection<?> raw = value instanceof Collection ? (Collection<?>) value
                : value == null ? List.of() : Arrays.asList(value.toString().split(","));
        return raw.stream().map(v -> v == null ? "" : v.toString().trim()).filter(v -> !v.isEmpty())
                .collect(Collectors.toList());
    }
}
