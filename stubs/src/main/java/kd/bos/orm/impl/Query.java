/* Stand-in for the hosting platform: filters, sorts and pages the stored rows of an entity in Java. */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The rows that meet every filter, in the given order ("a desc, b"), from start, at most limit (-1: all). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> rows = EntityStore.get().loadAll(entity).stream()
                .filter(o -> QFilter.matchesAll(o, filters)).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new ArrayList<>(rows.subList(from, to));
    }

    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            Comparator<DynamicObject> one = (a, b) -> PathValues.compare(PathValues.value(a, path), PathValues.value(b, path));
            cmp = cmp.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return cmp;
    }

    /**
     * Flat rows of the selected paths ("id,name,creator.name as cname"); a reference gives its key.
     */
    public static DynamicObjectCollection project(List<DynamicObject> rows, String select) {
        DynamicObjectType type = new DynamicObjectType("query");
        List<String[]> fields = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+(?i:as)\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String name = words.length > 1 ? words[1].trim() : words[0];
            fields.add(new String[]{words[0], name});
            type.addProperty(new DynamicSimpleProperty(name, Object.class));
        }
        DynamicObjectCollection ret = new DynamicObjectCollection(type, null);
        for (DynamicObject row : rows) {
            DynamicObject flat = new DynamicObject(type);
            for (String[] field : fields) {
                flat.set(field[1], PathValues.value(row, field[0]));
            }
            ret.add(flat);
        }
        return ret;
    }
}
