/* Stand-in for the hosting platform: reads the platform's entity types from platform-entities.json. */
package kd.bos.orm.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Each entity: {"kind": "basedata"|"bill"|"main", "table": alias, "pk": "long"|"string", "fields": {name: spec}}.
 * A spec is "type[:refEntity][@column][|caption]" (text, largetext, long, int, decimal, boolean, datetime, createdate,
 * boolean:true (true when not set), mulilang, ref:E, creater:E, combo:value=caption,...), or an object {"table", "fields"} for an entry. The column defaults to "f" + name.
 */
public final class EntityDefinitions {
    private static final String FILE = "platform-entities.json";

    private EntityDefinitions() {
    }

    public static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> types = new HashMap<>();
        try (InputStream in = EntityDefinitions.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) {
                return types;
            }
            JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            for (String name : all.keySet()) {
                JSONObject def = all.getJSONObject(name);
                String kind = def.getString("kind");
                MainEntityType type = "basedata".equals(kind) ? new BasedataEntityType(name)
                        : "bill".equals(kind) ? new BillEntityType(name) : new MainEntityType(name);
                build(type, def);
                types.put(name, type);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return types;
    }

    private static void build(EntityType type, JSONObject def) {
        type.setAlias(def.getString("table"));
        DynamicSimpleProperty pk = "string".equals(def.getString("pk")) ? new VarcharProp() : new LongProp();
        pk.setPrimaryKey(true);
        pk.setName("id");
        pk.setAlias(type instanceof EntryType ? "fentryid" : "fid");
        type.addProperty(pk);
        JSONObject fields = def.getJSONObject("fields");
        for (String field : fields.keySet()) {
            Object spec = fields.get(field);
            if (spec instanceof JSONObject) {
                EntryType entryType = new EntryType(field);
                build(entryType, (JSONObject) spec);
                EntryProp entry = new EntryProp();
                entry.setName(field);
                entry.setItemType(entryType);
                type.addProperty(entry);
                continue;
            }
            type.addProperty(field(field, spec.toString()));
        }
    }

    /** Makes a field property from its spec. */
    public static DynamicProperty field(String name, String spec) {
        String column = "f" + name;
        int bar = spec.indexOf('|');
        String caption = bar < 0 ? null : spec.substring(bar + 1);
        spec = bar < 0 ? spec : spec.substring(0, bar);
        int at = spec.indexOf('@');
        if (at >= 0) {
            column = spec.substring(at + 1);
            spec = spec.substring(0, at);
        }
        String[] parts = spec.split(":");
        DynamicProperty prop;
        switch (parts[0]) {
            case "long": prop = new LongProp(); break;
            case "int": prop = new IntegerProp(); break;
            case "decimal": prop = new DecimalProp(); break;
            case "boolean":
                BooleanProp bool = new BooleanProp();
                bool.setDefValue(parts.length > 1 ? Boolean.valueOf(parts[1]) : null);
                prop = bool;
                break;
            case "datetime": prop = new DateTimeProp(); break;
            case "createdate": prop = new CreateDateProp(); break;
            case "mulilang": prop = new MuliLangTextProp(); break;
            case "largetext": prop = new LargeTextProp(); break;
            case "combo":
                ComboProp combo = new ComboProp();
                for (String option : parts[1].split(",")) {
                    String[] pair = option.split("=", 2);
                    combo.getComboItems().add(new ValueMapItem(pair[0], new LocaleString(pair[1])));
                }
                prop = combo;
                break;
            case "ref":
            case "creater":
                BasedataProp ref = "creater".equals(parts[0]) ? new CreaterProp() : new BasedataProp();
                ref.setBaseEntityId(parts[1]);
                prop = ref;
                break;
            default: prop = new TextProp();
        }
        prop.setName(name);
        prop.setAlias(column);
        if (caption != null) {
            prop.setDisplayName(new LocaleString(caption));
        }
        return prop;
    }
}
