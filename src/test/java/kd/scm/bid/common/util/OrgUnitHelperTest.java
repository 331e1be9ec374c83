/*
 * Checks that an org's parents come from the numbers in its structure long number, and that both
 * root lookups resolve to the root org id.
 */
package kd.scm.bid.common.util;

import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.formplugin.TestHost;

class OrgUnitHelperTest {

    @Test
    void anOrgsParentsComeFromItsLongNumberAndTheRootIsTheHostsRootOrg() {
        TestHost.emptyStore();
        DynamicObject root = record("bos_org", "id", OrgUnitHelper.ROOT_ORG_ID, "number", "A", "name", "Group");
        DynamicObject branch = record("bos_org", "number", "A01", "name", "Branch");
        DynamicObject team = record("bos_org", "number", "A0101", "name", "Team");
        // A!A01!A0101 names root, branch and team by number, so all three ids are expected.
        record("bos_org_structure", "org", team, "view", "02", "parent", branch, "longnumber", "A!A01!A0101");
        record("bos_org_structure", "org", root, "view", 2L, "parent", 0L, "longnumber", "A");

        assertEquals(new HashSet<>(Arrays.asList(root.getPkValue(), branch.getPkValue(), team.getPkValue())),
                OrgUnitHelper.getParentOrgUnitSet((Long) team.getPkValue()));
        // Branch has no structure record, so only its own id is expected.
        assertEquals(new HashSet<>(Arrays.asList(branch.getPkValue())), OrgUnitHelper.getParentOrgUnitSet((Long) branch.getPkValue()));
        assertEquals("Group", OrgUnitHelper.getRootOrg().getString("name"));
        // The root record was saved with OrgUnitHelper.ROOT_ORG_ID, so the purchase-view root is
        // expected to be that record.
        assertEquals(root.getPkValue(), OrgUnitHelper.getPurchaseViewRootOrgId());
    }
}
