// Stand-in for the host platform's class: a property whose value is one of its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {

    private List<ValueMapItem> comboItems = new ArrayList<>();
    private String defValue;

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    /** The caption of the item of that value, or "" when none has it. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? "" : item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
