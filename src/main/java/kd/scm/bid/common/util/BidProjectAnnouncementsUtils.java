/*
 * Governs resending a project's bid announcement. A system parameter allows it, and a check on
 * supplier invitations gates it. After a resend, the enrolment rows tied to the project's other
 * announcements are deleted.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 招标公告多次发送
 */
public class BidProjectAnnouncementsUtils {

    /** 业务参数：是否允许多次发送招标公告 */
    public static boolean multipleSendProjectAnnouncementsFlag(String appId) {
        return SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "multiplesendanno");
    }

    /** 下游单据（供方入围）尚未提交时，可再次发送招标公告 */
    public static boolean checkManyTimesSendAnnouncements(String appId, Long bidProjectId) {
        // Submitted, auditing and audited invitations block a resend; a saved draft does not.
        return !QueryServiceHelper.exists(appId + "_supplierinvitation", new QFilter[]{
                new QFilter("bidproject", "=", bidProjectId), new QFilter("billstatus", "in", new String[]{"B", "I", "C"})});
    }

    /** 再次发布后，清除本项目此前各公告下的供应商报名 */
    public static void clearApplySupplierAndTenderData(Long announcementId, String appId, Long bidProjectId) {
        // Matches bidproject against the id as a string and takes only bidproject-type
        // announcements, leaving out the one just published.
        DynamicObject[] earlier = BusinessDataServiceHelper.load(appId + "_project_announcement", "id", new QFilter[]{
                new QFilter("bidproject", "=", String.valueOf(bidProjectId)), new QFilter("annotype", "=", "bidproject"),
                new QFilter("id", "!=", announcementId)});
        List<Object> ids = new ArrayList<>(earlier.length);
        for (DynamicObject anno : earlier) {
            ids.add(anno.getPkValue());
        }
        if (!ids.isEmpty()) {
            // The enrolment entity depends on the app: bid uses the ten_ entity and any other app
            // the resp_ one. With no earlier announcements, nothing is deleted.
            DeleteServiceHelper.delete("bid".equals(appId) ? "ten_supplierenrollentry" : "resp_supplierenrollentry",
                    new QFilter[]{new QFilter("announcement", "in", ids)});
        }
    }
}
