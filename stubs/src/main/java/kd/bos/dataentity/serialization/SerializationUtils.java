/*
 * Stand-in for the platform: JSON through Jackson; decimals read as BigDecimal. A DynamicObject
 * is written as its values, references as their keys and entries as lists of rows.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import host.Ref;
import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .registerModule(new SimpleModule().addSerializer(DynamicObject.class, new JsonSerializer<DynamicObject>() {
                @Override
                public void serialize(DynamicObject value, JsonGenerator out, SerializerProvider provider)
                        throws IOException {
                    out.writeStartObject();
                    for (Map.Entry<String, Object> field : value.values().entrySet()) {
                        Object shown = field.getValue();
                        if (shown instanceof Ref) {
                            shown = ((Ref) shown).id();
                        } else if (shown instanceof DynamicObject) {
                            shown = ((DynamicObject) shown).getPkValue();
                        }
                        out.writeObjectField(field.getKey(), shown);
                    }
                    out.writeEndObject();
                }
            }));

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
