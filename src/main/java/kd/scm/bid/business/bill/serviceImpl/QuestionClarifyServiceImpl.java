/*
 * Existence checks on question clarification bills, telling whether a project, opening type or
 * evaluation has clarifications open.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.common.enums.ClarifyStatusEnum;

public class QuestionClarifyServiceImpl implements IQuestionClarifyService {

    private static final String ENTITY = "bid_questionclarify";

    /** A clarification names its supplier as "supplierId&&name&&section". */
    @Override
    public Boolean checkRepeatedSupplier(Object bidProjectId, String openType, Object supplierId) {
        // The supplier is matched as a prefix up to the delimiter, so id 1001 matches "1001&&..."
        // but not "10011&&...". Only unclarified bills of the same project and opening type count.
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("bidproject", "=", bidProjectId),
                new QFilter("opentype", "=", openType),
                new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue()),
                new QFilter("clarifysupplier", "like", supplierId + "&&%")});
    }

    @Override
    public String checkQueryIsProcess(Long bidProjectId, String appId) {
        boolean inProcess = QueryServiceHelper.exists(appId + "_questionclarify", new QFilter[]{
                new QFilter("bidproject", "=", bidProjectId), new QFilter("billstatus", "in", new String[]{"B", "I"})});
        return inProcess ? ResManager.loadKDString("该项目存在处理中的质疑澄清单，请处理完成后再操作。",
                "QuestionClarifyServiceImpl_0", "scm-bid-formplugin") : null;
    }

    @Override
    public boolean checkExistQuery(DynamicObject bidEvaluation) {
        String appId = bidEvaluation.getDataEntityType().getAppId();
        // Any multi-question clarification linked to the evaluation counts, whatever its status.
        return QueryServiceHelper.exists(appId + "_multiquestclarify",
                new QFilter[]{new QFilter("bidevaluationid", "=", bidEvaluation.getPkValue())});
    }

    @Override
    public Boolean judgeHaveUnClarifiedData(Object bidProjectId, String evalType) {
        // Only unclarified bills of the project with this clarification type count.
        return QueryServiceHelper.exists("bid_multiquestclarify", new QFilter[]{new QFilter("bidproject", "=", bidProjectId),
                new QFilter("clarifytype", "=", evalType),
                new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue())});
    }
}
