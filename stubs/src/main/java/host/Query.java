/*
 * Host stand-in: queries on the in-memory store. records gives whole records (copies), filtered,
 * ordered ("f1 asc,f2 desc") and cut to a top count; rows gives the flat rows of the selected
 * fields: references as their key, multi-language text in the current language (or the whole
 * value when asked), "a.b alias" keyed by alias, and a path into an entry giving one row per entry
 * row (a record without rows gives one row of nulls).
 */
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /**
     * Instead of sending a query to a database, this walks copies of every stored record of the
     * entity, tests each against the filters, then sorts the matches and cuts them to the top
     * count, all in memory.
     */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : Store.all(Meta.entityOf(entity))) {
            if (QFilter.test(filters, record)) {
                found.add(record);
            }
        }
        found.sort(order(orderBy));
        return top > 0 && found.size() > top ? new ArrayList<>(found.subList(0, top)) : found;
    }

    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters,
                                               String orderBy, int top, boolean multiLang) {
        MainEntityType type = Meta.type(entity);
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        String entry = null;
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String name = parts[parts.length - 1];
            columns.add(new String[]{parts[0], name});
            rowType.registerProperty(new DynamicProperty(name));
            DynamicProperty first = type.getProperty(parts[0].split("\\.")[0]);
            if (entry == null && parts[0].contains(".") && first instanceof EntryProp
                    && !(first instanceof MulBasedataProp)) {
                entry = first.getName();
            }
        }
        List<Object[]> sources = new ArrayList<>();
        for (DynamicObject record : records(entity, filters, null, 0)) {
            DynamicObjectCollection entryRows = entry == null ? null : record.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                sources.add(new Object[]{record, null});
            } else {
                for (DynamicObject row : entryRows) {
                    sources.add(new Object[]{record, row});
                }
            }
        }
        final String entryName = entry;
        sources.sort(Comparator.comparing(s -> (DynamicObject) s[0], order(orderBy)));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] source : sources) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] column : columns) {
                Object value = value((DynamicObject) source[0], (DynamicObject) source[1], entryName, column[0]);
                if (value instanceof LocaleString) {
                    value = multiLang ? new OrmLocaleValue((LocaleString) value) : ((LocaleString) value).getLocaleValue();
                } else if (value instanceof DynamicObjectCollection) {
                    value = null;
                } else {
                    value = Values.plain(value);
                }
                row.values().put(column[1].toLowerCase(), value);
            }
            rows.add(row);
            if (top > 0 && rows.size() == top) {
                break;
            }
        }
        return rows;
    }

    private static Object value(DynamicObject record, DynamicObject entryRow, String entry, String path) {
        String[] segments = path.split("\\.");
        Object node = record;
        int start = 0;
        if (entry != null && segments.length > 1 && segments[0].equalsIgnoreCase(entry)) {
            node = entryRow;
            start = 1;
        }
        List<Object> found = new ArrayList<>();
        QFilter.collect(node, segments, start, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The order of "f1 asc,f2 desc" on records; empty values first when ascending. */
    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return order;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> next = (a, b) -> {
                Object x = value(a, null, null, parts[0]);
                Object y = value(b, null, null, parts[0]);
                if (Values.isEmpty(x) || Values.isEmpty(y)) {
                    return Boolean.compare(!Values.isEmpty(x), !Values.isEmpty(y));
                }
                return Values.compare(x, y);
            };
            order = order.thenComparing(desc ? next.reversed() : next);
        }
        return order;
    }
}
