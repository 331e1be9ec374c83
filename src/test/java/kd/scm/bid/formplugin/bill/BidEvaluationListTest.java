/*
 * Runs operations on the evaluation list. Each test opens the bid_bidevaluation list through
 * ShowFormHelper, selects one or more bills and invokes a list operation. It then checks the
 * store, the confirmation text, the notifications or the form the operation opened. The shared
 * project is a multi-document union-open project, and evaluation() stores bills under the score
 * method. Bills in status XX are the voided rounds that the round-label and history tests refer
 * to.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidEvaluationListTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        project = record("bid_project", "billno", "ZB001", "doctype", "MULTI", "bidopentype", "UNIONOPEN");
    }

    /**
     * billno is built from the status, so bills with different statuses in one test get different
     * numbers.
     */
    private DynamicObject evaluation(String status) {
        return record("bid_bidevaluation", "billno", "PB" + status, "billstatus", status, "bidproject", project, "evaltype", "MULTI",
                "evaluatedmethod", "2");
    }

    private ListView list(Object selected) {
        ListView list = open(ShowFormHelper.createShowListForm("bid_bidevaluation", false));
        list.select(selected);
        return list;
    }

    @Test
    void aSubmitWithAZeroScoreAsksFirst() {
        DynamicObject evaluation = evaluation("A");
        // One score row has a technical score of 0, which must make submit ask first. The status
        // stays A until Yes is answered, which moves it to B.
        record("bid_bidevalscoredetail", "bidevaluation", evaluation, "technical", true, "technicalscore", BigDecimal.ZERO,
                "commercial", true, "commercialscore", new BigDecimal("80"));
        ListView list = list(evaluation.getPkValue());
        list.invokeOperation("submit");
        assertEquals("存在得分为0的记录，请确认是否提交？", list.getConfirmMessage());
        assertEquals("A", stored("bid_bidevaluation", evaluation.getPkValue()).getString("billstatus"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", stored("bid_bidevaluation", evaluation.getPkValue()).getString("billstatus"));
    }

    @Test
    void aNewRoundIsLabelledAfterTheVoidedOnes() {
        // An XX bill with listrounds x is stored before the new bill. Only the new bill is listed,
        // and its label must reflect that one voided round exists.
        record("bid_bidevaluation", "billno", "OLD", "billstatus", "XX", "bidproject", project, "evaltype", "MULTI", "listrounds", "x");
        DynamicObject evaluation = evaluation("A");
        ListView list = list(evaluation.getPkValue());
        assertEquals(1, list.getRows().size());
        assertEquals("第二轮评标", list.getRows().get(0).getString("listrounds"));
    }

    @Test
    void modifyWaitsForTheExpertsStillEvaluatingOnline() {
        DynamicObject evaluation = evaluation("A");
        // isonlineeval is turned on and saved, and an online evaluation in status A names Expert
        // A. modify must then refuse with a message naming that expert.
        evaluation.set("isonlineeval", true);
        SaveServiceHelper.save(new DynamicObject[]{evaluation});
        record("bid_onlinebideval", "bidproject", project, "billstatus", "A",
                "bidevaluator", record("bid_proficient", "name", "Expert A"));
        ListView list = list(evaluation.getPkValue());
        list.invokeOperation("modify");
        assertEquals("存在以下评标专家：Expert A，未完成评审，不允许操作。", list.getNotifications().get(0));
    }

    @Test
    void deleteIsRefusedWhileAChallengeRefersToTheEvaluation() {
        DynamicObject evaluation = evaluation("A");
        // A challenge record pointing at the evaluation by bidevaluationid must block delete, and
        // the bill must still be in the store.
        record("bid_multiquestclarify", "bidevaluationid", evaluation.getPkValue(), "bidproject", project);
        ListView list = list(evaluation.getPkValue());
        list.invokeOperation("delete");
        assertEquals("存在关联的质疑单，无法被删除。", list.getNotifications().get(0));
        assertNotNull(stored("bid_bidevaluation", evaluation.getPkValue()));
    }

    @Test
    void deleteIsRefusedWhileAChallengeRefersToAnyOfTheSelectedEvaluations() {
        DynamicObject free = evaluation("A");
        DynamicObject challenged = evaluation("D");
        record("bid_multiquestclarify", "bidevaluationid", challenged.getPkValue(), "bidproject", project);
        ListView list = list(free.getPkValue());
        // Both bills are selected, and the challenge on the second must block the delete and keep
        // that bill.
        list.select(free.getPkValue(), challenged.getPkValue());
        list.invokeOperation("delete");
        assertNotNull(stored("bid_bidevaluation", challenged.getPkValue()));
        assertEquals("存在关联的质疑单，无法被删除。", list.getNotifications().get(0));
    }

    @Test
    void priceClarificationIsCreatedAndOpenedForEditing() {
        DynamicObject evaluation = evaluation("C");
        DynamicObject supplier = record("bd_supplier", "name", "Alpha");
        // One section with Alpha is added to a bill in status C, and an org is stored whose id is
        // the request's current org, so the new clarification can take its org name.
        row(row(evaluation, "bidsection", "sectionname", "S1"), "supplierentry", "supplier", supplier);
        SaveServiceHelper.save(new DynamicObject[]{evaluation});
        record("bos_org", "id", RequestContext.get().getOrgId(), "name", "Org");
        ListView list = list(evaluation.getPkValue());
        // priceclarify must save a new bid_priceclarify bill and open that stored bill in EDIT,
        // with the org and Alpha copied into its first section's supplier detail.
        list.invokeOperation("priceclarify");
        FormView clarify = list.getShownForm();
        assertEquals("bid_priceclarify", clarify.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.EDIT, clarify.getFormShowParameter().getStatus());
        // Loading every bid_priceclarify record and taking the first identifies the new bill only
        // because the store held none before the operation.
        assertEquals(Store.load("bid_priceclarify", null).get(0).getPkValue(), clarify.getModel().getDataEntity().getPkValue());
        assertEquals("Org", clarify.getModel().getDataEntity().getString("org.name"));
        assertEquals("Alpha", clarify.getModel().getDataEntity().getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("bid_pricclarsuppdetail").get(0).getString("supplier.name"));
    }

    @Test
    void historyListsTheVoidedRounds() {
        // The voided round must be the only row in the history list, whose entity is
        // bid_bidevaluation_his; the current A bill must not appear.
        DynamicObject old = record("bid_bidevaluation", "billno", "OLD", "billstatus", "XX", "bidproject", project, "evaltype", "MULTI",
                "listrounds", "第一轮评标");
        DynamicObject evaluation = evaluation("A");
        ListView list = list(evaluation.getPkValue());
        list.invokeOperation("viewhistory");
        ListView history = list.getShownForm();
        assertEquals("bid_bidevaluation_his", history.getEntityId());
        assertEquals(1, history.getRows().size());
        assertEquals(old.getPkValue(), history.getRows().get(0).getPkValue());
    }
}
