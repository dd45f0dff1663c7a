/*
 * Builds the function library for no-code formulas. Each function is wrapped by add into a
 * BOSUDFunction that rejects a call with no arguments before its body runs. The aggregates share
 * spread, which flattens collections and splits comma texts, and numbers, which parses each spread
 * item as a BigDecimal. disp turns a value into display text, first picking one item of a multi
 * value when an index is given.
 */
package kd.bos.nocode.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.formula.excel.FormulaException;

/**
 * The function library of no-code formulas: disp (a value as text), the aggregates sum, count, max
 * and min over their arguments (lists and comma texts are spread) and DATE (a text as a date).
 */
public final class FuncUtil {
    /** Matches a whole expression that calls DATE(...). */
    public static final Pattern HAS_DATE_FUNC_PATTERN = Pattern.compile("(?is).*\\bDATE\\s*\\(.*");

    private FuncUtil() {
    }

    /**
     * Each call builds a new library; nothing is kept between calls.
     */
    public static FunctionManage getNoCodeFuncLib() {
        FunctionManage lib = new FunctionManage();
        // A non-blank second argument is an index: disp(list, "1") shows the second item. A null
        // or empty second argument shows the whole value, and index text that is not an integer
        // makes parseInt throw.
        add(lib, "disp", args -> disp(args.length > 1 && args[1] != null && !args[1].toString().isEmpty()
                ? item(args[0], Integer.parseInt(args[1].toString().trim())) : args[0]));
        // With nothing left after spreading, sum gives zero while max and min give null.
        add(lib, "sum", args -> numbers(args).stream().reduce(BigDecimal.ZERO, BigDecimal::add));
        // count spreads without parsing, so any item counts: "a, b" counts 2.
        add(lib, "count", args -> BigDecimal.valueOf(spread(args).size()));
        add(lib, "max", args -> numbers(args).stream().max(BigDecimal::compareTo).orElse(null));
        add(lib, "min", args -> numbers(args).stream().min(BigDecimal::compareTo).orElse(null));
        add(lib, "DATE", args -> args[0] instanceof Date ? args[0] : DateTimeUtils.parseDate(String.valueOf(args[0])));
        return lib;
    }

    private static void add(FunctionManage lib, String name, Function<Object[], Object> body) {
        lib.addFunc(name, new BOSUDFunction() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Object call(Object... args) {
                // Every body reads args[0], so an empty call is refused here.
                if (args.length == 0) {
                    throw new FormulaException(name + " needs an argument");
                }
                return body.apply(args);
            }
        });
    }

    /** The index-th item of a multi value (a collection); any other value is its own item. */
    private static Object item(Object value, int index) {
        if (!(value instanceof Collection)) {
            return value;
        }
        List<Object> items = new ArrayList<>((Collection<?>) value);
        // An index past the end gives null, which disp shows as "".
        return index < items.size() ? items.get(index) : null;
    }

    private static String disp(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            String text = DateTimeUtils.formatDateTime((Date) value);
            // A time of exactly midnight keeps only the first ten characters of the text.
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return value == null ? "" : value.toString();
    }

    private static List<Object> spread(Object[] args) {
        List<Object> ret = new ArrayList<>();
        for (Object arg : args) {
            if (arg instanceof Collection) {
                ret.addAll((Collection<?>) arg);
            } else if (arg instanceof String && ((String) arg).contains(",")) {
                for (String part : ((String) arg).split(",")) {
                    ret.add(part.trim());
                }
            } else if (arg != null && !"".equals(arg)) {
                ret.add(arg);
            }
        }
        return ret;
    }

    private static List<BigDecimal> numbers(Object[] args) {
        List<BigDecimal> ret = new ArrayList<>();
        for (Object v : spread(args)) {
            try {
                ret.add(new BigDecimal(v.toString().trim()));
            } catch (NumberFormatException e) {
                // Any item that does not parse, such as "a", fails the whole formula and names the
                // item.
                throw new FormulaException("not a number: " + v);
            }
        }
        return ret;
    }
}
