/*
 * Host stand-in: how the shell shows a value: a record by its number (or key), texts in the
 * current language, decimals plainly, dates as yyyy-MM-dd (with the time when it has one), rows
 * as a list.
 */
package host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public final class Text {

    private Text() {
    }

    public static String show(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(row.containsProperty("fbasedataid") ? show(row.get("fbasedataid")) : showRow(row));
            }
            return rows.toString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            return record.containsProperty("number") && record.getString("number") != null
                    ? record.getString("number") : String.valueOf(record.getPkValue());
        }
        if (value instanceof ILocaleString) {
            return String.valueOf(((ILocaleString) value).getLocaleValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            Date date = (Date) value;
            String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
            String time = new SimpleDateFormat("HH:mm:ss").format(date);
            return "00:00:00".equals(time) ? day : day + " " + time;
        }
        return value.toString();
    }

    /** A row by the values it holds, references and texts shown as above. */
    public static String showRow(DynamicObject row) {
        List<String> values = new ArrayList<>();
        row.values().forEach((key, value) -> {
            if (!"id".equals(key)) {
                values.add(key + "=" + show(row.get(key)));
            }
        });
        return "{" + String.join(", ", values) + "}";
    }
}
