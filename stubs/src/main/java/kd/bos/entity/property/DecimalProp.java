/*
 * Stand-in for the platform: a decimal field with its scale; it reads 0 when unset or nulled.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

import host.Values;

public class DecimalProp extends FieldProp {

    private final int scale;

    public DecimalProp(String name, int scale) {
        super(name);
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    @Override
    public Object convert(Object value) {
        BigDecimal decimal = Values.decimal(value);
        return decimal == null ? BigDecimal.ZERO : decimal;
    }
}
