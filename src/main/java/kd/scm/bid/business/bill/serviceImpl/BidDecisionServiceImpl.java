package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.common.enums.BillStatusEnum;

public class BidDecisionServiceImpl implements IBidDecisionService {

    private static final String ENTITY = "bid_decision";

    /** The bills that must be audited before the decision is edited. */
    private static final String[] BID_DOCS = {"bid_bidpublish", "bid_bidopen", "bid_bidevaluation"};

    @Override
    public DynamicObject getBidDecisionSingle(Long decisionId) {
        return BusinessDataServiceHelper.loadSingle(decisionId, ENTITY);
    }

    @Override
    public Object getBidProjectId(Object decisionId) {
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(decisionId, ENTITY, "id,bidproject");
        if (decision == null || decision.getDynamicObject("bidproject") == null) {
            return null;
        }
        return decision.getDynamicObject("bidproject").getPkValue();
    }

    @Override
    public boolean checkBidDocFinished(Object decisionId) {
        Object projectId = getBidProjectId(decisionId);
        for (String entity : BID_DOCS) {
            if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("bidproject", "=", projectId),
                    new QFilter("billstatus", "not in",
                            new String[]{BillStatusEnum.AUDITED.getVal(), BillStatusEnum.INVALIDXX.getVal()})})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DynamicObject getBidDecisionByProjectId(long projectId, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, selectFields,
                new QFilter[]{new QFilter("bidproject", "=", projectId)});
    }
}
