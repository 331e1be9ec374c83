/*
 * Checks that DynamicTabHelper splits the suppliers of one decision section into recommended and
 * not recommended lists. A supplier found in two rows is listed once, and rows of other sections
 * are ignored.
 */
package kd.scm.bid.formplugin.bill.helper;

import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class DynamicTabHelperTest {

    @Test
    void aSectionsSuppliersSplitIntoRecommendedAndNotEachOnce() {
        TestHost.emptyStore();
        DynamicObject acme = record("bd_supplier", "name", "Acme");
        DynamicObject beta = record("bd_supplier", "name", "Beta");
        DynamicObject decision = record("bid_decision", "billno", "D-1");
        DynamicObject section = row(decision, "bidsection", "sectionname", "A");
        row(section, "supplierentry", "supplier", acme, "isrecommended", true);
        row(section, "supplierentry", "supplier", beta, "isrecommended", false);
        // Beta appears twice in section A, yet the unrecommended list names it only once.
        row(section, "supplierentry", "supplier", beta, "isrecommended", false);
        // Section B recommends Beta, which must not reach section A's recommended list.
        row(row(decision, "bidsection", "sectionname", "B"), "supplierentry", "supplier", beta, "isrecommended", true);
        SaveServiceHelper.save(new DynamicObject[]{decision});

        // The section pk is passed as a String.
        Object sectionId = String.valueOf(section.getPkValue());
        assertEquals("[Acme]", names(DynamicTabHelper.listRecommendedSuppliers(sectionId, decision)));
        assertEquals("[Beta]", names(DynamicTabHelper.listUnRecommendedSuppliers(sectionId, decision)));
    }

    private static String names(List<DynamicObject> suppliers) {
        return suppliers.stream().map(s -> s.getString("name")).collect(Collectors.toList()).toString();
    }
}
