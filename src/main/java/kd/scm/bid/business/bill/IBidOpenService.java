package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 开标服务
 */
public interface IBidOpenService {

    /**
     * The whole bid opening with its sections, suppliers and experts, or null.
     */
    DynamicObject getBidOpenById(Long id);

    /**
     * The bid opening with the given fields, or null.
     */
    DynamicObject getBidOpenById(Long id, String selectFields);

    /**
     * The bid opening of the app ("bid", "rebm"), or null.
     */
    DynamicObject getBidOpenByIdAndType(Long id, String appId);

    /**
     * Whether the step after the given one has not started yet on the project.
     */
    Boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * Deletes the bills of the step after the given one that have not started.
     */
    void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * Creates the bills of the step after the given one from the project's bills of that step.
     */
    void createNextStep(DynamicObject project, BidStepEnum step);
}
