/*
 * Stand-in for the platform: a record as a property bag of its DynamicObjectType. Property names
 * are found without regard to case; the properties convert what is set and give the value an
 * unset property reads. A reference read from the store is resolved from the store on first use.
 * Two objects of one entity with the same key are equal.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import host.Ref;
import host.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The host's access to the stored values, keyed by lower-case property name. */
    public Map<String, Object> values() {
        return values;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("property " + name + " is not in entity " + type.getName());
        }
        return property;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty property = property(name);
        String key = property.getName().toLowerCase(Locale.ROOT);
        Object value = values.get(key);
        // A stored reference is fetched from the store at the first get, not when the record is
        // loaded as in the platform, so it shows later saves and gives null once the referenced
        // record is deleted.
        if (value instanceof Ref) {
            value = ((Ref) value).resolve();
            values.put(key, value);
        } else if (value == null && !values.containsKey(key)) {
            value = property.defaultValue(this);
            if (value instanceof DynamicObjectCollection) {
                values.put(key, value);
            }
        } else if (value == null) {
            value = property.convert(null);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = property(name);
        values.put(property.getName().toLowerCase(Locale.ROOT), property.convert(value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Long value = Values.toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Integer value = Values.toInteger(get(name));
        return value == null ? 0 : value;
    }

    public boolean getBoolean(String name) {
        Boolean value = Values.toBoolean(get(name));
        return value != null && value;
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.decimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toTimestamp(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    @Override
    public Object getPkValue() {
        // The key here is always the property named id, while the platform reads the type's
        // primary-key property, whatever its name.
        return containsProperty("id") ? get("id") : null;
    }

    /** While the object initializes, the form's model raises no change events for it. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitialized() {
        return !initializing;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject)) {
            return false;
        }
        DynamicObject that = (DynamicObject) other;
        Object key = getPkValue();
        return key != null && type.getName().equalsIgnoreCase(that.type.getName())
                && Values.same(key, that.getPkValue());
    }

    @Override
    public int hashCode() {
        Object key = getPkValue();
        return key == null ? System.identityHashCode(this)
                : Objects.hash(type.getName().toLowerCase(Locale.ROOT), key.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        String separator = "";
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object shown = value.getValue();
            if (shown instanceof DynamicObject) {
                shown = ((DynamicObject) shown).getPkValue();
            } else if (shown instanceof Ref) {
                shown = ((Ref) shown).id();
            }
            text.append(separator).append(value.getKey()).append('=').append(shown);
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
