/*
 * Host stand-in: the process-wide state of the stand-in platform, its settings and the loading of
 * a seed file (settings plus records per entity) into the in-memory store.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public final class Host {

    /** JSON as the host reads it: decimals as BigDecimal, integers as Long. */
    public static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(DeserializationFeature.USE_LONG_FOR_INTS);

    private static Map<String, Object> settings = new HashMap<>();

    private Host() {
    }

    public static Map<String, Object> settings() {
        return settings;
    }

    public static Object setting(String key) {
        return settings.get(key);
    }

    public static String text(String key) {
        Object value = settings.get(key);
        return value == null ? null : value.toString();
    }

    /** Replaces the settings and the store's records with those of a seed file. */
    @SuppressWarnings("unchecked")
    public static void load(String seedPath) throws IOException {
        Map<String, Object> seed = JSON.readValue(new File(seedPath), Map.class);
        settings = (Map<String, Object>) seed.getOrDefault("settings", new HashMap<>());
        Store.clear();
        Map<String, List<Map<String, Object>>> data =
                (Map<String, List<Map<String, Object>>>) seed.getOrDefault("data", new HashMap<>());
        for (Map.Entry<String, List<Map<String, Object>>> entity : data.entrySet()) {
            for (Map<String, Object> record : entity.getValue()) {
                DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity.getKey()));
                fill(object, Meta.defaults(entity.getKey()));
                fill(object, record);
                Store.save(object);
            }
        }
    }

    /** Sets each value of the map on the object; the properties convert the values. */
    public static void fill(DynamicObject object, Map<String, Object> values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            object.set(value.getKey(), value.getValue());
        }
    }
}
