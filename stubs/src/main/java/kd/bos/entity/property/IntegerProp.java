/*
 * Stand-in for the platform: an integer field; it holds Integer and reads 0 when unset.
 */
package kd.bos.entity.property;

import host.Values;

public class IntegerProp extends FieldProp {

    public IntegerProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        Integer integer = Values.toInteger(value);
        return integer == null ? Integer.valueOf(0) : integer;
    }
}
