/* Stand-in for the hosting platform: a data set grouped by fields, with aggregates of each group. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class GroupbyDataSet {
    private final List<DynamicObject> rows;
    private final String[] fields;
    private final List<String> averaged = new ArrayList<>();

    GroupbyDataSet(List<DynamicObject> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    /** Adds the average of the field's values in each group, under the field's name. */
    public GroupbyDataSet avg(String field) {
        averaged.add(field);
        return this;
    }

    /** One row per group, in the order the groups first appear: the group's values and the aggregates. */
    public DataSet finish() {
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        DynamicObjectType type = new DynamicObjectType("groupby");
        for (String field : fields) {
            type.addProperty(new DynamicSimpleProperty(field, Object.class));
        }
        averaged.forEach(f -> type.addProperty(new DynamicSimpleProperty(f, Object.class)));
        List<DynamicObject> result = new ArrayList<>();
        groups.forEach((key, members) -> {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i], key.get(i));
            }
            for (String field : averaged) {
                double sum = 0;
                int count = 0;
                for (DynamicObject member : members) {
                    Object value = member.get(field);
                    if (value != null) {
                        sum += new BigDecimal(value.toString()).doubleValue();
                        count++;
                    }
                }
                row.set(field, count == 0 ? null : sum / count);
            }
            result.add(row);
        });
        return new DataSet(result);
    }
}
