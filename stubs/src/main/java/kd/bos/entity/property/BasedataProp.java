/*
 * Stand-in for the platform: a reference to a record of another entity. It holds the referenced DynamicObject; a key set
 * on it is kept as a reference that resolves from the store when read.
 */
package kd.bos.entity.property;

import host.Meta;
import host.Ref;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return Meta.type(baseEntityId);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject || value instanceof Ref) {
            return value;
        }
        if (value instanceof java.util.Map) {
            value = ((java.util.Map<?, ?>) value).get("id");
        }
        return Values.isEmpty(value) ? null : new Ref(baseEntityId, Values.toLong(value));
    }
}
