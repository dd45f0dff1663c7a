/* Stand-in for the hosting platform: a query condition, evaluated over the loaded data entities. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.PathValues;

/**
 * Conditions are checked in memory against the loaded data entities here, whereas the platform
 * turns a QFilter into SQL that the database runs.
 */
public class QFilter implements Serializable {
    private static final String AND = "AND";
    private static final String OR = "OR";

    private final String property;
    private final String cp;
    private final Object value;
    /** A LikeHint or NotLikeHint: the value of "like" / "not like" is then plain text to find, not a pattern. */
    private final Enum<?> hint;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, (Enum<?>) null);
    }

    public QFilter(String property, String cp, Object value, LikeHint hint) {
        this(property, cp, value, (Enum<?>) hint);
    }

    public QFilter(String property, String cp, Object value, NotLikeHint hint) {
        this(property, cp, value, (Enum<?>) hint);
    }

    private QFilter(String property, String cp, Object value, Enum<?> hint) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.hint = hint;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Joins another condition with AND; this object is changed and returned. */
    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{AND, other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins another condition with OR; this object is changed and returned. */
    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{OR, other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** The field has a value that is neither null nor empty text. */
    public static QFilter exists(String property) {
        return new QFilter(property, "exists", null);
    }

    /** The field is null or empty text, or the path reaches no value at all (an empty entry). */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, "empty or not exists", null);
    }

    /** True when the object meets this condition and the ones joined to it, read from left to right. */
    public boolean matches(DynamicObject obj) {
        boolean result = matchesSelf(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(obj);
            result = AND.equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean matchesAll(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<Object> left(DynamicObject obj) {
        if (property != null && property.matches("-?\\d+")) {
            return Collections.singletonList(property);
        }
        return PathValues.values(obj, property);
    }

    private boolean matchesSelf(DynamicObject obj) {
        List<Object> values = left(obj);
        switch (cp) {
            case "is null":
                return values.isEmpty() || values.stream().allMatch(v -> PathValues.plain(v) == null);
            case "is not null":
                return values.stream().anyMatch(v -> PathValues.plain(v) != null);
            case "exists":
                return values.stream().anyMatch(v -> !PathValues.isEmpty(v));
            case "empty or not exists":
                return values.stream().allMatch(PathValues::isEmpty);
            case "=":
                return values.stream().anyMatch(v -> PathValues.equal(v, value));
            case "!=":
            case "<>":
                return values.stream().anyMatch(v -> PathValues.plain(v) != null && !PathValues.equal(v, value));
            case "in":
                return values.stream().anyMatch(v -> list().stream().anyMatch(x -> PathValues.equal(v, x)));
            case "not in":
                return values.stream().anyMatch(v -> PathValues.plain(v) != null && list().stream().noneMatch(x -> PathValues.equal(v, x)));
            case "like":
                return values.stream().anyMatch(v -> like(v));
            case "not like":
                return values.stream().anyMatch(v -> PathValues.plain(v) != null && !like(v));
            case ">":
                return values.stream().anyMatch(v -> PathValues.plain(v) != null && PathValues.compare(v, value) > 0);
            case ">=":
                return values.stream().anyMatch(v -> PathValues.plain(v) != null && PathValues.compare(v, value) >= 0);
            case "<":
                return values.stream().anyMatch(v -> PathValues.plain(v) != null && PathValues.compare(v, value) < 0);
            case "<=":
                return values.stream().anyMatch(v -> PathValues.plain(v) != null && PathValues.compare(v, value) <= 0);
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private List<Object> list() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> ret = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                ret.add(java.lang.reflect.Array.get(value, i));
            }
            return ret;
        }
        return Collections.singletonList(value);
    }

    private boolean like(Object v) {
        Object plain = PathValues.plain(v);
        if (plain == null || value == null) {
            return false;
        }
        if (hint != null) {
            return plain.toString().contains(value.toString());
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(plain.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }

    /** The property's text contains the value. */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }
}
