/*
 * Stand-in for the platform: the base of every property of a DynamicObjectType. It converts the
 * values set on it to the type it stores and gives the value an unset property reads.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private LocaleString displayName;
    private DynamicObjectType parent;

    public DynamicProperty(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value as this property stores it. */
    public Object convert(Object value) {
        return value;
    }

    /** The value an unset property of the owner reads. */
    public Object defaultValue(DynamicObject owner) {
        return convert(null);
    }

    @Override
    public String toString() {
        return name;
    }
}
