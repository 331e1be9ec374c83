/*
 * Reads and deletes win-notice records of the bid_winnotice entity by project, matching the
 * bidproject field against the given project id.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.business.basedata.IBidWinNoticeService;

public class BidWinNoticeServiceImpl implements IBidWinNoticeService {

    private static final String ENTITY = "bid_winnotice";

    @Override
    public DynamicObject getWinNoticeByProjectId(Long projectId, String selectFields) {
        // loadSingle gives one matching notice with only the selected fields, or null when no
        // notice has this project.
        return BusinessDataServiceHelper.loadSingle(ENTITY, selectFields, new QFilter[]{new QFilter("bidproject", "=", projectId)});
    }

    @Override
    public void deleteWinNoticeByProjectId(Long projectId) {
        // Removes every notice whose bidproject equals projectId, whatever its status.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("bidproject", "=", projectId)});
    }
}
