/*
 * Tells whether a user holds the bid-admin role of an app by checking perm_userrole for a row that
 * matches both the user and the app's role id.
 */
package kd.scm.bid.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 招标通用判断
 */
public class CommonUtil {

    /** 招标管理员角色：招标云与其他应用（房地产招采）各一个 */
    private static final String BID_ADMIN_ROLE = "/FFXFSRKI73+";
    private static final String REBM_ADMIN_ROLE = "/V6OAY0JH+8R";

    /** 当前用户是否持有本应用的招标管理员角色 */
    public static boolean isBidAdmin(String appId, long userId) {
        // Only the exact app id "bid" selects the first role. Every other value, null included,
        // falls to the second.
        String roleId = "bid".equals(appId) ? BID_ADMIN_ROLE : REBM_ADMIN_ROLE;
        return QueryServiceHelper.exists("perm_userrole",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("role", "=", roleId)});
    }
}
