// Stand-in for the host platform's class: permissions, answered from the host's "perm_grant" records
// (user, org, entity, permitem), which a test or the start puts into the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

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
}
