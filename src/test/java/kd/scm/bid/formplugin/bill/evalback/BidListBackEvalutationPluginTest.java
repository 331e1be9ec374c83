/*
 * Checks the evaluation list's rebackbidlist button. With an evaluation selected, it shows the
 * return-bid list limited to that evaluation's opening, which it passes on as the bidopenid custom
 * param. setUp stores a project, an opening, and an evaluation that points at the opening by pk.
 */
package kd.scm.bid.formplugin.bill.evalback;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.scm.bid.formplugin.TestHost;

class BidListBackEvalutationPluginTest {

    /**
     * Both records are kept as fields so each test can select the evaluation and compare against
     * the opening's pk.
     */
    private DynamicObject bidOpen;
    private DynamicObject evaluation;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject project = record("bid_project", "billno", "ZB001");
        bidOpen = record("bid_bidopen", "billno", "KB001", "billstatus", "O", "opentype", "MULTI", "bidproject", project);
        evaluation = record("bid_bidevaluation", "billno", "PB001", "billstatus", "A", "bidproject", project, "evaltype", "MULTI",
                "bidopenid", bidOpen.getPkValue());
    }

    @Test
    void theListOpensTheReturnBidsOfTheSelectedEvaluation() {
        ListView list = open(ShowFormHelper.createShowListForm("bid_bidevaluation", false));
        list.select(evaluation.getPkValue());
        list.clickToolbarItem("rebackbidlist");
        ListView reBackBids = list.getShownForm();
        assertEquals("bid_rebackbid", reBackBids.getEntityId());
        // The pk is compared as a string, so the test does not depend on the param's numeric type.
        assertEquals(bidOpen.getPkValue().toString(), reBackBids.getFormShowParameter().getCustomParam("bidopenid").toString());
    }

    @Test
    void theListShowsOnlyTheReturnBidsOfTheEvaluationsOpening() {
        DynamicObject shown = record("bid_rebackbid", "bidopenid", bidOpen.getPkValue());
        // A second return bid points at another opening, KB002, and must be filtered out.
        record("bid_rebackbid", "bidopenid", record("bid_bidopen", "billno", "KB002").getPkValue());
        ListView list = open(ShowFormHelper.createShowListForm("bid_bidevaluation", false));
        list.select(evaluation.getPkValue());
        list.clickToolbarItem("rebackbidlist");
        ListView reBackBids = list.getShownForm();
        // Only the return bid of KB001 remains, checked by both row count and pk.
        assertEquals(1, reBackBids.getRows().size());
        assertEquals(shown.getPkValue(), reBackBids.getRows().get(0).getPkValue());
    }
}
