/* Stand-in for the hosting platform: keeps data entities in H2, one table per entity (and per entry) named by its alias. */
package kd.bos.orm.impl;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LazyRef;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;

public final class EntityStore {
    private static final EntityStore INSTANCE = new EntityStore();
    private static final String SEED_FILE = "platform-seed.json";

    private final Set<String> createdTables = new HashSet<>();
    private final Set<String> multiSelectRows = new HashSet<>();
    private volatile boolean seeded;

    private EntityStore() {
    }

    /** The store, with the seed rows written on first use. */
    public static EntityStore get() {
        INSTANCE.seed();
        return INSTANCE;
    }

    private synchronized void seed() {
        if (seeded) {
            return;
        }
        seeded = true;
        // every declared entity has its table from the start, so that plain SQL may name it
        EntityDefinitions.load().values().forEach(this::ensureTables);
        try (InputStream in = EntityStore.class.getClassLoader().getResourceAsStream(SEED_FILE)) {
            if (in == null) {
                return;
            }
            JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            for (String entity : all.keySet()) {
                JSONArray rows = all.getJSONArray(entity);
                List<DynamicObject> objects = new ArrayList<>();
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject obj = new DynamicObject(type);
                    JSONObject row = rows.getJSONObject(i);
                    for (String key : row.keySet()) {
                        obj.set(key, row.get(key));
                    }
                    objects.add(obj);
                }
                save(objects.toArray(new DynamicObject[0]));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tables ----

    private static String column(IDataEntityProperty prop) {
        return prop.getAlias() == null ? "f" + prop.getName() : prop.getAlias();
    }

    private static String sqlType(IDataEntityProperty prop) {
        if (prop instanceof DynamicComplexProperty) {
            return "VARCHAR";
        }
        Class<?> type = prop.getPropertyType();
        if (type == Long.class) {
            return "BIGINT";
        }
        if (type == Integer.class) {
            return "INT";
        }
        if (type == BigDecimal.class) {
            return "DECIMAL(38,10)";
        }
        if (type == Boolean.class) {
            return "BOOLEAN";
        }
        if (type == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    private static boolean stored(IDataEntityProperty prop) {
        return !prop.isDbIgnore() && (prop instanceof DynamicSimpleProperty || prop instanceof DynamicComplexProperty);
    }

    /** Creates the tables of a type and adds the columns of fields added since. */
    public synchronized void ensureTables(DynamicObjectType type) {
        String key = type.getAlias() + "#" + type.getProperties().size();
        if (!createdTables.add(key)) {
            return;
        }
        IDataEntityProperty pk = type.getPrimaryKey();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (")
                .append(column(pk)).append(' ').append(sqlType(pk)).append(" PRIMARY KEY");
        if (type instanceof EntryType) {
            sql.append(", fid VARCHAR").append(ordered(type) ? ", fseq INT" : "");
        }
        sql.append(')');
        execute(sql.toString());
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop == pk) {
                continue;
            }
            if (stored(prop)) {
                execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + column(prop) + " " + sqlType(prop));
            } else if (prop instanceof DynamicCollectionProperty) {
                if (prop instanceof MulBasedataProp) {
                    multiSelectRows.add(((DynamicCollectionProperty) prop).getItemType().getAlias());
                }
                ensureTables(((DynamicCollectionProperty) prop).getItemType());
            }
        }
    }

    /** An entry's rows keep their order (fseq); a multi-select reference's rows are the platform's fpkid, fid, fbasedataid. */
    private boolean ordered(DynamicObjectType type) {
        return type instanceof EntryType && !multiSelectRows.contains(type.getAlias());
    }

    private void execute(String sql) {
        try (Statement st = H2.connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    // ---- reading ----

    /** Every row of an entity, with its entries; references load when read. */
    public synchronized List<DynamicObject> loadAll(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        ensureTables(type);
        return new ArrayList<>(read(type, null, null, null).values());
    }

    /** The object with the key, with its entries, or null; only its own rows are read. */
    public DynamicObject loadSingle(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> rows = loadRows(EntityMetadataCache.getDataEntityType(entity), new Object[]{pk});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The rows of a type in store order (entries: by fseq), with their entries; with keys, only the rows whose
     * keyColumn holds one of them (and only their entries' rows), else all.
     */
    private Map<Object, DynamicObject> read(DynamicObjectType type, String keyColumn, List<Object> keys,
            Map<String, List<DynamicObject>> byParent) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        if (keys != null && keys.isEmpty()) {
            return rows;
        }
        boolean entry = type instanceof EntryType;
        String sql = "SELECT * FROM " + type.getAlias()
                + (keys == null ? "" : " WHERE " + keyColumn + " IN (" + String.join(",", Collections.nCopies(keys.size(), "?")) + ")")
                + (ordered(type) ? " ORDER BY fseq, _ROWID_" : " ORDER BY _ROWID_");
        try (PreparedStatement ps = H2.connection().prepareStatement(sql)) {
            for (int i = 0; keys != null && i < keys.size(); i++) {
                ps.setObject(i + 1, keys.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (IDataEntityProperty prop : type.getProperties()) {
                        if (stored(prop)) {
                            obj.set(prop, fromColumn(prop, rs.getObject(column(prop))));
                        }
                    }
                    obj.setFromDatabase(true);
                    rows.put(obj.getPkValue(), obj);
                    if (entry) {
                        byParent.computeIfAbsent(rs.getString("fid"), k -> new ArrayList<>()).add(obj);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        List<Object> parentKeys = null;
        if (keys != null) {
            parentKeys = new ArrayList<>();
            for (Object pk : rows.keySet()) {
                parentKeys.add(String.valueOf(pk));
            }
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty && !prop.isDbIgnore()) {
                Map<String, List<DynamicObject>> children = new LinkedHashMap<>();
                read(((DynamicCollectionProperty) prop).getItemType(), "fid", parentKeys, children);
                for (DynamicObject obj : rows.values()) {
                    obj.set(prop, children.getOrDefault(String.valueOf(obj.getPkValue()), Collections.emptyList()));
                }
            }
        }
        return rows;
    }

    private static Object fromColumn(IDataEntityProperty prop, Object value) {
        if (value == null) {
            return null;
        }
        if (prop instanceof DynamicLocaleProperty) {
            String text = value.toString();
            if (text.startsWith("{")) {
                return JSON.parseObject(text, OrmLocaleValue.class);
            }
            return new OrmLocaleValue(text);
        }
        if (prop instanceof BasedataProp) {
            BasedataProp ref = (BasedataProp) prop;
            return ref.refByPk(ref.getRefIdProp().getPropertyType() == Long.class ? Long.valueOf(value.toString()) : value);
        }
        return value;
    }

    private static Object toColumn(IDataEntityProperty prop, Object value) {
        if (value instanceof ILocaleString) {
            return JSON.toJSONString(value);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof LazyRef) {
            return String.valueOf(((LazyRef) value).getPk());
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (prop instanceof DynamicComplexProperty && value != null) {
            return value.toString();
        }
        return value;
    }

    // ---- writing ----

    private static boolean emptyPk(Object pk) {
        return pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk);
    }

    /** Inserts or updates each object with its entries; a missing key is generated, an empty creation date is now. */
    public synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            ensureTables(obj.getDataEntityType());
            write(obj, null, 0);
        }
        return objects;
    }

    private void write(DynamicObject obj, Object parentPk, int seq) {
        DynamicObjectType type = obj.getDataEntityType();
        IDataEntityProperty pk = type.getPrimaryKey();
        if (emptyPk(obj.getPkValue())) {
            obj.set(pk, pk.getPropertyType() == Long.class ? (Object) ID.genLongId() : ID.genStringId());
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof CreateDateProp && obj.get(prop) == null) {
                obj.set(prop, new Date());
            }
            if (stored(prop)) {
                columns.add(column(prop));
                values.add(toColumn(prop, rawValue(obj, prop)));
            }
        }
        if (type instanceof EntryType) {
            columns.add("fid");
            values.add(String.valueOf(parentPk));
            if (ordered(type)) {
                columns.add("fseq");
                values.add(seq);
            }
        }
        String marks = String.join(",", Collections.nCopies(columns.size(), "?"));
        String sql = "MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY (" + column(pk) + ") VALUES (" + marks + ")";
        update(sql, values.toArray());
        obj.setFromDatabase(true);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty && !prop.isDbIgnore()) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                deleteChildren(itemType, Collections.singleton(obj.getPkValue()));
                int i = 0;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(prop)) {
                    write(row, obj.getPkValue(), i++);
                }
            }
        }
    }

    /** The stored value of a property; a reference is not loaded for this. */
    private static Object rawValue(DynamicObject obj, IDataEntityProperty prop) {
        if (prop instanceof DynamicComplexProperty) {
            return obj.get(prop.getName() + "_id");
        }
        return obj.get(prop);
    }

    /** Deletes the objects with the given keys, with their entries. */
    public synchronized int delete(String entity, Collection<?> pks) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        ensureTables(type);
        int count = 0;
        for (Object pk : pks) {
            count += update("DELETE FROM " + type.getAlias() + " WHERE " + column(type.getPrimaryKey()) + " = ?", new Object[]{pk});
        }
        deleteChildrenOf(type, pks);
        return count;
    }

