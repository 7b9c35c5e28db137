/*
 * Preset-data guard for imports. isChangingSystem tells whether an import row holds a value for
 * the preset-flag field that differs from the flag of the stored record with the row's number. A
 * row without that value, or without a stored record, changes nothing.
 */
package kd.bd.assistant.plugin.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemPresetUtil {

    public static boolean isChangingSystem(String entityNumber, String systemField, JSONObject row) {
        String value = row.getString(systemField);
        if (value == null) {
            return false;
        }
        DynamicObject stored = QueryServiceHelper.queryOne(entityNumber, systemField,
                new QFilter("number", "=", row.getString("number")).toArray());
        if (stored == null) {
            return false;
        }
        boolean imported = "1".equals(value) || "true".equalsIgnoreCase(value);
        return stored.getBoolean(systemField) != imported;
    }
}
