/*
 * Checks the scoring helpers of a bid evaluation against one saved technical evaluation with
 * section "A" and two bidders. Expert scores are passed as a JSON grid keyed by section id. Each
 * bidder's cells are named with its supplier number lower-cased and with the dot replaced, so
 * "S.01" becomes "s_01". The tests cover saving the per-expert score details and the bidder's
 * total, checking that scores lie within range, building a price clarification from the
 * evaluation, and building the expert grid's columns, which can carry dark names when dark
 * evaluation is switched on.
 */
package kd.scm.bid.formplugin.bill.util;

import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.formplugin.TestHost;

class BidEvaluationUtilTest {

    private DynamicObject acme;
    private DynamicObject beta;
    private DynamicObject evaluation;
    private DynamicObject section;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        acme = record("bd_supplier", "name", "Acme", "number", "S.01");
        beta = record("bd_supplier", "name", "Beta", "number", "S.02");
        // The bidopenid 500 is the value the dark-name record in the grid-column test points at
        // through its bidopen field.
        evaluation = record("bid_bidevaluation", "billno", "E-1", "bidopenid", 500L, "evaltype", BidOpenTypeEnum.TECHNICAL.getValue());
        section = row(evaluation, "bidsection", "sectionname", "A");
        row(section, "supplierentry", "supplier", acme, "contact", "Li", "contactphone", "139");
        row(section, "supplierentry", "supplier", beta, "contact", "Wu", "contactphone", "138");
        SaveServiceHelper.save(new DynamicObject[]{evaluation});
    }

    private Map<Long, String> grid(String acmeTechnical) {
        // The first row carries expert id 9 and the second carries none. Only the first row's
        // technical score for Acme is set by the argument; the second row's Acme cells are fixed
        // at 80.00 and 75.25.
        String json = "[{\"proficientid\": 9, " + columns(acmeTechnical, "70.50", "60.00") + "}, {" + columns("80.00", "75.25", "65.00") + "}]";
        return Collections.singletonMap((Long) section.getPkValue(), json);
    }

    /** The grid's cells of one row: the two bidders' ids and scores, as the grid's decimals. */
    private String columns(String acmeTechnical, String acmeCommercial, String betaScores) {
        // Beta's technical and commercial cells both take betaScores.
        return "\"supplierid_s_01\": " + acme.getPkValue() + ", \"technical_s_01\": " + acmeTechnical + ", \"commercial_s_01\": "
                + acmeCommercial + ", \"supplierid_s_02\": " + beta.getPkValue() + ", \"technical_s_02\": " + betaScores
                + ", \"commercial_s_02\": " + betaScores;
    }

    @Test
    void theExpertsScoresAreSavedAndTheTotalGoesOntoTheBidder() {
        // Saved as a commercial (BUSSINESS) evaluation, so the commercial columns are the ones
        // read.
        new BidEvaluationUtil().saveSupplierScoreDetail(grid("80.00"), "NORMAL", BidOpenTypeEnum.BUSSINESS.getValue());
        List<DynamicObject> details = Store.load("bid_bidevalscoredetail", null);
        // Two detail records, one per bidder: the expert row yields them, and the second row,
        // which has no expert id, adds none.
        assertEquals(2, details.size());
        // 70.5 is Acme's commercial score in the expert row.
        assertEquals(0, new BigDecimal("70.5").compareTo(details.get(0).getBigDecimal("commercial")));
        assertEquals(acme.getPkValue(), details.get(0).getLong("supplier"));
        DynamicObject bidder = stored("bid_bidevaluation", evaluation.getPkValue()).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        // 75.25 is Acme's commercial cell in the second row, not the expert row's 70.50, so the
        // bidder's score is taken from the row without an expert id.
        assertEquals(0, new BigDecimal("75.25").compareTo(bidder.getBigDecimal("score")));

        new BidEvaluationUtil().saveSupplierScoreDetail(grid("80.00"), "SPECIAL", BidOpenTypeEnum.TECHNICAL.getValue());
        // Saving again leaves two details, so a second save replaces the earlier records rather
        // than adding to them.
        assertEquals(2, Store.load("bid_bidevalscoredetail", null).size());
        bidder = stored("bid_bidevaluation", evaluation.getPkValue()).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        // A technical save puts Acme's technical score, 80, on the bidder.
        assertEquals(0, new BigDecimal("80").compareTo(bidder.getBigDecimal("score")));
    }

    @Test
    void aScoreOutsideZeroToAHundredIsRefused() {
        // 100.00 still passes while 100.50 fails, so 100 is an allowed score.
        assertTrue(new BidEvaluationUtil().checkScopeBidEvalScoreData(grid("100.00"), "NORMAL", "TECHNICAL"));
        assertFalse(new BidEvaluationUtil().checkScopeBidEvalScoreData(grid("100.50"), "NORMAL", "TECHNICAL"));
    }

    @Test
    void aPriceClarificationTakesTheEvaluationsSectionsAndBidders() {
        // Only the evaluation's id is needed; sections and bidders are read back from the stored
        // evaluation.
        Long id = new BidEvaluationUtil().createPriceClarify((Long) evaluation.getPkValue());
        DynamicObject clarify = stored("bid_priceclarify", id);
        assertEquals(evaluation.getPkValue(), clarify.getLong("bidevaluation"));
        DynamicObject clarifySection = clarify.getDynamicObjectCollection("bidsection").get(0);
        assertEquals("A", clarifySection.getString("sectionname"));
        // The contacts keep the order of the evaluation's bidder rows.
        assertEquals("[Li, Wu]", clarifySection.getDynamicObjectCollection("bid_pricclarsuppdetail").stream()
                .map(r -> r.getString("contact")).collect(Collectors.toList()).toString());
        // Each bidder row of a new clarification starts with a rate of 0.
        assertEquals(0, clarifySection.getDynamicObjectCollection("bid_pricclarsuppdetail").get(0).getInt("rate"));
    }

    @Test
    void theExpertGridHasTheFixedColumnsAndOneGroupPerBidderUnderItsDarkNameWhenDark() {
        ExpertGradingUtil grading = new ExpertGradingUtil();
        // Five fixed columns come first, then one supplier column per bidder, keyed by the same
        // number suffix as the score cells.
        assertEquals("[proficientid, proficientname, majortypenames, istechnical, iscommercial, supplier_s_01, supplier_s_02]",
                columns(grading, "key").toString());
        assertEquals("Acme", columns(grading, "name").get(5));

        // Dark names are used only once this parameter is switched on for the root org and a dark
        // record exists for the evaluation's bid open.
        record("bid_parameter", "org", OrgUnitHelper.ROOT_ORG_ID, "darkbidevaluation", true);
        DynamicObject dark = record("bid_biddark", "bidopen", 500L);
        row(row(dark, "evaluationsection", "evaluasectionname", "A"), "evaluasupplierentry", "evaluationsupplier", acme,
                "evaluationdarkname", "Bidder 1");
        SaveServiceHelper.save(new DynamicObject[]{dark});
        // Acme has a dark entry in section "A", so its column shows "Bidder 1"; Beta has none and
        // keeps its own name.
        assertEquals("Bidder 1", columns(grading, "name").get(5));
        assertEquals("Beta", columns(grading, "name").get(6));
    }

    @SuppressWarnings("unchecked")
    private List<Object> columns(ExpertGradingUtil grading, String attribute) {
        List<Map<String, Object>> columns = (List<Map<String, Object>>) grading
                .createDynamicExpertGradingAp((Long) evaluation.getPkValue(), (Long) section.getPkValue(), false).createControl().get("columns");
        return columns.stream().map(c -> c.get(attribute)).collect(Collectors.toList());
    }
}
