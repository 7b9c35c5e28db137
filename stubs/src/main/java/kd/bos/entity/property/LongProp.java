/*
 * Stand-in for the platform: the primary key field, a Long.
 */
package kd.bos.entity.property;

import host.Values;

public class LongProp extends FieldProp {

    public LongProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        return Values.toLong(value);
    }
}
