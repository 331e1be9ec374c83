/*
 * Checks the rebackbid button on a multi-section evaluation bill. With no return bid stored, it
 * opens a new return-bid form for the evaluation's opening. An unfinished return bid refuses the
 * evaluation's save and opens the existing bill in edit instead. setUp links the project, the
 * opening and an evaluation in status A through bidopenid, and each test opens that evaluation in
 * EDIT.
 */
package kd.scm.bid.formplugin.bill.evalback;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class BidEditBackEvalutationPluginTest {

    private DynamicObject project;
    private DynamicObject bidOpen;
    private DynamicObject evaluation;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        // The parameter's org is given as a raw id rather than as an org record.
        record("bid_parameter", "org", 100000L, "enable", true);
        project = record("bid_project", "billno", "ZB001", "doctype", "MULTI");
        bidOpen = record("bid_bidopen", "billno", "KB001", "billstatus", "O", "opentype", "MULTI", "bidproject", project,
                "evaluatedmethod", "1");
        evaluation = record("bid_bidevaluation", "billno", "PB001", "billstatus", "A", "bidproject", project, "evaltype", "MULTI",
                "bidopenid", bidOpen.getPkValue());
    }

    @Test
    void reEvaluationOpensANewReturnBidOfTheOpening() {
        FormView view = open(bill("bid_bidevaluation", OperationStatus.EDIT, evaluation.getPkValue()));
        assertTrue(view.isVisible("rebackbid"));
        // With no return bid stored, listrounds holds the first-round label.
        assertEquals("第一轮评标", view.getModel().getValue("listrounds"));
        view.clickToolbarItem("rebackbid");
        FormShowParameter reBackBid = view.getShownForm().getFormShowParameter();
        assertEquals("bid_rebackbid", reBackBid.getFormId());
        assertEquals(OperationStatus.ADDNEW, reBackBid.getStatus());
        // Comparing as strings keeps the check free of whatever numeric type the custom param
        // carries.
        assertEquals(bidOpen.getPkValue().toString(), reBackBid.getCustomParam("bidopenid").toString());
        // The source value EVAL records that the return bid was started from an evaluation.
        assertEquals("EVAL", reBackBid.getCustomParam("source"));
    }

    @Test
    void anUnfinishedReturnBidBlocksTheEvaluation() {
        // A return bid in status A for the same opening counts as unfinished.
        record("bid_rebackbid", "bidproject", project, "bidopenid", bidOpen.getPkValue(), "billstatus", "A");
        FormView view = open(bill("bid_bidevaluation", OperationStatus.EDIT, evaluation.getPkValue()));
        view.invokeOperation("save");
        assertEquals("存在未完成的重新回标单，不允许操作。", view.getNotifications().get(0));
        // Because the save was refused, the stored evaluation keeps status A.
        assertEquals("A", TestHost.stored("bid_bidevaluation", evaluation.getPkValue()).getString("billstatus"));
        view.clickToolbarItem("rebackbid");
        // With the unfinished bill present, the button shows a form in EDIT instead of ADDNEW.
        assertEquals(OperationStatus.EDIT, view.getShownForm().getFormShowParameter().getStatus());
    }
}
