/*
 * Stand-in for the platform: the type of a form's main entity, read from forms.json.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Meta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
        }
        return fields;
    }

    public String getAppId() {
        return Meta.form(getName()).path("app").asText(null);
    }
}
