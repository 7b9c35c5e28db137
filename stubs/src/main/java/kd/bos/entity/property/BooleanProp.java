/*
 * Stand-in for the platform: a check box field; it reads false when unset.
 */
package kd.bos.entity.property;

import host.Values;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        Boolean flag = Values.toBoolean(value);
        return flag == null ? Boolean.FALSE : flag;
    }
}
