// Stand-in for the host platform's class: what the user chose in a report's filter panel.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }
}
