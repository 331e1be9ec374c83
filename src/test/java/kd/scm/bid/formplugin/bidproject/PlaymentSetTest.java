/*
 * Checks how the bid project form ties the charging stage to the bid mode and to the deposit
 * options. openProject stores a bid mode with the two given flags and a saved multi-section
 * project, then opens it for edit. That project has a 500 deposit and one section holding 100.
 * Each test then reads combo items, enabled and visible states and model values.
 */
package kd.scm.bid.formplugin.bidproject;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class PlaymentSetTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        org = record("bos_org", "id", 100000L, "name", "Head office");
    }

    /**
     * Each call stores a fresh bid mode and project, so one test can open two projects with
     * different modes.
     */
    private FormView openProject(String chargingStage, boolean publish, boolean open) {
        DynamicObject mode = record("bid_bidmode", "bidpublish", publish, "bidopen", open);
        DynamicObject project = record("bid_project", "org", org, "bidmode", mode, "billstatus", "A",
                "chargingstage", chargingStage, "enablemultisection", true, "isdeposit", false, "issupplierget", false,
                "deposit", new BigDecimal("500"));
        row(project, "bidsection", "sectionname", "S1", "secdeposit", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{project});
        return open(bill("bid_project", OperationStatus.EDIT, project.getPkValue()));
    }

    @Test
    void stagesOfferedFollowTheBidModeAndAStageNoLongerOfferedFallsBack() {
        FormView form = openProject("openproject", true, false);
        ComboEdit stage = form.getControl("chargingstage");
        // With publish on and open off, three stages are offered and openproject is not among
        // them, so the stored openproject value falls back to notstage.
        assertEquals("notstage,backproject,backbook",
                stage.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.joining(",")));
        assertEquals("notstage", form.getModel().getValue("chargingstage"));

        // With open on, openproject stays the chosen stage and both deposit and isdeposit stay
        // enabled.
        FormView opening = openProject("openproject", false, true);
        assertEquals("openproject", opening.getModel().getValue("chargingstage"));
        assertTrue(opening.isEnabled("deposit"));
        assertTrue(opening.isEnabled("isdeposit"));
    }

    @Test
    void aNewProjectLetsTheUserChooseEitherCollectionMode() {
        FormView form = open(bill("bid_project", OperationStatus.ADDNEW, null));
        assertEquals("A", form.getModel().getValue("billstatus"));
        assertTrue(form.isEnabled("isdeposit"));
        assertTrue(form.isEnabled("issupplierget"));
    }

    @Test
    void tickingDepositBySectionLocksTheOtherModesAndClearsAmounts() {
        FormView form = openProject("backproject", true, false);
        // Ticking collection by section disables the supplier-side option and the project deposit
        // and shows the section deposit column. It also zeroes both the 500 project deposit and
        // the 100 section deposit.
        form.getModel().setValue("isdeposit", true);
        assertFalse(form.isEnabled("issupplierget"));
        assertFalse(form.isEnabled("deposit"));
        assertTrue(form.isVisible("secdeposit"));
        DynamicObject data = form.getModel().getDataEntity(true);
        assertEquals(0, data.getBigDecimal("deposit").signum());
        assertEquals(0, data.getDynamicObjectCollection("bidsection").get(0).getBigDecimal("secdeposit").signum());

        // Switching to notstage then disables both collection modes and clears the isdeposit tick
        // set above.
        form.getModel().setValue("chargingstage", "notstage");
        assertFalse(form.isEnabled("isdeposit"));
        assertFalse(form.isEnabled("issupplierget"));
        assertFalse(form.getModel().getDataEntity(true).getBoolean("isdeposit"));
    }
}
