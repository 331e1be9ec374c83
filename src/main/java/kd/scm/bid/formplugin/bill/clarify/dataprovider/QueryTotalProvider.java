/*
 * Pages the evaluation list through the standard provider, then fills each row's querytotal with
 * the number of multi-question clarify bills whose bidevaluationid is that row's key.
 */
package kd.scm.bid.formplugin.bill.clarify.dataprovider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 质疑澄清评标列表：每行带出该评标的质疑函数（querytotal）
 */
public class QueryTotalProvider extends ListDataProvider {

    private String appId;

    public void setAppId(String appId) {
        // This has to be set before the list loads rows, because the entity name is built from it.
        this.appId = appId;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            // One count query runs per displayed row. An evaluation with no letters shows 0.
            row.set("querytotal", QueryServiceHelper.query(appId + "_multiquestclarify", "id", new QFilter[]{
                    new QFilter("bidevaluationid", "=", row.getPkValue())}).size());
        }
        return rows;
    }
}
