// Stand-in for the host platform's class: entity metadata, read from the field lists in entities.json.
// An entity that is not listed there is schemaless: no fields, no entries.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityMetadataCache {

    private static JSONObject entities;
    private static Map<String, java.util.Set<String>> decimals;

    public static MainEntityType getDataEntityType(String entityId) {
        JSONObject entity = entities().getJSONObject(entityId);
        MainEntityType type = new BillEntityType(entityId);
        if (entity != null) {
            addFields(type, entity.getJSONObject("fields"));
            JSONObject entries = entity.getJSONObject("entries");
            if (entries != null) {
                for (String entryKey : entries.keySet()) {
                    EntityType entry = new EntryType(entryKey);
                    addFields(entry, entries.getJSONObject(entryKey).getJSONObject("fields"));
                    entry.setParentEntryKey(entries.getJSONObject(entryKey).getString("parent"));
                    type.getAllEntities().put(entryKey, entry);
                }
            }
        }
        return type;
    }

    /**
     * The class of a form's control as its metadata declares it ("controls": key or key prefix + "*" →
     * class name), or null when undeclared.
     */
    public static String getControlType(String formId, String key) {
        JSONObject entity = entities().getJSONObject(formId);
        JSONObject controls = entity == null ? null : entity.getJSONObject("controls");
        if (controls == null) {
            return null;
        }
        for (String declared : controls.keySet()) {
            if (declared.equalsIgnoreCase(key) || (declared.endsWith("*")
                    && key.toLowerCase().startsWith(declared.substring(0, declared.length() - 1).toLowerCase()))) {
                return controls.getString(declared);
            }
        }
        return null;
    }

    /** The entity whose records this one shares ("base" in entities.json), or the entity itself. */
    public static String getBaseEntityId(String entityId) {
        JSONObject entity = entities().getJSONObject(entityId);
        String base = entity == null ? null : entity.getString("base");
        return base == null ? entityId : base;
    }

    /**
     * Whether an entity or entry of that name declares the field a decimal (its "decimals" list), which
     * reads as 0 when it has no value.
     */
    public static synchronized boolean isDecimalField(String typeName, String field) {
        if (decimals == null) {
            decimals = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String entityId : entities().keySet()) {
                JSONObject entity = entities().getJSONObject(entityId);
                addDecimals(entityId, entity);
                JSONObject entries = entity.getJSONObject("entries");
                for (String entryKey : entries == null ? java.util.Collections.<String>emptySet() : entries.keySet()) {
                    addDecimals(entryKey, entries.getJSONObject(entryKey));
                }
            }
        }
        java.util.Set<String> fields = decimals.get(typeName);
        return fields != null && fields.contains(field.toLowerCase());
    }

    private static void addDecimals(String typeName, JSONObject type) {
        if (type.getJSONArray("decimals") != null) {
            for (Object field : type.getJSONArray("decimals")) {
                decimals.computeIfAbsent(typeName, k -> new java.util.HashSet<>()).add(field.toString().toLowerCase());
            }
        }
    }

    /** A field is its display name, or {"name": display name, "ref": the entity it refers to}. */
    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object field = fields.get(key);
            if (field instanceof JSONObject) {
                JSONObject ref = (JSONObject) field;
                type.addField(new BasedataProp(key, ref.getString("name"), ref.getString("ref")));
            } else {
                type.addField(new DynamicProperty(key, String.valueOf(field)));
            }
        }
    }

    private static synchronized JSONObject entities() {
        if (entities == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entities.json")) {
                entities = in == null ? new JSONObject()
                        : JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return entities;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
