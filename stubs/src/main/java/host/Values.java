/*
 * Host stand-in: the loose value rules of the stand-in platform's store and filters: conversions
 * to the field types, and equality and order that compare references by key, booleans with
 * "1"/"0", numbers as numbers, dates by time and multi-language text in the current language.
 */
package host;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {

    private Values() {
    }

    /** The value as a filter or a flat row sees it: references by key, texts in the current language. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    public static boolean isEmpty(Object value) {
        Object plain = plain(value);
        return plain == null || plain.toString().isEmpty();
    }

    public static String text(Object value) {
        Object plain = plain(value);
        return plain == null ? null : plain.toString();
    }

    public static BigDecimal decimal(Object value) {
        Object plain = plain(value);
        if (plain == null || "".equals(plain)) {
            return null;
        }
        if (plain instanceof BigDecimal) {
            return (BigDecimal) plain;
        }
        if (plain instanceof Boolean) {
            return (Boolean) plain ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(plain.toString().trim());
    }

    public static Long toLong(Object value) {
        BigDecimal decimal = decimal(value);
        return decimal == null ? null : decimal.longValue();
    }

    public static Integer toInteger(Object value) {
        BigDecimal decimal = decimal(value);
        return decimal == null ? null : decimal.intValue();
    }

    public static Boolean toBoolean(Object value) {
        Object plain = plain(value);
        if (plain == null) {
            return null;
        }
        if (plain instanceof Boolean) {
            return (Boolean) plain;
        }
        if (plain instanceof Number) {
            return ((Number) plain).intValue() != 0;
        }
        String text = plain.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Timestamp toTimestamp(Object value) {
        Object plain = plain(value);
        if (plain == null || "".equals(plain)) {
            return null;
        }
        if (plain instanceof Date) {
            return new Timestamp(((Date) plain).getTime());
        }
        if (plain instanceof Number) {
            return new Timestamp(((Number) plain).longValue());
        }
        String text = plain.toString().trim();
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new Timestamp(new SimpleDateFormat(pattern).parse(text).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** Loose equality of a stored value and a filter value; an empty stored value equals null. */
    public static boolean same(Object stored, Object wanted) {
        Object a = plain(stored);
        Object b = plain(wanted);
        if (b == null) {
            return isEmpty(a);
        }
        if (a == null) {
            // the platform stores an empty reference as key 0
            return b instanceof Number && decimal(b).signum() == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a).equals(toBoolean(b));
        }
        Integer order = order(a, b);
        return order != null ? order == 0 : a.toString().equals(b.toString());
    }

    /** Order of two values of one kind (numbers, dates, texts); null when they can't be ordered. */
    public static Integer compare(Object stored, Object wanted) {
        Object a = plain(stored);
        Object b = plain(wanted);
        if (a == null || b == null) {
            return null;
        }
        Integer order = order(a, b);
        return order != null ? order : Integer.valueOf(a.toString().compareTo(b.toString()));
    }

    private static Integer order(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            Timestamp x = toTimestamp(a);
            Timestamp y = toTimestamp(b);
            return Long.compare(x.getTime(), y.getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return decimal(a).compareTo(decimal(b));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
