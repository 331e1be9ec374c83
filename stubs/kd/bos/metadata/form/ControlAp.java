// Stand-in for the host platform's class: a control's design metadata; the client gets its description.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {

    private String id;
    private String key;
    private LocaleString name;
    /** The control's other settings, as the client gets them. */
    protected final Map<String, Object> settings = new LinkedHashMap<>();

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

    /** The control's description: id, key, name and its settings. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("name", name == null ? null : name.getLocaleValue());
        control.putAll(settings);
        return control;
    }
}
