package kd.scm.bid.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;

/**
 * 默认组织
 */
public class DefaultOrgUtil {

    private static final String PERMITEM_NEW = "47156aff000000ac";

    /**
     * The default org of a new bill: the current org when the user may add the form there, else the first
     * org where the user may, else null.
     */
    public static Long getEditUIDefaultOrg(DefaultOrgReg reg) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<Long> orgs = PermissionServiceHelper.getAllPermissionOrgs(userId, reg.getFormId(), PERMITEM_NEW);
        if (orgs.isEmpty()) {
            return null;
        }
        long currentOrgId = RequestContext.get().getOrgId();
        return orgs.contains(currentOrgId) ? currentOrgId : orgs.get(0);
    }
}
