/*
 * Stand-in for the platform: a multi-reference field: rows whose fbasedataid references a record; it may be set
 * with keys or records.
 */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.registerProperty(new LongProp("id"));
        type.registerProperty(new LongProp("pkid"));
        type.registerProperty(new BasedataProp("fbasedataid", baseEntityId));
        return type;
    }

    @Override
    protected DynamicObject row(Object item) {
        if (item instanceof DynamicObject
                && !((DynamicObject) item).getDataEntityType().getName().equals(getName())) {
            DynamicObject row = new DynamicObject(getDynamicCollectionItemPropertyType());
            row.set("fbasedataid", item);
            return row;
        }
        if (item instanceof DynamicObject || item instanceof Map) {
            return super.row(item);
        }
        DynamicObject row = new DynamicObject(getDynamicCollectionItemPropertyType());
        row.set("fbasedataid", item);
        return row;
    }
}
