/*
 * Pages the question-letter list through the standard provider, then fills each row's waitpromble
 * with the number of clarify bills linked to it that are still unclarified.
 */
package kd.scm.bid.formplugin.bill.clarify.dataprovider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.ClarifyStatusEnum;

/**
 * 质疑函列表：每行带出待澄清的问题数（waitpromble）
 */
public class QueryProbleProvider extends ListDataProvider {

    private String appId;

    /**
     * This must be called before getData. Otherwise the entity name is built from a null prefix.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        for (DynamicObject row : rows) {
            // One count query runs per row of the page, so a page of 20 rows costs 20 extra
            // queries. Only the ids are fetched, and their size is the count.
            row.set("waitpromble", QueryServiceHelper.query(appId + "_questionclarify", "id", new QFilter[]{
                    new QFilter("multiquestclarifyid", "=", row.getPkValue()),
                    new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue())}).size());
        }
        return rows;
    }
}
