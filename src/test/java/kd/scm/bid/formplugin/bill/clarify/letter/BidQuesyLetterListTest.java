/*
 * Checks which operations the query-letter list allows, depending on the letter's status and name,
 * the parent question letter's publicstatis, and the evaluation's billstatus. setUp opens the list
 * filtered to one question letter through the queryid custom param. Each check selects a letter,
 * runs an operation and compares the notification count before and after; a new tip counts as a
 * refusal.
 */
package kd.scm.bid.formplugin.bill.clarify.letter;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

/**
 * The query letters of one question letter: which operations the list lets through.
 */
class BidQuesyLetterListTest {

    /**
     * The evaluation and question letter are fields so that a test can change their statuses and
     * save them after the list is open.
     */
    private DynamicObject evaluation;
    private DynamicObject multi;
    private ListView list;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject project = record("bid_project", "billno", "ZB001");
        evaluation = record("bid_bidevaluation", "bidproject", project, "billstatus", "D");
        multi = record("bid_multiquestclarify", "bidproject", project, "bidevaluationid", evaluation.getPkValue(),
                "billstatus", "A", "publicstatis", "B");
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bid_query_letters", false);
        parameter.setCustomParam("queryid", multi.getPkValue().toString());
        list = open(parameter);
    }

    /** Whether the operation on the letter was refused with a tip. */
    private boolean refused(String operation, DynamicObject letter) {
        list.select(letter.getPkValue());
        // Counting first means that only tips raised by this operation count, because earlier
        // notifications stay in the list.
        int shown = list.getNotifications().size();
        list.invokeOperation(operation);
        return list.getNotifications().size() > shown;
    }

    private DynamicObject letter(String name, String status) {
        // Every letter points at the question letter from setUp, the one the list is filtered on.
        return record("bid_query_letters", "queryid", multi, "name", name, "status", status);
    }

    @Test
    void operationsFollowTheLetterTheQuestionLetterAndTheEvaluation() {
        DynamicObject draft = letter("Q1", "A");
        assertFalse(refused("submitandauti", draft));
        DynamicObject submitted = letter("Q0", "A");
        assertFalse(refused("submit", submitted));
        // A submit that goes through moves the stored status from A to B.
        assertEquals("B", TestHost.stored("bid_query_letters", submitted.getPkValue()).getString("status"));
        assertTrue(refused("submitandauti", letter("Q2", "B")));
        // This letter has the same status A as the draft but a different name, and submit is
        // refused.
        assertTrue(refused("submit", letter("", "A")));
        DynamicObject audited = letter("Q3", "C");
        assertTrue(refused("submit", audited));
        assertFalse(refused("unaudit", audited));
        // The question letter is saved before the unaudit check, but the evaluation's status C is
        // saved only afterwards, just before save is tried.
        multi.set("publicstatis", "S");
        evaluation.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{multi});
        assertTrue(refused("unaudit", audited));
        SaveServiceHelper.save(new DynamicObject[]{evaluation});
        assertTrue(refused("save", draft));
    }

    @Test
    void submitAndAuditLeavesTheLetterAudited() {
        DynamicObject letter = letter("Q1", "A");
        assertFalse(refused("submitandauti", letter));
        // Submit and audit in one step takes the status from A straight to C, and after that a
        // plain submit is refused.
        assertEquals("C", TestHost.stored("bid_query_letters", letter.getPkValue()).getString("status"));
        assertTrue(refused("submit", letter));
    }
}
