/*
 * Rewrites the list filter on bidproject.currentstep from an exact match into substring (like)
 * matches. In setFilter it takes the first filter on that property and builds a like filter from
 * its value. It ORs in a like filter for each nested filter on the same property, then swaps it
 * into the event's filter list.
 */
package kd.scm.bid.formplugin.bill;

import java.util.List;
import java.util.Optional;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 将项目当前阶段的过滤条件改为like匹配
 */
public class BidProjectCurrenStepQfilterListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        if(qFilters==null) return;
        // A value such as "bid" becomes like "%bid%", so any step containing that text matches.
        Optional<QFilter> of = qFilters.stream().filter(filter -> "bidproject.currentstep".equals(filter.getProperty())).findFirst();
        if(of.isPresent()){
            QFilter f = of.get();
            String value = (String) f.getValue();
            QFilter stepQfilter = new QFilter("bidproject.currentstep","like","%"+value+"%");
            // Nested filters on other properties are skipped, so they are not carried into the
            // replacement filter.
            List<QFilter.QFilterNest> nestList = f.getNests(true);
            if(nestList!=null&&nestList.size()>0){
                for (QFilter.QFilterNest nest : nestList) {
                    QFilter qFilter = nest.getFilter();
                    if(!"bidproject.currentstep".equals(qFilter.getProperty())){
                        continue;
                    }
                    String valueNest = (String) qFilter.getValue();
                    stepQfilter.or(new QFilter("bidproject.currentstep","like","%"+valueNest+"%"));
                }
            }
            if(stepQfilter != null){
                // The event's own list is changed in place, so the list query uses the rewritten
                // filter.
                qFilters.remove(f);
                qFilters.add(stepQfilter);
            }
            e.getQFilters();
        }
    }
}
