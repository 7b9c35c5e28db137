/*
 * Host stand-in: the project's form and entity metadata, read from forms.json on the class path.
 * One entry per form id: its fields (type text, integer, decimal(N), date, boolean, combo,
 * multilang, an entity number for a reference, mulbasedata:<entity>, or an entry as a nested
 * object of fields), captions, an optional table, the entity it stores (itself unless "entity"
 * names another), its controls, and the plug-ins the platform registers for it.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public final class Meta {

    private static JsonNode forms;
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Meta() {
    }

    private static synchronized JsonNode forms() {
        if (forms == null) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("forms.json")) {
                forms = Host.JSON.readTree(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return forms;
    }

    public static boolean has(String formId) {
        return formId != null && forms().has(formId);
    }

    /** The form's metadata, a missing node when there is none. */
    public static JsonNode form(String formId) {
        JsonNode form = formId == null ? null : forms().get(formId);
        return form == null ? MissingNode.getInstance() : form;
    }

    /** The entity a form stores. */
    public static String entityOf(String formId) {
        return form(formId).path("entity").asText(formId);
    }

    /** The strings listed under a key of the form (one string counts as a list of one). */
    public static List<String> list(JsonNode node, String key) {
        List<String> values = new ArrayList<>();
        JsonNode value = node.path(key);
        if (value.isTextual()) {
            values.add(value.asText());
        }
        value.forEach(item -> values.add(item.asText()));
        return values;
    }

    /** The entities whose metadata names a table, with that table. */
    public static Map<String, String> tables() {
        Map<String, String> tables = new java.util.LinkedHashMap<>();
        forms().fields().forEachRemaining(form -> {
            if (form.getValue().has("table")) {
                tables.put(form.getKey(), form.getValue().get("table").asText());
            }
        });
        return tables;
    }

    /** The values a new record of the entity starts with. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> defaults(String entity) {
        Map<String, Object> defaults = Host.JSON.convertValue(form(entityOf(entity)).path("defaults"), Map.class);
        return defaults == null ? new java.util.HashMap<>() : defaults;
    }

    public static MainEntityType type(String formId) {
        return TYPES.computeIfAbsent(entityOf(formId), Meta::build);
    }

    public static MainEntityType build(String formId) {
        String entity = entityOf(formId);
        if (!has(entity)) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        MainEntityType type = new MainEntityType(entity);
        fill(type, form(entity).path("fields"), form(entity).path("captions"));
        return type;
    }

    private static void fill(DynamicObjectType type, JsonNode fields, JsonNode captions) {
        type.registerProperty(new LongProp("id"));
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            DynamicProperty property = property(field.getKey(), field.getValue(), captions);
            if (captions.has(field.getKey())) {
                property.setDisplayName(new LocaleString(captions.get(field.getKey()).asText()));
            }
            type.registerProperty(property);
        }
    }

    private static DynamicProperty property(String name, JsonNode spec, JsonNode captions) {
        if (spec.isObject()) {
            DynamicObjectType rowType = new DynamicObjectType(name);
            fill(rowType, spec, captions);
            return new EntryProp(name, rowType);
        }
        String kind = spec.asText();
        if (kind.startsWith("decimal")) {
            String scale = kind.replaceAll("\\D", "");
            return new DecimalProp(name, scale.isEmpty() ? 10 : Integer.parseInt(scale));
        }
        if (kind.startsWith("mulbasedata:")) {
            return new MulBasedataProp(name, kind.substring("mulbasedata:".length()));
        }
        switch (kind) {
            case "text":
                return new TextProp(name);
            case "integer":
                return new IntegerProp(name);
            case "long":
                return new LongProp(name);
            case "date":
                return new DateProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "combo":
                return new ComboProp(name);
            case "multilang":
                return new MuliLangTextProp(name);
            default:
                return new BasedataProp(name, kind);
        }
    }
}
