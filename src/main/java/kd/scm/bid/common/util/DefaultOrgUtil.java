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
        // An empty permission list gives null rather than falling back to the current org.
        if (orgs.isEmpty()) {
            return null;
        }
        long currentOrgId = RequestContext.get().getOrgId();
        // The current org wins only when permitted; otherwise the first org in the order the
        // service returns.
        return orgs.contains(currentOrgId) ? currentOrgId : orgs.get(0);
    }

    /**
     * The default org of a list: the first org chosen in its org filter, else the default of a new bill.
     */
    public static Long getListUIDefaultOrg(DefaultOrgReg reg) {
        List<Object> chosen = reg.getControlFilters().getFilter(reg.getOrgField());
        // A null or empty first choice falls back to the new-bill default; any other value must
        // parse as a long.
        if (!chosen.isEmpty() && chosen.get(0) != null && !"".equals(chosen.get(0).toString())) {
            return Long.valueOf(chosen.get(0).toString());
        }
        return getEditUIDefaultOrg(reg);
    }
}
