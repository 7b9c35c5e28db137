/*
 * Stand-in for the platform: a designed field; its column is f + key.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {

    private final FieldFeatures features = new FieldFeatures();

    public String getFieldName() {
        return "f" + getKey();
    }

    public FieldFeatures getFeatures() {
        return features;
    }
}
