/*
 * Tests the question clarification bill, opened in EDIT by pk on the form or selected on its list.
 * setUp stores a UNIONOPEN MULTI project and an opening at O. The opening's section S1 holds Alpha
 * as a valid tenderer and one price row of 10 Cable at 1000 before tax plus 130 tax, so 1130 with
 * tax at rate 0.13. clarification() stores a bill on that project whose clarifysupplier has the
 * form "id&&name&&" and which has one S1 section; rated() adds the header rates as fractions.
 * enable stores the root-org bid_parameter with the given flag, and each test calls it once before
 * opening. The tests cover loading, supplier choice, the send checks, importing prices, rates
 * shown as percentages but stored as fractions, and submit and cancel.
 */
package kd.scm.bid.formplugin.bill.clarify;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.formplugin.TestHost;

class QuestionClarifyEditTest {

    private static final String FORM = "bid_questionclarify";

    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        org = record("bos_org", "name", "Org A");
        supplier = record("bd_supplier", "name", "Alpha");
        project = record("bid_project", "billno", "ZB001", "org", org, "bidopentype", "UNIONOPEN", "doctype", "MULTI", "bidtype", 0);
        DynamicObject open = record("bid_bidopen", "opentype", "MULTI", "billstatus", "O");
        // The project is set after record, and the save on the last line of setUp stores it along
        // with the section rows.
        open.set("bidproject", project);
        DynamicObject section = row(open, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", supplier, "supplier_istender", true, "supplier_isinvalid", false);
        // The row's figures agree with each other: 1000 × 0.13 = 130 and 1000 + 130 = 1130; a
        // later test imports this row.
        row(section, "supplierdetail", "pursupplier", supplier, "purentrycontent", "Cable", "qty", new BigDecimal("10"),
                "inclutaxamount", new BigDecimal("1130"), "taxamount", new BigDecimal("130"), "excepttaxamount", new BigDecimal("1000"),
                "taxrate", new BigDecimal("0.13"), "costrate", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{open});
    }

    private void enable(boolean on) {
        // emptyStore clears this record, so each test stores it again with the flag it needs.
        record("bid_parameter", "org", OrgUnitHelper.ROOT_ORG_ID, "enable", on);
    }

    private DynamicObject clarification(String status) {
        DynamicObject clarify = record(FORM, "billstatus", status, "opentype", "MULTI", "clarifytype", "MULTI",
                "clarifysupplier", supplier.getPkValue() + "&&Alpha&&", "resubmisstenders", false);
        clarify.set("bidproject", project);
        row(clarify, "bidsection", "sectionname", "S1");
        SaveServiceHelper.save(new DynamicObject[]{clarify});
        return clarify;
    }

    /** A clarification with its rates stored as fractions: tax rate 13% as 0.13. */
    private DynamicObject rated(String status) {
        DynamicObject clarify = clarification(status);
        clarify.set("pricevat", new BigDecimal("0.13"));
        // With pricevat 0.13 and rate 0 stored, the submit and cancel tests can check that the
        // stored fractions are left unchanged.
        clarify.set("rate", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{clarify});
        return clarify;
    }

    @Test
    void openingAClarificationFillsTheProjectOrgAndTheSupplierChoices() {
        enable(true);
        FormView form = open(bill(FORM, OperationStatus.EDIT, clarification("UNCLARIFIED").getPkValue()));
        assertEquals(org.getPkValue(), ((DynamicObject) form.getModel().getValue("org")).getPkValue());
        // The form takes suppliername from the text between the first two "&&", here Alpha, and
        // offers the whole string as the first combo item.
        assertEquals("Alpha", form.getModel().getValue("suppliername"));
        ComboEdit combo = form.getControl("clarifysupplier");
        assertEquals(supplier.getPkValue() + "&&Alpha&&", combo.getComboItems().get(0).getValue());
    }

