// Stand-in for the host platform's class: the organisation tree. The root org is the setting
// bos.root.org.id (system property), by default 100000.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    public static Long getRootOrgId() {
        return Long.valueOf(System.getProperty("bos.root.org.id", "100000"));
    }

    /** The orgs of a view: the stand-in puts every "bos_org" record in every view. */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeRoot) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Store.load("bos_org", new QFilter[0])) {
            orgs.add(Long.valueOf(String.valueOf(org.getPkValue())));
        }
        return orgs;
    }

    /** The org's superiors up the "parent" chain of the "bos_org" records, nearest first; a list the caller may change. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = Store.loadSingle("bos_org", orgId);
        while (org != null && org.get("parent") != null && !superiors.contains(Long.valueOf(org.getString("parent")))) {
            Long parent = Long.valueOf(org.getString("parent"));
            superiors.add(parent);
            org = Store.loadSingle("bos_org", parent);
        }
        return superiors;
    }
}
