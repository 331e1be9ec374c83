// Stand-in for the host platform's class: the filters of a list's tree of groups.
package kd.bos.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class TreeFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