    private void deleteChildrenOf(DynamicObjectType type, Collection<?> pks) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicCollectionProperty && !prop.isDbIgnore()) {
                deleteChildren(((DynamicCollectionProperty) prop).getItemType(), pks);
            }
        }
    }

    private void deleteChildren(DynamicObjectType itemType, Collection<?> parentPks) {
        List<Object> childPks = new ArrayList<>();
        for (Object parentPk : parentPks) {
            String select = "SELECT " + column(itemType.getPrimaryKey()) + " FROM " + itemType.getAlias() + " WHERE fid = ?";
            try (PreparedStatement ps = H2.connection().prepareStatement(select)) {
                ps.setObject(1, String.valueOf(parentPk));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        childPks.add(rs.getObject(1));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            update("DELETE FROM " + itemType.getAlias() + " WHERE fid = ?", new Object[]{String.valueOf(parentPk)});
        }
        if (!childPks.isEmpty()) {
            deleteChildrenOf(itemType, childPks);
        }
    }

    private static int update(String sql, Object[] params) {
        try (PreparedStatement ps = H2.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** The rows of a type (a main entity or an entry) with the given keys, with their entries, in store order. */
    public synchronized List<DynamicObject> loadRows(DynamicObjectType type, Object[] pks) {
        ensureTables(type);
        IDataEntityProperty pk = type.getPrimaryKey();
        List<Object> keys = new ArrayList<>();
        for (Object value : pks) {
            String key = String.valueOf(value);
            if (pk.getPropertyType() != Long.class) {
                keys.add(key);
                continue;
            }
            try {
                // a row is named by the text its long key prints as, and by no other
                if (String.valueOf(Long.parseLong(key)).equals(key)) {
                    keys.add(Long.valueOf(key));
                }
            } catch (NumberFormatException e) {
                // no long key prints as this text
            }
        }
        return new ArrayList<>(read(type, column(pk), keys, new LinkedHashMap<>()).values());
    }
}
