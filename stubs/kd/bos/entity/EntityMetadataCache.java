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

    public static MainEntityType getDataEntityType(String entityId) {
        MainEntityType type = new MainEntityType(entityId);
        JSONObject entity = entities().getJSONObject(entityId);
        if (entity != null) {
            addFields(type, entity.getJSONObject("fields"));
            JSONObject entries = entity.getJSONObject("entries");
            if (entries != null) {
                for (String entryKey : entries.keySet()) {
                    EntityType entry = new EntityType(entryKey);
                    addFields(entry, entries.getJSONObject(entryKey).getJSONObject("fields"));
                    type.getAllEntities().put(entryKey, entry);
                }
            }
        }
        return type;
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
