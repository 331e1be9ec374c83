/*
 * Looks up organisation data. It covers a root org id read once at class load, the set holding an
 * org plus the orgs on its long-number path, the root org row, and the top root org of view 2.
 * Each method runs its own query, and ROOT_ORG_ID is the only state they share.
 */
package kd.scm.bid.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 商务组织
 */
public class OrgUnitHelper {
    public static final Long ROOT_ORG_ID = OrgUnitServiceHelper.getRootOrgId();

    @SdkDeprecated
    public static Set getParentOrgUnitSet(Long orgId) {
        Set orgIds = new HashSet();
        orgIds.add(orgId);
        List<DynamicObject> list = OrgViewServiceHelper.getOrgUnitInfo(orgId, "02");// 查询分管，职能组织
        if (!list.isEmpty()) {
            String longNumber = list.get(0).getString("longnumber");
            QFilter[] tempFilter = {new QFilter("number", "in", longNumber.split("\\!"))};
            DynamicObjectCollection orgList = QueryServiceHelper.query("bos_org", "id", tempFilter);
            if (!orgList.isEmpty()) {
                for (DynamicObject obj : orgList) {
                    orgIds.add(obj.getLong("id"));
                }
            }
        }
        return orgIds;

    }

    public static DynamicObject getRootOrg() {
        QFilter orgFilter = new QFilter("id", "=", ROOT_ORG_ID);
        QFilter[] filters = {orgFilter};
        DynamicObject org =
            QueryServiceHelper.queryOne("bos_org", "id,name", filters);
        return org;
    }


    /**
     * Reads at most one row of bos_org_structure with view 2 and parent 0, ordered by long number.
     * It returns 0 when no row is found, and try-with-resources closes the DataSet.
     */
    public static long getPurchaseViewRootOrgId() {
        long orgId = 0;
        // 采购类组织
        QFilter viewFilter = new QFilter("view", "=", 2L);
        // 父组织为0
        QFilter parentFilter = new QFilter("parent", "=", 0L);
        // 查询
        QFilter[] filters = new QFilter[] {viewFilter, parentFilter};
        try (
                DataSet ds = QueryServiceHelper.queryDataSet(
                        "kd.bos.servicehelper.org.OrgServiceHelper.getViewRootOrgId",
                        "bos_org_structure", "org", filters, "longnumber",
                        1)) {
            // 取第一条非空记录
            for (Row row : ds) {
                if (row == null) {
                    continue;
                }
                orgId = row.getLong("org");
                break;
            }
        }
        return orgId;
    }
}
