/*
 * Stand-in for the platform: an entry: rows of its own item type, held in a DynamicObjectCollection. Rows may be
 * set as DynamicObjects or as maps of their values.
 */
package kd.bos.entity.property;

import java.util.Collection;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {

    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        if (value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<Object>) value) {
                rows.add(row(item));
            }
        }
        return rows;
    }

    /** One row from a DynamicObject, a map of values, or (see MulBasedataProp) a key. */
    @SuppressWarnings("unchecked")
    protected DynamicObject row(Object item) {
        if (item instanceof DynamicObject) {
            return (DynamicObject) item;
        }
        DynamicObject row = new DynamicObject(itemType);
        Host.fill(row, (Map<String, Object>) item);
        return row;
    }
}
