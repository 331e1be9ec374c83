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
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {

    private static JSONObject entities;
    private static Map<String, Map<String, Object>> emptyValues;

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
     * The value a field of an entity or entry of that name reads as when it has none: 0 for a declared
     * decimal (its "decimals" list), false for a declared checkbox (its "checkboxes" list), else null.
     */
    public static synchronized Object getEmptyValue(String typeName, String field) {
        if (emptyValues == null) {
            emptyValues = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String entityId : entities().keySet()) {
                JSONObject entity = entities().getJSONObject(entityId);
                addEmptyValues(entityId, entity);
                JSONObject entries = entity.getJSONObject("entries");
                for (String entryKey : entries == null ? java.util.Collections.<String>emptySet() : entries.keySet()) {
                    addEmptyValues(entryKey, entries.getJSONObject(entryKey));
                }
            }
        }
        Map<String, Object> fields = emptyValues.get(typeName);
        return fields == null ? null : fields.get(field.toLowerCase());
    }

    private static void addEmptyValues(String typeName, JSONObject type) {
        for (String list : new String[]{"decimals", "checkboxes"}) {
            for (Object field : type.getJSONArray(list) == null ? new com.alibaba.fastjson.JSONArray() : type.getJSONArray(list)) {
                emptyValues.computeIfAbsent(typeName, k -> new java.util.HashMap<>())
                        .put(field.toString().toLowerCase(), "decimals".equals(list) ? java.math.BigDecimal.ZERO : Boolean.FALSE);
            }
        }
    }

    /** The field a bill keeps its status in ("statusfield" in entities.json, of the entity or its base), "billstatus" by default. */
    public static String getStatusField(String entityId) {
        JSONObject entity = entities().getJSONObject(entityId);
        String field = entity == null ? null : entity.getString("statusfield");
        if (field == null && !getBaseEntityId(entityId).equals(entityId)) {
            return getStatusField(getBaseEntityId(entityId));
        }
        return field == null ? "billstatus" : field;
    }

    /** The status a new bill of the entity starts in ("newstatus" in entities.json), A by default. */
    public static String getNewStatus(String entityId) {
        JSONObject entity = entities().getJSONObject(entityId);
        return entity == null || entity.getString("newstatus") == null ? "A" : entity.getString("newstatus");
    }

    /**
     * For an entity whose records are the rows of another's entry ("rowsof": the "entity", its "entry", the
     * "parent" field that refers to the record holding the row, and "fields" a row field renamed to), that
     * declaration, or null.
     */
    public static JSONObject getRowsOf(String entityId) {
        JSONObject entity = entities().getJSONObject(entityId);
        return entity == null ? null : entity.getJSONObject("rowsof");
    }

    /**
     * A field is its display name, or {"name": display name, "ref": the entity it refers to}, with "multi": true
     * for a multi-select reference (its rows hold the records under "fbasedataid").
     */
    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object field = fields.get(key);
            if (field instanceof JSONObject) {
                JSONObject ref = (JSONObject) field;
                BasedataProp prop = new BasedataProp(ref.getBooleanValue("multi") ? "fbasedataid" : key, ref.getString("name"), ref.getString("ref"));
                type.addField(ref.getBooleanValue("multi") ? new MulBasedataProp(key, ref.getString("name"), prop) : prop);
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
