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

    /** The platform's bill status after each operation that writes one. */
    private static final Map<String, String> OPERATION_STATUS = new java.util.TreeMap<>();

    static {
        OPERATION_STATUS.put("save", "A");
        OPERATION_STATUS.put("submit", "B");
        OPERATION_STATUS.put("audit", "C");
        OPERATION_STATUS.put("submitandaudit", "C");
        OPERATION_STATUS.put("unsubmit", "A");
        OPERATION_STATUS.put("unaudit", "A");
    }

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
     * The value a field of an entity or entry of that name (or of its base) reads as when it has none: 0 for
     * a declared number (its "decimals" list), false for a declared checkbox ("checkboxes"), empty text for a
     * declared text field ("texts"), else null.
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
        Map<String, Object> fields = emptyValues.getOrDefault(typeName, emptyValues.get(getBaseEntityId(typeName)));
        return fields == null ? null : fields.get(field.toLowerCase());
    }

    private static void addEmptyValues(String typeName, JSONObject type) {
        Object[] empty = {java.math.BigDecimal.ZERO, Boolean.FALSE, ""};
        String[] lists = {"decimals", "checkboxes", "texts"};
        for (int i = 0; i < lists.length; i++) {
            for (Object field : type.getJSONArray(lists[i]) == null ? new com.alibaba.fastjson.JSONArray() : type.getJSONArray(lists[i])) {
                emptyValues.computeIfAbsent(typeName, k -> new java.util.HashMap<>()).put(field.toString().toLowerCase(), empty[i]);
            }
        }
    }

    /** The values a new record of the entity takes ("defaults" in entities.json: field → value), or none. */
    public static Map<String, Object> getDefaultValues(String entityId) {
        JSONObject entity = entities().getJSONObject(entityId);
        JSONObject defaults = entity == null ? null : entity.getJSONObject("defaults");
        return defaults == null ? java.util.Collections.<String, Object>emptyMap() : defaults;
    }

    /** Whether a header field of the entity is one of its "dates", which hold no date when set to empty text. */
    public static boolean isDate(String entityId, String field) {
        JSONObject entity = entities().getJSONObject(entityId);
        return entity != null && entity.getJSONArray("dates") != null && entity.getJSONArray("dates").contains(field);
    }

    /** The field a bill keeps its status in ("statusfield" in entities.json), "billstatus" by default. */
    public static String getStatusField(String entityId) {
        JSONObject entity = entities().getJSONObject(entityId);
        String field = entity == null ? null : entity.getString("statusfield");
        return field == null ? "billstatus" : field;
    }

    /**
     * The status an operation leaves a bill of the entity in, or null when it writes none: the entity's own
     * ("statuses" in entities.json: operation → status), else the platform's. A new bill is in its save status.
     */
    public static String getOperationStatus(String entityId, String operateKey) {
        JSONObject entity = entities().getJSONObject(entityId);
        JSONObject statuses = entity == null ? null : entity.getJSONObject("statuses");
        return statuses != null && statuses.containsKey(operateKey) ? statuses.getString(operateKey) : OPERATION_STATUS.get(operateKey);
    }

    /** The preset filter of the entity's list ("listfilter" in entities.json: field → the value it equals). */
    public static java.util.List<kd.bos.orm.query.QFilter> getListFilters(String entityId) {
        JSONObject entity = entities().getJSONObject(entityId);
        JSONObject preset = entity == null ? null : entity.getJSONObject("listfilter");
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        for (String field : preset == null ? java.util.Collections.<String>emptySet() : preset.keySet()) {
            filters.add(new kd.bos.orm.query.QFilter(field, "=", preset.get(field)));
        }
        return filters;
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
