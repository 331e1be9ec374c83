/*
 * Checks that a new bid project opened with an encrypted bid mode copies the dark-bid switches
 * from the org's bid parameter into its own fields. An open mode, or a project that is already
 * saved, keeps its own values. setUp stores the org and a parameter with every switch on except
 * darkonlinebideval, and newProject passes the mode to an ADDNEW bill.
 */
package kd.scm.bid.formplugin.bill.dark;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class BidProjectDarkEditTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        org = record("bos_org", "id", 100000L, "name", "Head office");
        // Only darkonlinebideval is false, so is_dark_online_eval is the one copied field expected
        // to come out false.
        record("bid_parameter", "org", org, "is_single_open", true, "privatizationreplyflag", true, "darkflag", true,
                "darkopen", true, "darkonlinebideval", false, "darkbidevaluation", true);
    }

    private FormView newProject(DynamicObject bidMode) {
        BillShowParameter parameter = bill("bid_project", OperationStatus.ADDNEW, null);
        // The mode reaches the form only as its pk in the bidmode custom param.
        parameter.setCustomParam("bidmode", bidMode.getPkValue());
        return open(parameter);
    }

    @Test
    void newProjectOfAnEncryptedModeTakesTheDarkBidParameters() {
        FormView form = newProject(record("bid_bidmode", "name", "Sealed", "is_enc_bid", true));
        assertEquals(Boolean.TRUE, form.getModel().getValue("is_single_open"));
        assertEquals(Boolean.TRUE, form.getModel().getValue("privatizationreplyflag"));
        assertEquals(Boolean.TRUE, form.getModel().getValue("is_dark"));
        assertEquals(Boolean.TRUE, form.getModel().getValue("is_dark_open"));
        assertEquals(Boolean.TRUE, form.getModel().getValue("is_dark_eval"));
        assertEquals(Boolean.FALSE, form.getModel().getValue("is_dark_online_eval"));
    }

    @Test
    void openModeOrSavedProjectKeepsItsOwnValues() {
        // With is_enc_bid false, is_dark stays false, but is_single_open is still true.
        FormView form = newProject(record("bid_bidmode", "name", "Open", "is_enc_bid", false));
        assertEquals(Boolean.FALSE, form.getModel().getValue("is_dark"));
        assertEquals(Boolean.TRUE, form.getModel().getValue("is_single_open"));

        // This saved project has is_single_open false, and opening it in EDIT leaves it false even
        // though the parameter says true.
        DynamicObject saved = record("bid_project", "org", org, "is_single_open", false);
        FormView edit = open(bill("bid_project", OperationStatus.EDIT, saved.getPkValue()));
        assertEquals(Boolean.FALSE, edit.getModel().getValue("is_single_open"));
    }
}
