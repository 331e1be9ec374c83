/*
 * Checks how the evaluation bill ranks the two tenderers of the opened bid when it is opened for
 * editing, under the score method and the pass-or-fail method. The method is saved on the bid-open
 * record before the evaluation is created. The ranking is read from bidevalresult under the first
 * bidsectionenroll row of the loaded bill.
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
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidEvaluationEditUITest {

    private DynamicObject project;
    private DynamicObject supplierA;
    private DynamicObject supplierB;
    private DynamicObject bidOpen;
    /**
     * Section of the opened bid; its pk links the pass-or-fail detail records to the evaluation.
     */
    private DynamicObject section;
    /**
     * A separate bid_bidsection record named S1, which score detail records point to.
     */
    private DynamicObject scoredSection;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        project = record("bid_project", "billno", "ZB001", "doctype", "MULTI");
        supplierA = record("bd_supplier", "name", "Alpha", "number", "A01");
        supplierB = record("bd_supplier", "name", "Beta", "number", "B01");
        bidOpen = record("bid_bidopen", "billno", "KB001", "billstatus", "O", "bidproject", project, "isonlineeval", false);
        section = row(bidOpen, "bidsection", "sectionname", "S1");
        // Alpha tenders 120 and Beta 100, so Beta is the cheaper supplier.
        row(section, "supplierentry", "supplier", supplierA, "supplier_istender", true, "supplier_tenderprice", new BigDecimal("120"));
        row(section, "supplierentry", "supplier", supplierB, "supplier_istender", true, "supplier_tenderprice", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        scoredSection = record("bid_bidsection", "sectionname", "S1");
    }

    /**
     * The method is set and saved on the opened bid rather than on the evaluation. The evaluation
     * weights technical at 0.6 and commercial at 0.4.
     */
    private DynamicObject evaluation(String method) {
        bidOpen.set("evaluatedmethod", method);
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        return record("bid_bidevaluation", "billno", "PB001", "billstatus", "A", "bidproject", project, "bidopenid", bidOpen.getPkValue(),
                "evaltype", "MULTI", "techweight", new BigDecimal("0.6"), "commweight", new BigDecimal("0.4"), "listrounds", "R1");
    }

    /**
     * Stores one expert's technical and commercial scores for a supplier; calling it twice for one
     * supplier adds a second expert.
     */
    private void score(DynamicObject evaluation, DynamicObject supplier, String technical, String commercial) {
        record("bid_bidevalscoredetail", "bidevaluation", evaluation, "section", scoredSection, "supplier", supplier,
                "technicalscore", new BigDecimal(technical), "commercialscore", new BigDecimal(commercial));
    }

    private DynamicObjectCollection ranking(FormView view) {
        return view.getModel().getDataEntity(true).getDynamicObjectCollection("bidsectionenroll").get(0)
                .getDynamicObjectCollection("bidevalresult");
    }

    @Test
    void byScoreTheExpertsAverageWeightedRanksFirst() {
        DynamicObject evaluation = evaluation("2");
        // Alpha's experts give technical 90 and 80, averaging 85, with commercial 80, so its score
        // is 0.6 × 85 + 0.4 × 80 = 83. Beta scores 0.6 × 70 + 0.4 × 90 = 78, so Alpha ranks 1.
        score(evaluation, supplierA, "90.00", "80.00");
        score(evaluation, supplierA, "80.00", "80.00");
        score(evaluation, supplierB, "70.00", "90.00");
        FormView view = open(bill("bid_bidevaluation", OperationStatus.EDIT, evaluation.getPkValue()));
        DynamicObjectCollection ranking = ranking(view);
        assertEquals("Alpha", ranking.get(0).getString("suppliername"));
        assertEquals(0, new BigDecimal("85").compareTo(ranking.get(0).getBigDecimal("technicalscore")));
        assertEquals(0, new BigDecimal("83").compareTo(ranking.get(0).getBigDecimal("score")));
        assertEquals(1, ranking.get(0).getInt("ranking"));
        assertEquals("Beta", ranking.get(1).getString("suppliername"));
        assertEquals(0, new BigDecimal("78").compareTo(ranking.get(1).getBigDecimal("score")));
    }

    @Test
    void byPassOrFailAPassingSupplierRanksBeforeACheaperFailingOne() {
        DynamicObject evaluation = evaluation("1");
        Object sectionId = bidOpen.getDynamicObjectCollection("bidsection").get(0).getPkValue();
        // Alpha passes both checks. Beta fails the technical check while passing the business one
        // and tendering the lower 100. Alpha must still rank first, and Beta's technical result
        // must stay 0.
        record("bid_tendergradingdetail", "evaluationid", evaluation.getPkValue(), "opensectionid", sectionId,
                "supplierid", supplierA.getPkValue(), "techevalresult", "1", "busevalresult", "1");
        record("bid_tendergradingdetail", "evaluationid", evaluation.getPkValue(), "opensectionid", sectionId,
                "supplierid", supplierB.getPkValue(), "techevalresult", "0", "busevalresult", "1");
        FormView view = open(bill("bid_bidevaluation", OperationStatus.EDIT, evaluation.getPkValue()));
        DynamicObjectCollection ranking = ranking(view);
        assertEquals("Alpha", ranking.get(0).getString("suppliername"));
        assertEquals("Beta", ranking.get(1).getString("suppliername"));
        assertEquals("0", ranking.get(1).getString("technicalresult"));
    }
}
