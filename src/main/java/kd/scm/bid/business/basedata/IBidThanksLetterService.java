package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 感谢信服务
 */
public interface IBidThanksLetterService {

    /**
     * The project's thanks letter with the given fields, or null when there is none.
     */
    DynamicObject getThanksLetterByProjectId(Long projectId, String selectFields);

    /**
     * Deletes the project's thanks letters.
     */
    void deleteThanksLetterByProjectId(Long projectId);
}
