// Stand-in for the host platform's class: permissions, answered from the host's "perm_grant" records
// (user, org, entity, permitem), which a test or the start puts into the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {

    /** 1 when the user holds the permission item on the entity at the org (dimension type aside), else 0. */
    public static int checkPermission(Long userId, String dimType, Long orgId, String appId, String entityNum, String permItemId) {
        return Store.load("perm_grant", new QFilter[]{new QFilter("user", "=", userId), new QFilter("org", "=", orgId),
                new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)}).isEmpty() ? 0 : 1;
    }

    /** The orgs where the user holds the permission item on the entity. */
    public static List<Long> getAllPermissionOrgs(long userId, String entityId, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : Store.load("perm_grant", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityId), new QFilter("permitem", "=", permItemId)})) {
            Long org = Long.valueOf(grant.getString("org"));
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /** The same, for the orgs of one view type ("02" purchase): the stand-in has a single org tree. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** The orgs where the user holds the permission item on the entity; all orgs when held at the root org. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = getAllPermissionOrgs(userId, entityNum, permItemId);
        return new HasPermOrgResult(orgs.contains(OrgUnitServiceHelper.getRootOrgId()), orgs);
    }
}
