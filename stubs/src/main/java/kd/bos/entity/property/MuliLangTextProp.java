/*
 * Stand-in for the platform: a multi-language text field; it holds an OrmLocaleValue.
 */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name) {
        super(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        OrmLocaleValue text = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<Object, Object>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
        } else {
            text.setLocaleValue(value.toString());
        }
        return text;
    }
}