    @Test
    void aClarificationWithNoSupplierYetOpensWithSaveAndSubmitEnabled() {
        enable(false);
        DynamicObject clarify = clarification("SAVED");
        // An empty clarifysupplier gives an empty suppliername, and save and submit remain
        // enabled.
        clarify.set("clarifysupplier", "");
        SaveServiceHelper.save(new DynamicObject[]{clarify});
        FormView form = open(bill(FORM, OperationStatus.EDIT, clarify.getPkValue()));
        assertEquals("", form.getModel().getValue("suppliername"));
        assertTrue(form.isEnabled("bar_save"));
        assertTrue(form.isEnabled("bar_submit"));
    }

    @Test
    void sendNeedsThePermissionAtTheProjectOrgAndAnEvaluationNotYetSubmitted() {
        enable(true);
        DynamicObject evaluation = record("bid_bidevaluation", "bidproject", project, "evaltype", "MULTI", "billstatus", "B");
        FormView form = open(bill(FORM, OperationStatus.EDIT, clarification("UNCLARIFIED").getPkValue()));
        // Without the QXX0296 grant on bid_onlinebideval at the project's org, send leaves the
        // bill in EDIT.
        form.invokeOperation("send");
        assertEquals(OperationStatus.EDIT, form.getFormShowParameter().getStatus());

        grant("QXX0296", org.getPkValue(), "bid_onlinebideval");
        int shown = form.getNotifications().size();
        form.invokeOperation("send");
        // With the grant but the evaluation at B, send adds exactly one notification and the bill
        // stays in EDIT.
        assertEquals(shown + 1, form.getNotifications().size());
        assertEquals(OperationStatus.EDIT, form.getFormShowParameter().getStatus());

        evaluation.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[]{evaluation});
        // With the evaluation at D, send succeeds and the form switches to VIEW.
        form.invokeOperation("send");
        assertEquals(OperationStatus.VIEW, form.getFormShowParameter().getStatus());
    }

    @Test
    void aSupplierWithAPendingClarificationCannotBeChosenAgain() {
        enable(true);
        clarification("UNCLARIFIED");
        DynamicObject other = clarification("SAVED");
        // This bill starts on another supplier string, so the change below goes to Alpha.
        other.set("clarifysupplier", "1&&Beta&&");
        SaveServiceHelper.save(new DynamicObject[]{other});
        FormView form = open(bill(FORM, OperationStatus.EDIT, other.getPkValue()));
        form.getModel().setValue("clarifysupplier", supplier.getPkValue() + "&&Alpha&&");
        // Alpha already has an UNCLARIFIED clarification on the project, so choosing it clears the
        // field to null.
        assertNull(form.getModel().getValue("clarifysupplier"));
    }

    @Test
    void importTakesTheLatestClarifiedReTenderElseTheOpeningPricesAndSavesRatesAsFractions() {
        enable(false);
        FormView form = open(bill(FORM, OperationStatus.EDIT, clarification("UNCLARIFIED").getPkValue()));
        // No clarified re-tender exists yet, so import copies the opening's price row: 1130 with
        // tax, the rate 0.13 shown as 13, and tenderprice 1130 from that single row.
        form.invokeOperation("importlatestdata");
        DynamicObjectCollection details = form.getModel().getEntryEntity("bidsection").get(0).getDynamicObjectCollection("supplierdetail");
        assertEquals(1, details.size());
        assertEquals(0, new BigDecimal("1130").compareTo(details.get(0).getBigDecimal("inclutaxamount")));
        assertEquals(0, new BigDecimal("13").compareTo(details.get(0).getBigDecimal("taxrate")));
        assertEquals(0, new BigDecimal("1130").compareTo((BigDecimal) form.getModel().getValue("tenderprice")));
        // Saving writes the rate back as 0.13, while the model keeps showing 13 after the save.
        form.invokeOperation("save");
        DynamicObject saved = stored(FORM, form.getModel().getDataEntity().getPkValue()).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierdetail").get(0);
        assertEquals(0, new BigDecimal("0.13").compareTo(saved.getBigDecimal("taxrate")));
        details = form.getModel().getEntryEntity("bidsection").get(0).getDynamicObjectCollection("supplierdetail");
        assertEquals(0, new BigDecimal("13").compareTo(details.get(0).getBigDecimal("taxrate")));

        // A CLARIFIED BUSSINESS bill with resubmisstenders true, a submitdate and a 1017 row (900
        // + 117) counts as the latest re-tender, so the next import takes 1017 instead of 1130.
        DynamicObject retender = clarification("CLARIFIED");
        retender.set("resubmisstenders", true);
        retender.set("clarifytype", "BUSSINESS");
        retender.set("submitdate", new Date());
        row(retender.getDynamicObjectCollection("bidsection").get(0), "supplierdetail", "pursupplier", supplier,
                "inclutaxamount", new BigDecimal("1017"), "taxamount", new BigDecimal("117"), "excepttaxamount", new BigDecimal("900"),
                "taxrate", new BigDecimal("0.13"), "costrate", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{retender});
        form.invokeOperation("importlatestdata");
        details = form.getModel().getEntryEntity("bidsection").get(0).getDynamicObjectCollection("supplierdetail");
        assertEquals(0, new BigDecimal("1017").compareTo(details.get(0).getBigDecimal("inclutaxamount")));
    }

    @Test
    void importingKeepsTheHeaderRateAndSavesItAsAFraction() {
        enable(false);
        DynamicObject clarify = clarification("UNCLARIFIED");
        // A header rate of 0.05 is shown as 5 after import and stored again as 0.05 on save.
        clarify.set("rate", new BigDecimal("0.05"));
        SaveServiceHelper.save(new DynamicObject[]{clarify});
        FormView form = open(bill(FORM, OperationStatus.EDIT, clarify.getPkValue()));
        form.invokeOperation("importlatestdata");
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) form.getModel().getValue("rate")));
        form.invokeOperation("save");
        assertEquals(0, new BigDecimal("0.05").compareTo(stored(FORM, clarify.getPkValue()).getBigDecimal("rate")));
    }

    @Test
    void aSubmittedClarificationCanBeCancelled() {
        enable(false);
        FormView form = open(bill(FORM, OperationStatus.EDIT, rated("SAVED").getPkValue()));
        form.invokeOperation("submit");
        int shown = form.getNotifications().size();
        // Cancelling a submitted bill raises no notification and keeps the form in EDIT.
        form.invokeOperation("docancel");
        assertEquals(shown, form.getNotifications().size());
        assertEquals(OperationStatus.EDIT, form.getFormShowParameter().getStatus());
    }

    @Test
    void submittingFromTheListKeepsTheStoredRates() {
        enable(false);
        DynamicObject clarify = rated("SAVED");
        ListView list = open(ShowFormHelper.createShowListForm(FORM, false));
        list.select(clarify.getPkValue());
        // Submitting from the list sets SUBMITTED in the store and leaves pricevat at 0.13, not
        // scaled to 13.
        list.invokeOperation("submit");
        DynamicObject saved = stored(FORM, clarify.getPkValue());
        assertEquals("SUBMITTED", saved.getString("billstatus"));
        assertEquals(0, new BigDecimal("0.13").compareTo(saved.getBigDecimal("pricevat")));
    }

    @Test
    void aCancelledClarificationIsSavedAgainAndCannotBeCancelledTwice() {
        enable(false);
        FormView form = open(bill(FORM, OperationStatus.EDIT, rated("SAVED").getPkValue()));
        form.invokeOperation("submit");
        form.invokeOperation("docancel");
        // After cancel the bill is stored again as SAVED with pricevat still 0.13, and the model
        // shows SAVED too.
        DynamicObject saved = stored(FORM, form.getModel().getDataEntity().getPkValue());
        assertEquals("SAVED", saved.getString("billstatus"));
        assertEquals(0, new BigDecimal("0.13").compareTo(saved.getBigDecimal("pricevat")));
        assertEquals("SAVED", form.getModel().getValue("billstatus"));
        int shown = form.getNotifications().size();
        // A second cancel on the now SAVED bill is refused with exactly one new notification.
        form.invokeOperation("docancel");
        assertEquals(shown + 1, form.getNotifications().size());
    }
}
