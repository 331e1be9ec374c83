/*
 * Tests the list of question letters. list() opens it with the project, evaltype MULTI and the
 * evaluation id as custom parameters, and letter() stores letters with publicstatis B and isletter
 * true, varying only clarifytype and billstatus. The tests cover which rows the list shows, its
 * waitpromble count and link, the guards on delete, unsend, modifyendtiem and send, and the
 * publishquery, selepublishquery and deletquery operations on bid_query_letters.
 */
package kd.scm.bid.formplugin.bill.clarify;

import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

/**
 * The question letters of one project and evaluation type, opened from the question/clarify list.
 */
class MultipleChoiceQuestionClarifyListTest {

    private static final String LIST = "bid_multiquestclarify";

    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject evaluation;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        org = record("bos_org", "name", "Org A");
        project = record("bid_project", "billno", "ZB001", "org", org);
        evaluation = record("bid_bidevaluation", "bidproject", project, "evaltype", "MULTI", "billstatus", "D");
    }

    /**
     * Every letter is tied to the project, the org and the evaluation, so only the type and status
     * arguments tell the letters apart.
     */
    private DynamicObject letter(String type, String status) {
        return record(LIST, "bidproject", project, "org", org, "clarifytype", type, "billstatus", status,
                "bidevaluationid", evaluation.getPkValue(), "publicstatis", "B", "isletter", true);
    }

    private ListView list() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(LIST, false);
        parameter.setCustomParam("bidProjectId", project.getPkValue());
        parameter.setCustomParam("evaltype", "MULTI");
        // The evaluation id is passed as a string.
        parameter.setCustomParam("evaluation", evaluation.getPkValue().toString());
        return open(parameter);
    }

    @Test
    void theListShowsTheProjectsLettersWithTheirPendingQuestions() {
        DynamicObject multi = letter("MULTI", "A");
        // Four letters are stored, one of them on another project.
        letter("TECHNICAL", "SAVED");
        letter("MULTI", "NOT_SHOW");
        record(LIST, "bidproject", record("bid_project", "billno", "other"), "clarifytype", "MULTI", "billstatus", "A");
        record("bid_questionclarify", "multiquestclarifyid", multi.getPkValue(), "billstatus", "UNCLARIFIED");
        record("bid_questionclarify", "multiquestclarifyid", multi.getPkValue(), "billstatus", "CLARIFIED");
        DynamicObjectCollection rows = list().getRows();
        // The list returns two rows. Only the MULTI/A letter has questions, and it has one
        // UNCLARIFIED and one CLARIFIED, so a waitpromble of 1 on the first row means that row is
        // this letter.
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).getInt("waitpromble"));

        ListView list = list();
        // Clicking the count opens the bid_questionclarify list, with the letter's id as the
        // multQuery custom parameter.
        list.clickHyperLink("waitpromble", multi.getPkValue());
        ListView questions = list.getShownForm();
        assertEquals("bid_questionclarify", questions.getBillFormId());
        assertEquals(multi.getPkValue().toString(), String.valueOf((Object) questions.getFormShowParameter().getCustomParam("multQuery")));
    }

    @Test
    void deleteUnsendAndDeadlineAreGuarded() {
        DynamicObject used = letter("MULTI", "A");
        DynamicObject unused = letter("MULTI", "SAVED");
        record("bid_questionclarify", "multiquestclarifyid", used.getPkValue(), "billstatus", "UNCLARIFIED");
        ListView list = list();
        // Delete with no row selected raises one notification.
        list.invokeOperation("delete");
        assertEquals(1, list.getNotifications().size());
        list.select(used.getPkValue());
        // The letter with an UNCLARIFIED question survives delete, while the SAVED letter without
        // questions is removed.
        list.invokeOperation("delete");
        assertNotNull(stored(LIST, used.getPkValue()));
        list.select(unused.getPkValue());
        list.invokeOperation("delete");
        assertNull(stored(LIST, unused.getPkValue()));

        list.select(used.getPkValue());
        // Unsend first asks for confirmation; answering Yes clears the pending confirm message.
        list.invokeOperation("unsend");
        assertNotNull(list.getConfirmMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        assertNull(list.getConfirmMessage());

        // Without the QXX0297 grant on the list entity at the org, modifyendtiem opens nothing;
        // with it, the bid_queryendtime form opens.
        list.invokeOperation("modifyendtiem");
        assertNull(list.getShownForm());
        grant("QXX0297", org.getPkValue(), LIST);
        list.invokeOperation("modifyendtiem");
        assertEquals("bid_queryendtime", list.getShownForm().getFormShowParameter().getFormId());

        evaluation.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{evaluation});
        // The deadline is set one hour ahead, since 3600000 ms is 60 minutes, and the evaluation
        // is at C, so send raises exactly one notification.
        used.set("clarifydeadline", new Date(System.currentTimeMillis() + 3600000L));
        SaveServiceHelper.save(new DynamicObject[]{used});
        int shown = list.getNotifications().size();
        list.invokeOperation("send");
        assertEquals(shown + 1, list.getNotifications().size());
    }

    @Test
    void aQueryLetterIsAddedOnceForAnAuditedUnpublishedLetterAndListedByIt() {
        DynamicObject multi = letter("MULTI", "A");
        ListView list = list();
        list.select(multi.getPkValue());
        // Without QXX0196 on bid_query_letters, publishquery opens nothing.
        list.invokeOperation("publishquery");
        assertNull(list.getShownForm());
        grant("QXX0196", org.getPkValue(), "bid_query_letters");
        list.invokeOperation("publishquery");
        FormView newLetter = list.getShownForm();
        assertEquals("bid_query_letters", newLetter.getFormShowParameter().getFormId());
        // The new query letter form gets the selected letter's id as the queryid custom parameter.
        assertEquals(multi.getPkValue().toString(), String.valueOf((Object) newLetter.getFormShowParameter().getCustomParam("queryid")));

        DynamicObject queryLetter = record("bid_query_letters", "queryid", multi, "bidproject", project, "name", "Q1", "status", "A");
        record("bid_query_letters", "queryid", letter("MULTI", "A"), "bidproject", project, "name", "Q2", "status", "A");
        // Once a query letter exists for the selected letter, publishquery opens no new form, and
        // the shown form is still the earlier one.
        list.invokeOperation("publishquery");
        assertEquals(newLetter, list.getShownForm());

        grant("QXX0001", org.getPkValue(), "bid_query_letters");
        // selepublishquery lists only the query letters of the selected letter: Q2 belongs to
        // another letter, so one row remains.
        list.invokeOperation("selepublishquery");
        ListView letters = list.getShownForm();
        assertEquals("bid_query_letters", letters.getBillFormId());
        assertEquals(1, letters.getRows().size());
        letters.clickHyperLink("name", queryLetter.getPkValue());
        assertEquals(queryLetter.getPkValue(), ((kd.bos.bill.BillShowParameter) letters.getShownForm().getFormShowParameter()).getPkId());

        // deletquery removes the selected letter's query letter from the store.
        list.invokeOperation("deletquery");
        assertNull(stored("bid_query_letters", queryLetter.getPkValue()));
    }
}
