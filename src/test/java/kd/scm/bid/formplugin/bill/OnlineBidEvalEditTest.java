/*
 * Tests the online bid evaluation bill in edit mode. setUp saves a union-open bid opening with one
 * expert and sections S1 and S2, with supplier Alpha tendering in both. S1 also holds one quoted
 * detail row of 2 at 60, giving 120 including tax at 0.13. createByLastStep is run on the stored
 * project, and the first loaded evaluation is kept as onlineEval. Each test opens that bill and
 * checks copying of sections and suppliers, the advice field, score range checks and totals, the
 * quote detail cell, the timed autosave, and the block from an unaudited supplier elimination.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.formplugin.TestHost;

class OnlineBidEvalEditTest {

    private DynamicObject project;
    private DynamicObject supplierA;
    private DynamicObject bidOpen;
    private DynamicObject onlineEval;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject user = record("bos_user", "name", "E");
        project = record("bid_project", "billno", "ZB001", "doctype", "MULTI", "bidopentype", "UNIONOPEN", "bidtype", 1);
        supplierA = record("bd_supplier", "name", "Alpha", "number", "A01");
        DynamicObject expert = record("bid_proficient", "name", "Expert", "proficientname", user);
        bidOpen = record("bid_bidopen", "billno", "KB001", "billstatus", "O", "bidproject", project, "isonlineeval", true,
                "evaluatedmethod", "1", "opentype", "MULTI");
        // The expert is flagged for both technical and commercial review on the opening.
        row(bidOpen, "bidopen_proficient", "proficient", expert, "proficient_technical", true, "proficient_commercial", true);
        DynamicObject section = row(bidOpen, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", supplierA, "supplier_istender", true, "supplier_tenderprice", new BigDecimal("120"));
        row(section, "supplierdetail", "pursupplier", supplierA, "materialdes", "Cable", "qty", new BigDecimal("2"),
                "inclutaxprice", new BigDecimal("60"), "inclutaxamount", new BigDecimal("120"), "taxrate", new BigDecimal("0.13"));
        // S2 gets a tendering row for the same supplier but no price or detail rows, so only S1
        // carries quote data.
        row(row(bidOpen, "bidsection", "sectionname", "S2"), "supplierentry", "supplier", supplierA, "supplier_istender", true);
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        // Passes the project as read back from the store, so the service sees the opening and
        // project as saved above.
        new OnlineBidEvalServiceImpl().createByLastStep(TestHost.stored("bid_project", project.getPkValue()));
        // Loads with a null filter and keeps the first evaluation found.
        onlineEval = Store.load("bid_onlinebideval", null).get(0);
    }

    @Test
    void openingCopiesTheOpenedSuppliersAndOpensTheScoreSheet() {
        // Opening the bill fills the stored evaluation's enroll rows in order S1 then S2, copies
        // Alpha in with technical result "1", and shows the score sheet form.
        FormView view = open(bill("bid_onlinebideval", OperationStatus.EDIT, onlineEval.getPkValue()));
        DynamicObjectCollection sections = stored("bid_onlinebideval", onlineEval.getPkValue()).getDynamicObjectCollection("bidsectionenroll");
        assertEquals("S1 S2", sections.get(0).getString("sectionname2") + " " + sections.get(1).getString("sectionname2"));
        DynamicObject enroll = sections.get(0);
        DynamicObject supplierRow = enroll.getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(supplierA.getPkValue(), supplierRow.getDynamicObject("supplier").getPkValue());
        assertEquals("1", supplierRow.getString("techevalresult"));
        assertEquals("bid_onlinebidevalscore", view.getShownForm().getFormShowParameter().getFormId());
    }

    @Test
    void aDarkEvaluationWhoseOpeningHasNoDarkNamesStillCopiesTheSuppliers() {
        // The dark flag is saved before the bill is opened. The opening records no dark supplier
        // names, yet the opened evaluation must still list Alpha.
        onlineEval.set("isdark", true);
        SaveServiceHelper.save(new DynamicObject[]{onlineEval});
        open(bill("bid_onlinebideval", OperationStatus.EDIT, onlineEval.getPkValue()));
        DynamicObject enroll = stored("bid_onlinebideval", onlineEval.getPkValue()).getDynamicObjectCollection("bidsectionenroll").get(0);
        assertEquals(supplierA.getPkValue(), enroll.getDynamicObjectCollection("supplierentry").get(0).getDynamicObject("supplier").getPkValue());
    }

    @Test
    void theFullAdviceTypedIsCopiedIntoTheAdviceField() {
        FormView view = open(bill("bid_onlinebideval", OperationStatus.EDIT, onlineEval.getPkValue()));
        // Setting the tag field on row 0 must leave the same full text in techevaladvice on that
        // row.
        view.getModel().setValue("techevaladvice_tag", "Meets the spec", 0);
        assertEquals("Meets the spec", view.getModel().getValue("techevaladvice", 0));
    }

    @Test
    void typedScoresAreCheckedAndSaved() {
        DynamicObject eval = stored("bid_onlinebideval", onlineEval.getPkValue());
        DynamicObject section = eval.getDynamicObjectCollection("bidsection").get(0);
        // Adds technical item 7 and a supplier row to the first section and switches the method to
        // "2" before opening, so the score sheet has an item to score.
        row(section, "evalitementry", "evalitem", 7L, "itemtype", "TECHNICAL");
        row(section, "supplierentry", "supplier", supplierA);
        eval.set("evaluatedmethod", "2");
        SaveServiceHelper.save(new DynamicObject[]{eval});
        FormView view = open(bill("bid_onlinebideval", OperationStatus.EDIT, onlineEval.getPkValue()));
        ((EntryGrid) view.getControl("bidsection")).selectRows(0);
        DynamicObjectCollection sheet = ((FormView) view.getShownForm()).getModel().getEntryEntity("onlinebidevalscore");
        // One row is tied to item 7 and two rows carry no item. Every row gets Alpha's key and the
        // same score.
        for (Long item : new Long[]{7L, null, null}) {
            sheet.addNew().set("evalitemid", item);
        }
        sheet.forEach(r -> r.set("supplierid_a01", supplierA.getPkValue()));
        sheet.forEach(r -> r.set("suppscore_a01", new BigDecimal("120")));
        view.invokeOperation("save");
        // A score of 120 is refused as out of range. 80 is accepted and saved as both the first
        // score detail and Alpha's total, since a single item scored 80 totals 80.
        assertEquals("存在超出范围的评分", view.getNotifications().get(0));

        sheet.forEach(r -> r.set("suppscore_a01", new BigDecimal("80")));
        view.invokeOperation("save");
        DynamicObject saved = stored("bid_onlinebideval", onlineEval.getPkValue()).getDynamicObjectCollection("bidsection").get(0);
        // compareTo is used because BigDecimal.equals would also compare scale, so a stored 80.00
        // would fail against 80.
        assertEquals(0, new BigDecimal("80").compareTo(saved.getDynamicObjectCollection("scoredetail").get(0).getBigDecimal("score")));
        assertEquals(0, new BigDecimal("80").compareTo(saved.getDynamicObjectCollection("supplierentry").get(0).getBigDecimal("totalscore")));
    }

    @Test
    void theQuoteCellShowsTheSuppliersQuotedRows() {
        FormView view = open(bill("bid_onlinebideval", OperationStatus.EDIT, onlineEval.getPkValue()));
        ((EntryGrid) view.getControl("supplierentry")).clickCell(0, "purdetail");
        FormView detail = view.getShownForm();
        assertEquals("Cable", detail.getModel().getValue("materialdes", 0));
        // Setting the price to zero still reads back 60, so the quote shown in this form keeps its
        // opened value.
        detail.getModel().setValue("inclutaxprice", BigDecimal.ZERO, 0);
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) detail.getModel().getValue("inclutaxprice", 0)));
    }

    @Test
    void theTimerSavesTheEvaluationEverySixteenTicks() {
        FormView view = open(bill("bid_onlinebideval", OperationStatus.EDIT, onlineEval.getPkValue()));
        ProgressBar timer = view.getControl("progressbarap");
        // After fifteen ticks the bar is at 90 and the bill is still D. The sixteenth tick stores
        // it as A and resets the bar to 0.
        for (int i = 0; i < 15; i++) {
            timer.tick();
        }
        assertEquals("D", stored("bid_onlinebideval", onlineEval.getPkValue()).getString("billstatus"));
        assertEquals(90, timer.getPercent());
        timer.tick();
        assertEquals("A", stored("bid_onlinebideval", onlineEval.getPkValue()).getString("billstatus"));
        assertEquals(0, timer.getPercent());
    }

    @Test
    void anUnauditedEliminationBlocksTheSave() {
        // An elimination record in status B on the same project makes save fail with a
        // notification, and the bill stays in D.
        record("bid_supplierinvalid", "bidproject", project, "billstatus", "B");
        FormView view = open(bill("bid_onlinebideval", OperationStatus.EDIT, onlineEval.getPkValue()));
        view.invokeOperation("save");
        assertEquals("存在未处理的供应商淘汰单，请处理完成后再进行此操作。", view.getNotifications().get(0));
        assertEquals("D", stored("bid_onlinebideval", onlineEval.getPkValue()).getString("billstatus"));
    }
}
