package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 质疑澄清服务
 */
public interface IQuestionClarifyService {

    /** Whether the supplier already has a clarification still waiting (UNCLARIFIED) in the project for the open type. */
    Boolean checkRepeatedSupplier(Object bidProjectId, String openType, Object supplierId);

    /** A message when an announcement query clarification of the project is still being processed, else null. */
    String checkQueryIsProcess(Long bidProjectId, String appId);

    /** Whether a challenge (question clarification) bill refers to the evaluation. */
    boolean checkExistQuery(DynamicObject bidEvaluation);

    /** Whether a challenge of the project and evaluation type is still waiting for its clarification. */
    Boolean judgeHaveUnClarifiedData(Object bidProjectId, String evalType);
}
