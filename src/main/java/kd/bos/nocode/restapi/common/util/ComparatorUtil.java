package kd.bos.nocode.restapi.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ordering of the fields a list query selects.
 */
public final class ComparatorUtil {

    private static final String ID = "id";

    /** "id" first, then fields of the main entity, then entry fields ("entry.field"). */
    private static final Comparator<String> SELECT_ORDER = Comparator.comparingInt(ComparatorUtil::rank);

    private ComparatorUtil() {
    }

    /**
     * The fields to load for a query: the given fields trimmed, without blanks and repeats, with
     * "id" always present, in the order "id", main-entity fields, entry fields. Fields of the same
     * kind keep the order they were given in. The result is a new mutable set.
     */
    public static Set<String> getSelect(Set<String> select) {
        List<String> fields = new ArrayList<>();
        fields.add(ID);
        if (select != null) {
            for (String field : select) {
                if (field != null && !field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        fields.sort(SELECT_ORDER);
        return new LinkedHashSet<>(fields);
    }

    private static int rank(String field) {
        if (ID.equals(field)) {
            return 0;
        }
        return field.indexOf('.') >= 0 ? 2 : 1;
    }
}
