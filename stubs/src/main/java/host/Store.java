/*
 * Host stand-in: the in-memory store, one per process, records per entity by key. Reads give deep
 * copies whose references resolve from the store when read; a save stores a copy and gives new
 * ids to the record and its entry rows that have none.
 */
package host;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.id.ID;

public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new LinkedHashMap<>();

    private Store() {
    }

    private static Map<Long, DynamicObject> of(String entity) {
        return RECORDS.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    public static synchronized void clear() {
        RECORDS.clear();
    }

    /** Copies of all stored records of the entity, in the order they were first stored. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject record : of(entity).values()) {
            copies.add(copy(record));
        }
        return copies;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        Long key = Values.toLong(id);
        DynamicObject record = key == null ? null : of(entity).get(key);
        return record == null ? null : copy(record);
    }

    public static synchronized void save(DynamicObject record) {
        assignIds(record);
        of(record.getDataEntityType().getName()).put(Values.toLong(record.getPkValue()), copy(record));
    }

    public static synchronized boolean delete(String entity, Object id) {
        return of(entity).remove(Values.toLong(id)) != null;
    }

    private static void assignIds(DynamicObject record) {
        if (record.containsProperty("id") && Values.isEmpty(record.getPkValue())) {
            record.set("id", ID.genLongId());
        }
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /** A deep copy: entry rows are copied, references become keys that resolve when read. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> value : source.values().entrySet()) {
            copy.values().put(value.getKey(), copyValue(value.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (DynamicObject row : rows) {
                copy.add(copy(row));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject reference = (DynamicObject) value;
            Object key = reference.getPkValue();
            return key == null ? copy(reference) : new Ref(reference.getDataEntityType().getName(), key);
        }
        if (value instanceof LocaleString) {
            return new OrmLocaleValue((LocaleString) value);
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }
}
