/*
 * Loads bid_decision bills whole or by project, and resolves a decision's project pk;
 * checkBidDocFinished passes that pk to BidDocumentServiceImpl to ask whether the project's bid
 * documents are done.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;

public class BidDecisionServiceImpl implements IBidDecisionService {

    private static final String ENTITY = "bid_decision";

    @Override
    public DynamicObject getBidDecisionSingle(Long decisionId) {
        return BusinessDataServiceHelper.loadSingle(decisionId, ENTITY);
    }

    @Override
    public Object getBidProjectId(Object decisionId) {
        // Only id and the bidproject reference are loaded; a missing decision, or one without a
        // project, gives null.
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(decisionId, ENTITY, "id,bidproject");
        if (decision == null || decision.getDynamicObject("bidproject") == null) {
            return null;
        }
        return decision.getDynamicObject("bidproject").getPkValue();
    }

    @Override
    public boolean checkBidDocFinished(Object decisionId) {
        // The project pk is cast to Long; a null project pk passes null on to the document check.
        return new BidDocumentServiceImpl().checkDocumentAudited((Long) getBidProjectId(decisionId));
    }

    @Override
    public DynamicObject getBidDecisionByProjectId(long projectId, String selectFields) {
        // Matches on bidproject; the primitive long parameter means no null project id can be
        // passed.
        return BusinessDataServiceHelper.loadSingle(ENTITY, selectFields,
                new QFilter[]{new QFilter("bidproject", "=", projectId)});
    }
}
