/*
 * Stand-in for the platform: a filter condition (property, operator, value) with conditions
 * joined to it by and/or, which change this filter in place and return it. A filter joined as an
 * argument is one parenthesised unit, and AND binds before OR. test evaluates the filter on a
 * record with the loose value rules of host.Values; a property may be a path through references
 * and entries, where any row may match.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The platform turns filters into its database query; this stub instead evaluates them in memory,
 * one record at a time, through test.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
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

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record matches; an array of filters is ANDed and a null array matches all. */
    public static boolean test(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject record) {
        boolean any = false;
        boolean current = matches(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            if ("and".equals(nest[0])) {
                current = current && next;
            } else {
                any = any || current;
                current = next;
            }
        }
        return any || current;
    }

    private boolean matches(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        collect(record, property.trim().split("\\."), 0, found);
        switch (cp) {
            case "!=":
            case "<>":
                return found.stream().noneMatch(v -> Values.same(v, value));
            case "in":
                return found.stream().anyMatch(v -> wanted().stream().anyMatch(w -> Values.same(v, w)));
            case "not in":
                return found.stream().noneMatch(v -> wanted().stream().anyMatch(w -> Values.same(v, w)));
            case "=":
                return found.stream().anyMatch(v -> Values.same(v, value));
            // Operators other than =, !=, <>, in, not in, >, >=, < and <= land here, such as like,
            // which the platform supports. Here they match nothing when Values.compare gives null
            // and throw IllegalArgumentException otherwise.
            default:
                return found.stream().anyMatch(this::ordered);
        }
    }

    private boolean ordered(Object stored) {
        Integer order = Values.compare(stored, value);
        if (order == null) {
            return false;
        }
        switch (cp) {
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private Collection<?> wanted() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Arrays.asList(value);
    }

    /** The values a path reaches from a node; through an entry it reaches one per row. */
    public static void collect(Object node, String[] path, int index, List<Object> found) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                collect(row, path, index, found);
            }
            return;
        }
        if (index == path.length) {
            found.add(node);
        } else if (node instanceof DynamicObject) {
            collect(((DynamicObject) node).get(path[index]), path, index + 1, found);
        } else {
            found.add(null);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp).append(' ').append(shown(value));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    private static String shown(Object value) {
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        return value instanceof String ? "'" + value + "'" : String.valueOf(Values.plain(value));
    }
}
