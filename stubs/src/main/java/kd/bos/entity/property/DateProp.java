/*
 * Stand-in for the platform: a date field; it holds a Timestamp.
 */
package kd.bos.entity.property;

import host.Values;

public class DateProp extends FieldProp {

    public DateProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        return Values.toTimestamp(value);
    }
}
