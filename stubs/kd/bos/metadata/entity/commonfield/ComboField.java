// Stand-in for the host platform's class: a field whose value is picked from its items.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComboField extends Field<Object> {

    public void setItems(List<ComboItem> items) {
        List<Map<String, Object>> described = new ArrayList<>();
        for (ComboItem item : items) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("value", item.getValue());
            one.put("caption", item.getCaption() == null ? null : item.getCaption().getLocaleValue());
            described.add(one);
        }
        settings.put("items", described);
    }

    public void setDefValue(String defValue) {
        settings.put("defValue", defValue);
    }

    public void setMustInput(boolean mustInput) {
        settings.put("mustInput", mustInput);
    }
}
