// Stand-in for the host platform's class: an item of an entity's design metadata (a field or entry).
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class EntityItem<T> {

    private String id;
    private String key;
    private LocaleString name;
    /** The item's other settings, as the client gets them. */
    protected final Map<String, Object> settings = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The item's description: id, key, name and its settings. */
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("id", id);
        editor.put("key", key);
        editor.put("name", name == null ? null : name.getLocaleValue());
        editor.putAll(settings);
        return editor;
    }
}
