/*
 * Stand-in for the platform: an entity type, its name and its properties, found by name without
 * regard to case.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
