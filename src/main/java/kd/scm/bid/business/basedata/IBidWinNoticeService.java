package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 中标通知书服务
 */
public interface IBidWinNoticeService {

    /**
     * The project's win notice with the given fields, or null when there is none.
     */
    DynamicObject getWinNoticeByProjectId(Long projectId, String selectFields);

    /**
     * Deletes the project's win notices.
     */
    void deleteWinNoticeByProjectId(Long projectId);
}
