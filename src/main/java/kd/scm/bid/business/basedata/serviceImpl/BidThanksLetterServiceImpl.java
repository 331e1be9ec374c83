/*
 * Reads and deletes thank-you letter records of the bid_thanksletter entity by project, matching
 * the bidproject field against the given project id.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.basedata.IBidThanksLetterService;

public class BidThanksLetterServiceImpl implements IBidThanksLetterService {

    private static final String ENTITY = "bid_thanksletter";

    @Override
    public DynamicObject getThanksLetterByProjectId(Long projectId, String selectFields) {
        // loadSingle gives one matching letter with only the selected fields, or null when no
        // letter has this project.
        return BusinessDataServiceHelper.loadSingle(ENTITY, selectFields, new QFilter[]{new QFilter("bidproject", "=", projectId)});
    }

    @Override
    public void deleteThanksLetterByProjectId(Long projectId) {
        // Removes every letter whose bidproject equals projectId, whatever its status.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("bidproject", "=", projectId)});
    }
}
