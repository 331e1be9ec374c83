/*
 * Checks MyTenderUtils.toUpdateMyTender, which takes a project, a decision and one section's
 * supplier rows and carries the decision onto the supplier's ten_mytender record. A winning
 * section becomes "DECIDED" and a tender with some sections decided becomes "SECTIONAL_DECIDED". A
 * "SIGNED" or "DECIDED" tender keeps its header status when the passed rows hold no win. tender
 * gives the header and every section the same status, and decision gives Acme one row in each of
 * sections A and B.
 */
package kd.scm.bid.formplugin.bill.util;

import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.formplugin.TestHost;

class MyTenderUtilsTest {

    private DynamicObject project;
    private DynamicObject acme;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        project = record("bid_project", "name", "Road");
        acme = record("bd_supplier", "name", "Acme");
    }

    private DynamicObject tender(MyTenderStatus status, String... sections) {
        DynamicObject tender = record("ten_mytender", "bidproject", project, "supplier", acme, "tenderstatus", status.getValue());
        for (String section : sections) {
            row(tender, "entry", "sectionname", section, "sectionstatus", status.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{tender});
        return tender;
    }

    private DynamicObject decision(boolean winsA, boolean winsB) {
        DynamicObject decision = record("bid_decision", "bidproject", project);
        // Each section holds one Acme row whose isrecommended flag marks a win.
        row(row(decision, "bidsection", "sectionname", "A"), "supplierentry", "supplier", acme, "isrecommended", winsA);
        row(row(decision, "bidsection", "sectionname", "B"), "supplierentry", "supplier", acme, "isrecommended", winsB);
        SaveServiceHelper.save(new DynamicObject[]{decision});
        return decision;
    }

    @Test
    void theDecisionResultGoesOntoTheSuppliersTenderAndItsSections() {
        DynamicObject tender = tender(MyTenderStatus.UNDECIDED, "A", "B");
        DynamicObject decision = decision(true, false);
        new MyTenderUtils().toUpdateMyTender(project, decision, null,
                decision.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry"), false, "bid");

        DynamicObject after = stored("ten_mytender", tender.getPkValue());
        // One of the two sections is decided, so the header becomes "SECTIONAL_DECIDED".
        assertEquals("SECTIONAL_DECIDED", after.getString("tenderstatus"));
        assertEquals("DECIDED", after.getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));
        assertEquals("UNDECIDED", after.getDynamicObjectCollection("entry").get(1).getString("sectionstatus"));
    }

    @Test
    void aSignedTenderKeepsItsStatusAndOnlyAWinReachesADecidedOne() {
        DynamicObject signed = tender(MyTenderStatus.SIGNED, "A");
        DynamicObject decision = decision(false, false);
        new MyTenderUtils().toUpdateMyTender(project, decision, null,
                decision.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry"), true, "bid");
        // The header keeps "SIGNED" even though no section was won.
        assertEquals("SIGNED", stored("ten_mytender", signed.getPkValue()).getString("tenderstatus"));
        // The signed tender's section A, saved as "SIGNED", comes back as "UNDECIDED" because the
        // passed row has no win.
        assertEquals("UNDECIDED", stored("ten_mytender", signed.getPkValue()).getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));

        // A second tender for the same project and supplier is saved, so the next call runs with
        // both tenders in the store.
        DynamicObject decided = tender(MyTenderStatus.DECIDED, "A");
        new MyTenderUtils().toUpdateMyTender(project, decision, null,
                decision.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry"), false, "bid");
        // A tender already "DECIDED" keeps that status when the passed rows hold no win.
        assertEquals("DECIDED", stored("ten_mytender", decided.getPkValue()).getString("tenderstatus"));
    }
}
