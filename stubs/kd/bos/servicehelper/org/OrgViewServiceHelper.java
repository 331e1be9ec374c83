// Stand-in for the host platform's class: an org's place in an organisation view, from the
// bos_org_structure records of the host's store (org, view, parent, longnumber).
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OrgViewServiceHelper {

    public static List<DynamicObject> getOrgUnitInfo(Long orgId, String viewType) {
        return Store.load("bos_org_structure", new QFilter[] {new QFilter("org", "=", orgId), new QFilter("view", "=", viewType)});
    }
}
