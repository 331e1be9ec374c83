/*
 * Checks the purchase detail page opened from a decision's supplier row. Rows flagged as deleted
 * on the page are hidden and can be added back through a picker. Saving back refuses a quantity
 * above the project's quantity for that material. setUp stores a project whose section S1 lists
 * Cable 10 and Pipe 4, and a decision in status D with one supplier and two final detail rows.
 */
package kd.scm.bid.formplugin.bill.ext;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidDecisionPurDetailEditExtTest {

    private DynamicObject decision;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject supplier = record("bd_supplier", "name", "Alpha");
        DynamicObject cable = record("bd_material", "name", "Cable");
        DynamicObject pipe = record("bd_material", "name", "Pipe");
        DynamicObject project = record("bid_project", "billno", "ZB001", "bidtype", "1", "ismaterialpur", true,
                "isratebidding", false);
        // The project quantities, 10 for Cable and 4 for Pipe, are the limits the detail page
        // checks against.
        DynamicObject projectSection = row(project, "bidsection", "sectionname", "S1");
        row(projectSection, "projectentry", "materialid", cable, "materialdes", "d", "qty", new BigDecimal("10"));
        row(projectSection, "projectentry", "materialid", pipe, "materialdes", "d", "qty", new BigDecimal("4"));
        SaveServiceHelper.save(new DynamicObject[]{project});
        decision = record("bid_decision", "billstatus", "D", "bidproject", project,
                "evaluatedecideway", record("bid_decideway", "id", 500440734785081344L),
                "org", record("bos_org", "name", "Org"));
        DynamicObject section = row(decision, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", supplier);
        // The back detail holds only a Cable row with quantity 10.
        row(section, "supbackdetail", "pursupplier", supplier, "purentrycontent", "Cable", "qty", new BigDecimal("10"));
        row(section, "supfinaldetail", "lpursupplier", supplier, "lpurentrycontent", "Cable", "lqty", new BigDecimal("10"),
                "lmaterialid", cable, "lmaterialdes", "d");
        // Pipe is flagged isdelinsonpage, so the page hides it and shows a single row.
        row(section, "supfinaldetail", "lpursupplier", supplier, "lpurentrycontent", "Pipe", "lqty", new BigDecimal("4"),
                "lmaterialid", pipe, "lmaterialdes", "d", "isdelinsonpage", true);
        SaveServiceHelper.save(new DynamicObject[]{decision});
    }

    /**
     * Opens the decision in EDIT and clicks the commentdetail cell of the first supplier row,
     * which shows the detail page as a child form.
     */
    private FormView openDetail() {
        FormView form = open(bill("bid_decision", OperationStatus.EDIT, decision.getPkValue()));
        EntryGrid suppliers = form.getControl("supplierentry");
        suppliers.clickCell(0, "commentdetail");
        return form.getShownForm();
    }

    @Test
    void aRowDeletedOnThePageIsAddedBackThroughThePicker() {
        FormView detail = openDetail();
        assertEquals(1, detail.getModel().getEntryRowCount("supfinaldetail"));
        // addnew shows the bid_supfinaldetail picker, which offers only the hidden Pipe row.
        detail.invokeOperation("addnew");
        FormView picker = detail.getShownForm();
        assertEquals("bid_supfinaldetail", picker.getFormShowParameter().getFormId());
        assertEquals(1, picker.getModel().getEntryRowCount("entryentity"));
        assertEquals("Pipe", picker.getModel().getEntryRowEntity("entryentity", 0).getString("purentrycontent"));
        EntryGrid rows = picker.getControl("entryentity");
        rows.selectRows(0);
        picker.invokeOperation("btnok");
        // After btnok and closing the picker, Pipe is appended as the second row.
        picker.close();
        assertEquals(2, detail.getModel().getEntryRowCount("supfinaldetail"));
        assertEquals("Pipe", detail.getModel().getEntryRowEntity("supfinaldetail", 1).getString("lpurentrycontent"));
    }

    @Test
    void aQuantityOverTheProjectsIsRefusedAndNothingReturns() {
        FormView detail = openDetail();
        // Row 0 is Cable; 12 exceeds the project's 10, so the page stays open, and the message
        // carries row 1 and the limit 10.
        detail.getModel().setValue("lqty", new BigDecimal("12"), 0);
        detail.invokeOperation("callbacksave");
        assertFalse(detail.isClosed());
        assertEquals("第1行分录的数量应小于等于10。", detail.getNotifications().get(0));
    }

    @Test
    void afterTheFirstRowIsDeletedTheRowLeftIsNamedTheFirst() {
        // Clearing Pipe's flag makes both rows visible when the page opens.
        decision.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supfinaldetail").get(1)
                .set("isdelinsonpage", false);
        SaveServiceHelper.save(new DynamicObject[]{decision});
        FormView detail = openDetail();
        assertEquals(2, detail.getModel().getEntryRowCount("supfinaldetail"));
        // Deleting Cable moves Pipe to row 0, and 5 exceeds Pipe's 4. The message names row 1 with
        // limit 4, so both the row number and the limit follow the remaining row.
        detail.deleteEntryRows("supfinaldetail", 0);
        detail.getModel().setValue("lqty", new BigDecimal("5"), 0);
        detail.invokeOperation("callbacksave");
        assertEquals("第1行分录的数量应小于等于4。", detail.getNotifications().get(0));
    }
}
