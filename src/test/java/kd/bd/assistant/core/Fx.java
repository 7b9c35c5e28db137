/*
 * Helpers of the core tests: dates, short filters, saves and loads on the stand-in store.
 */
package kd.bd.assistant.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class Fx {

    private Fx() {
    }

    /** yyyy-MM-dd or yyyy-MM-dd HH:mm:ss in the default time zone. */
    static Date day(String text) {
        try {
            // Text longer than ten characters must carry a time, and the date-only pattern gives
            // midnight; a new SimpleDateFormat per call means no formatter is shared.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // Bad text surfaces as an unchecked error, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    static QFilter eq(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    static DynamicObject save(DynamicObject record) {
        // Returns the same record, so a test can save it and keep using it, its key included.
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    static DynamicObject[] load(String entity, QFilter... filters) {
        // Only the id field is selected.
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    static DynamicObject one(String entity, QFilter... filters) {
        // Gives null when nothing matches, which the sync tests assert on.
        return BusinessDataServiceHelper.loadSingle(entity, filters);
    }
}
