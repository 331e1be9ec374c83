/*
 * Opens the tender grading form from an evaluation bill view and checks how technical and business
 * results are read, cached and saved. setUp stores a project and an offline opening whose section
 * S1 has Alpha tendering at 120 and Beta at 100. It also stores a MULTI evaluation weighted 0.5
 * technical and 0.5 commercial. openGrading() shows the grading form from the evaluation view, so
 * changes made in it are expected to show up in that view's page cache and ranking. The tests
 * cover results saved beforehand, a changed result surviving the evaluation's save, a clarified
 * quote replacing the evaluation's quote row, and the file and quote drill-down cells.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidTenderGradingEditTest {

    private DynamicObject project;
    private DynamicObject supplierA;
    private DynamicObject supplierB;
    private DynamicObject bidOpen;
    private DynamicObject section;
    private DynamicObject evaluation;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        project = record("bid_project", "billno", "ZB001", "doctype", "MULTI");
        supplierA = record("bd_supplier", "name", "Alpha", "number", "A01");
        supplierB = record("bd_supplier", "name", "Beta", "number", "B01");
        // isonlineeval false and evaluatedmethod "1" here match the isOnlineEval and
        // evaluatedMethod params that openGrading() sends.
        bidOpen = record("bid_bidopen", "billno", "KB001", "billstatus", "O", "bidproject", project, "isonlineeval", false,
                "evaluatedmethod", "1", "opentype", "MULTI");
        section = row(bidOpen, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", supplierA, "supplier_istender", true, "supplier_tenderprice", new BigDecimal("120"));
        row(section, "supplierentry", "supplier", supplierB, "supplier_istender", true, "supplier_tenderprice", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        evaluation = record("bid_bidevaluation", "billno", "PB001", "billstatus", "A", "bidproject", project, "bidopenid", bidOpen.getPkValue(),
                "evaltype", "MULTI", "evaluatedmethod", "1", "techweight", new BigDecimal("0.5"), "commweight", new BigDecimal("0.5"));
    }

    /**
     * The grading form is shown through the evaluation view rather than opened alone, and the form
     * that view then shows is returned. The params fix a single-section, offline, non-rate,
     * non-material evaluation on section S1, row 0.
     */
    private FormView openGrading(FormView evaluationView) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_tendergrading");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("appId", "bid");
        parameter.setCustomParam("bidOpenId", bidOpen.getPkValue());
        parameter.setCustomParam("bidEvaluationId", evaluation.getPkValue());
        parameter.setCustomParam("openSectionId", section.getPkValue());
        parameter.setCustomParam("enableMultiSection", false);
        parameter.setCustomParam("sectionName", "S1");
        parameter.setCustomParam("evalType", "MULTI");
        parameter.setCustomParam("bidProject", project.getPkValue());
        parameter.setCustomParam("isOnlineEval", false);
        parameter.setCustomParam("isRateBidding", false);
        parameter.setCustomParam("evaluatedMethod", "1");
        parameter.setCustomParam("selectSectionRow", 0);
        parameter.setCustomParam("isMaterialPur", false);
        parameter.setCustomParam("bidtype", 1);
        evaluationView.showForm(parameter);
        return evaluationView.getShownForm();
    }

    @Test
    void theGridShowsTheSavedResultsAndReRanksTheEvaluation() {
        // Only Beta has a stored detail, with technical result "0". Alpha has none and is expected
        // to show "1". The evaluation's ranking then puts Alpha first and shows Beta's technical
        // result as "0".
        record("bid_tendergradingdetail", "evaluationid", evaluation.getPkValue(), "opensectionid", section.getPkValue(),
                "supplierid", supplierB.getPkValue(), "techevalresult", "0", "busevalresult", "1");
        FormView evaluationView = open(bill("bid_bidevaluation", OperationStatus.EDIT, evaluation.getPkValue()));
        FormView grading = openGrading(evaluationView);

        DynamicObjectCollection rows = grading.getModel().getEntryEntity("tendergrading");
        assertEquals("Alpha", rows.get(0).getString("suppliername"));
        assertEquals("1", rows.get(0).getString("techevalresult"));
        assertEquals("0", rows.get(1).getString("techevalresult"));
        DynamicObjectCollection ranking = evaluationView.getModel().getDataEntity(true).getDynamicObjectCollection("bidsectionenroll")
                .get(0).getDynamicObjectCollection("bidevalresult");
        assertEquals("Alpha", ranking.get(0).getString("suppliername"));
        assertEquals("0", ranking.get(1).getString("technicalresult"));
    }

    @Test
    void aChangedResultIsKeptForTheEvaluationAndSavedWithIt() {
        FormView evaluationView = open(bill("bid_bidevaluation", OperationStatus.EDIT, evaluation.getPkValue()));
        FormView grading = openGrading(evaluationView);
        // Setting row 1, which is Beta, to "0" is expected in the evaluation's page cache under
        // proficient_tech_<section id>_<supplier id>. With section 5 and supplier 8 the key is
        // proficient_tech_5_8. Alpha's key holds "1" although it was never edited.
        grading.getModel().setValue("techevalresult", "0", 1);
        assertEquals("0", evaluationView.getPageCache().get("proficient_tech_" + section.getPkValue() + "_" + supplierB.getPkValue()));
        assertEquals("1", evaluationView.getPageCache().get("proficient_tech_" + section.getPkValue() + "_" + supplierA.getPkValue()));

        // The ranking is checked on a newly opened evaluation, so it must have been stored by this
        // save: Alpha first, Beta's technical result "0".
        evaluationView.invokeOperation("save");
        DynamicObjectCollection ranking = open(bill("bid_bidevaluation", OperationStatus.EDIT, evaluation.getPkValue())).getModel()
                .getEntryEntity("bidsectionenroll").get(0).getDynamicObjectCollection("bidevalresult");
        assertEquals("Alpha", ranking.get(0).getString("suppliername"));
        assertEquals("0", ranking.get(1).getString("technicalresult"));
    }

    @Test
    void aClarifiedQuoteReplacesTheEvaluationsRowThatHasNoPurchaseContent() {
        // The evaluation quotes Alpha's Cable at 60; a clarified business clarification with
        // resubmitted tenders quotes the same item at 50.
        DynamicObject evalSection = row(evaluation, "evaltendersection", "evalsectionname", "S1", "opensectionid", section.getPkValue());
        row(evalSection, "supplierdetail", "pursupplier", supplierA, "materialdes", "Cable", "inclutaxprice", new BigDecimal("60"));
        SaveServiceHelper.save(new DynamicObject[]{evaluation});
        // clarifysupplier joins the supplier id, name and section with "&&": supplier id 7 gives
        // "7&&Alpha&&S1".
        DynamicObject clarify = record("bid_questionclarify", "bidevaluationid", evaluation.getPkValue(), "billstatus", "CLARIFIED",
                "resubmisstenders", true, "clarifytype", "BUSSINESS", "clarifysupplier", supplierA.getPkValue() + "&&Alpha&&S1");
        row(row(clarify, "bidsection", "sectionname", "S1"), "supplierdetail", "pursupplier", supplierA, "materialdes", "Cable",
                "inclutaxprice", new BigDecimal("50"));
        SaveServiceHelper.save(new DynamicObject[]{clarify});
        FormView evaluationView = open(bill("bid_bidevaluation", OperationStatus.EDIT, evaluation.getPkValue()));
        // Opening the grading form alone, without any save, is expected to leave 50 from the
        // clarification in the evaluation's S1 quote row.
        openGrading(evaluationView);
        DynamicObject quoted = evaluationView.getModel().getEntryEntity("evaltendersection").get(0)
                .getDynamicObjectCollection("supplierdetail").get(0);
        assertEquals(0, new BigDecimal("50").compareTo(quoted.getBigDecimal("inclutaxprice")));
    }

    @Test
    void theFileAndQuoteCellsShowTheClickedSuppliersFilesAndRows() {
        DynamicObject evalSection = row(evaluation, "evaltendersection", "evalsectionname", "S1", "opensectionid", section.getPkValue());
        row(evalSection, "supplierdetail", "pursupplier", supplierA, "materialdes", "Cable", "qty", new BigDecimal("2"));
        row(evalSection, "supplierdetail", "pursupplier", supplierB, "materialdes", "Pipe", "qty", new BigDecimal("3"));
        // This Freight row has no supplier and is not expected among Beta's quote rows.
        row(evalSection, "supplierdetail", "materialdes", "Freight", "qty", new BigDecimal("1"));
        SaveServiceHelper.save(new DynamicObject[]{evaluation});
        FormView grading = openGrading(open(bill("bid_bidevaluation", OperationStatus.EDIT, evaluation.getPkValue())));
        EntryGrid suppliers = grading.getControl("tendergrading");

        // Row 1 is Beta. Its technical-file cell opens bid_supplier_file with typeName
        // techattachment and the opening section's id as both sectionId and openSectionId.
        suppliers.clickCell(1, "supplier_techfile");
        FormShowParameter files = grading.<FormView>getShownForm().getFormShowParameter();
        assertEquals("bid_supplier_file", files.getFormId());
        assertEquals(supplierB.getPkValue(), files.getCustomParam("supplierId"));
        assertEquals(section.getPkValue(), files.getCustomParam("sectionId"));
        assertEquals(section.getPkValue(), files.getCustomParam("openSectionId"));
        assertEquals("techattachment", files.getCustomParam("typeName"));

        // Beta's quote cell lists only its own Pipe row, qty 3, leaving out Alpha's Cable and the
        // supplier-less Freight.
        suppliers.clickCell(1, "purdetail");
        FormView detail = grading.getShownForm();
        assertEquals(1, detail.getModel().getEntryRowCount("entryentity"));
        assertEquals("Pipe", detail.getModel().getValue("materialdes", 0));
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) detail.getModel().getValue("qty", 0)));
    }
}
