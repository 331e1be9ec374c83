/*
 * Tests `checkProjectPermission`, which returns "true" or a refusal text for a project, an app and
 * a user. Each project belongs to org Head office, is entrusted to Branch, and has the current
 * user as its one member with the given `respbusiness` duties. Rights are granted through
 * `TestHost.grant` for `bid_bidcenter` at the project's org and for `bid_project` at the entrusted
 * org. The refusal tests grant these one by one and change the duties, so each refusal comes from
 * a different missing condition.
 */
package kd.scm.bid.formplugin.util;

import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidCenterCommonUtilTest {

    private long user;
    private DynamicObject org;
    private DynamicObject entrusted;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        user = RequestContext.get().getCurrUserId();
        org = record("bos_org", "name", "Head office");
        entrusted = record("bos_org", "name", "Branch");
    }

    private Object project(String duties) {
        // Every call saves a new project, so each check below reads its own project.
        DynamicObject project = record("bid_project", "name", "Road", "org", org, "entrustmentorgunit", entrusted);
        // The member's user record reuses the current user's id, so the check can match the member
        // to the user being checked.
        row(project, "memberentity", "user", record("bos_user", "id", user, "username", "Me"), "respbusiness", duties);
        SaveServiceHelper.save(new DynamicObject[]{project});
        return project.getPkValue();
    }

    @Test
    void aMemberWithTheViewRightAtTheEntrustedOrgMayOpenTheProject() {
        grant("QXX0001", org.getPkValue(), "bid_bidcenter");
        grant("QXX0001", entrusted.getPkValue(), "bid_project");
        assertEquals("true", new BidCenterCommonUtil().checkProjectPermission(project("01,06"), "bid", user));
    }

    @Test
    void eachMissingRightGivesItsOwnRefusal() {
        BidCenterCommonUtil util = new BidCenterCommonUtil();
        Object project = project("06");
        // With no grants at all, the text equals what `stepTipInfo` gives for `bid_bidcenter`.
        assertEquals(util.stepTipInfo("bid_bidcenter"), util.checkProjectPermission(project, "bid", user));

        grant("QXX0001", org.getPkValue(), "bid_bidcenter");
        // With the center right granted, duties "06" alone give this refusal.
        assertEquals("当前用户没有招标立项的业务经办权限，不允许查看。", util.checkProjectPermission(project, "bid", user));

        // Duties "01" pass the duties check, but the `bid_project` right at Branch is missing,
        // which gives a different refusal.
        assertEquals("当前用户没有招标立项的查看权限。", util.checkProjectPermission(project("01"), "bid", user));
        // A pk of -1 matches no stored project, and the check returns the deleted-data text.
        assertEquals("该数据在已被删除，请联系管理员查看数据。", util.checkProjectPermission(-1L, "bid", user));
    }
}
