/*
 * Stand-in for the platform: a text field.
 */
package kd.bos.entity.property;

import host.Values;

public class TextProp extends FieldProp {

    public TextProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        return Values.text(value);
    }
}
