/*
 * Tests the expert adjustment form, reached from the bid opening list through the
 * "proficientadjust" operation. It covers adding experts through a picker, extracting experts by
 * org and count, and saving with "savebidopen", and it checks the online evaluations, extraction
 * records, messages and evaluation numbers that saving produces. setUp sets the domain.contextUrl
 * system property to a template with a tenant placeholder, and restoreContextUrl puts it back
 * after each test. setUp also enables messages through a parameter and a template, and creates one
 * opening in status "O" with online evaluation on, expert A and one section. Tests compare the
 * stored experts with the online evaluators and the message recipients.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.formplugin.TestHost;

class BidOpenProficientEditUITest {

    private DynamicObject userB;
    private DynamicObject expertA;
    private DynamicObject expertB;
    private DynamicObject bidOpen;
    /**
     * Holds the property's value from before the test so it can be restored; null means it was
     * unset.
     */
    private String contextUrl;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        contextUrl = System.getProperty("domain.contextUrl");
        // The "{tenantCode}" placeholder is expected to come out as "tenant" in the message
        // content URL checked below.
        System.setProperty("domain.contextUrl", "http://host/{tenantCode}/index.html");
        // Turns on messaging for org 100000, and the template supplies the scene that saving an
        // adjustment notifies experts through.
        record("bid_parameter", "org", 100000L, "msg", true);
        record("msg_template", "scene", "comfiropenToExperter", "entitynumber", "bid_bidopen", "notifytype", "message");
        DynamicObject org = record("bos_org", "name", "Org");
        DynamicObject project = record("bid_project", "billno", "ZB001", "doctype", "MULTI", "bidopentype", "UNIONOPEN");
        userB = record("bos_user", "name", "B");
        // Expert A has no org, while expert B has one. An extraction by B's org can therefore find
        // B but never A.
        expertA = record("bid_proficient", "name", "Expert A", "proficientname", record("bos_user", "name", "A"), "status", "C",
                "userdstatus", "Enable");
        expertB = record("bid_proficient", "name", "Expert B", "proficientname", userB, "status", "C", "userdstatus", "Enable",
                "org", org);
        bidOpen = record("bid_bidopen", "billno", "KB001", "billstatus", "O", "opentype", "MULTI", "bidproject", project,
                "isonlineeval", true);
        // Expert A starts as the opening's only expert and is flagged for both technical and
        // commercial evaluation.
        row(bidOpen, "bidopen_proficient", "proficient", expertA, "proficient_technical", true, "proficient_commercial", true);
        row(bidOpen, "bidsection", "sectionname", "S1");
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }

    @AfterEach
    void restoreContextUrl() {
        // System.setProperty rejects a null value, so a property that was unset before the test is
        // cleared instead of set.
        if (contextUrl == null) {
            System.clearProperty("domain.contextUrl");
        } else {
            System.setProperty("domain.contextUrl", contextUrl);
        }
    }

    /** The adjustment form, opened from the bid opening list as the user does. */
    private FormView openAdjustment() {
        ListView list = open(ShowFormHelper.createShowListForm("bid_bidopen", false));
        list.select(bidOpen.getPkValue());
        list.invokeOperation("proficientadjust");
        return list.getShownForm();
    }

    /**
     * Collects the primary key of each expert row and sorts them by their string form. Two lists
     * built this way can then be compared without depending on row order.
     */
    private List<Object> experts(DynamicObject bill) {
        List<Object> experts = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("bidopen_proficient")) {
            experts.add(row.getDynamicObject("proficient").getPkValue());
        }
        Collections.sort(experts, (a, b) -> a.toString().compareTo(b.toString()));
        return experts;
    }

    @Test
    void anExpertAddedAfterOpeningIsSavedGetsAnOnlineEvaluationAndIsTold() {
        // Adds expert B by hand through the picker: select, return data to the parent, close. The
        // new row at index 1 starts with both evaluation flags false, unlike an extracted expert.
        FormView adjust = openAdjustment();
        adjust.clickToolbarItem("addproficient");
        ListView picker = adjust.getShownForm();
        picker.select(expertB.getPkValue());
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();
        assertEquals(false, adjust.getModel().getValue("proficient_technical", 1));
        assertEquals(false, adjust.getModel().getValue("proficient_commercial", 1));
        adjust.invokeOperation("savebidopen");

        // Both experts are stored, and the added expert keeps its technical flag false after the
        // save.
        List<Object> both = experts(stored("bid_bidopen", bidOpen.getPkValue()));
        assertEquals(2, both.size());
        assertEquals(false, stored("bid_bidopen", bidOpen.getPkValue()).getDynamicObjectCollection("bidopen_proficient").get(1)
                .get("proficient_technical"));
        List<Object> evaluators = new ArrayList<>();
        // Each online evaluation's evaluator key is gathered and sorted the same way as the
        // experts, so the equality below requires one evaluation per stored expert.
        for (DynamicObject onlineEval : Store.load("bid_onlinebideval", null)) {
            evaluators.add(onlineEval.getDynamicObject("bidevaluator").getPkValue());
        }
        Collections.sort(evaluators, (a, b) -> a.toString().compareTo(b.toString()));
        assertEquals(both, evaluators);
        List<MessageInfo> sent = MessageCenterServiceHelper.sent();
        // Only the newest message is checked. It goes to user B alone, the added expert's user,
        // and links to an online evaluation form under the resolved context URL.
        MessageInfo message = sent.get(sent.size() - 1);
        assertEquals(Collections.singletonList(userB.getPkValue()), message.getUserIds());
        assertTrue(message.getContentUrl().startsWith("http://host/tenant/index.html?formId=bid_onlinebideval&pkId="));
        assertTrue(adjust.isClosed());
    }

    @Test
    void anExtractedExpertJoinsTheGridAndTheExtractionIsFoundAgain() {
        FormView adjust = openAdjustment();
        extract(adjust, false, 1);

        DynamicObject extracted = adjust.getModel().getEntryRowEntity("bidopen_proficient", 1);
        assertEquals(expertB.getPkValue(), extracted.getDynamicObject("proficient").getPkValue());
        assertEquals("extract", extracted.getString("selectionmethod"));
        assertEquals("专家人数：1", extracted.getString("proficient_comment"));
        assertTrue(extracted.getBoolean("proficient_technical") && extracted.getBoolean("proficient_commercial"));
        adjust.invokeOperation("savebidopen");
        // The first save stores the extraction record's key as a string on the opening. A second
        // save from a freshly opened form must keep that same key.
        Object extractId = Store.load("bid_proficient_extract", null).get(0).getPkValue();
        assertEquals(extractId.toString(), stored("bid_bidopen", bidOpen.getPkValue()).getString("extractrecoid"));
        openAdjustment().invokeOperation("savebidopen");
        assertEquals(extractId.toString(), stored("bid_bidopen", bidOpen.getPkValue()).getString("extractrecoid"));

        FormView again = openAdjustment();
        // Extracting again on an opening that already has an extraction opens the extraction form
        // as new and passes the earlier extraction's key as "oldExtractId".
        again.invokeOperation("extractproficient");
        FormShowParameter reopened = again.getShownForm().getFormShowParameter();
        assertEquals(OperationStatus.ADDNEW, reopened.getStatus());
        assertEquals(extractId.toString(), reopened.getCustomParam("oldExtractId"));
    }

    @Test
    void aSecondExtractionOpensNewWithTheEarlierRowsAndConfirms() {
        record("bid_proficient", "name", "Expert C", "status", "C", "userdstatus", "Enable", "org", expertB.get("org"));
        FormView adjust = openAdjustment();
        extract(adjust, false, 1);
        adjust.invokeOperation("savebidopen");

        FormView again = openAdjustment();
        again.invokeOperation("extractproficient");
        ((FormView) again.getShownForm()).invokeOperation("confirm");
        assertEquals(3, again.getModel().getEntryRowCount("bidopen_proficient"));
        assertEquals(2, Store.load("bid_proficient_extract", null).size());
    }

    @Test
    void tooFewAuditedEnabledExpertsForAConditionReturnsNothing() {
        record("bid_proficient", "name", "Disabled", "status", "C", "userdstatus", "Disable", "org", expertB.get("org"));
        record("bid_proficient", "name", "Unaudited", "status", "A", "userdstatus", "Enable", "org", expertB.get("org"));
        FormView adjust = openAdjustment();
        FormView extract = extract(adjust, true, 2);

        assertEquals("条件1筛选的数据少于所填写的专家数量，请修改。\r\n", extract.getNotifications().get(0));
        assertEquals(1, adjust.getModel().getEntryRowCount("bidopen_proficient"));
    }

    @Test
    void theFirstExpertOfAnOpeningWithoutExpertsIsTold() {
        bidOpen.getDynamicObjectCollection("bidopen_proficient").clear();
        bidOpen.set("isonlineeval", false);
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        int sentBefore = MessageCenterServiceHelper.sent().size();
        FormView adjust = openAdjustment();
        adjust.clickToolbarItem("addproficient");
        ListView picker = adjust.getShownForm();
        picker.select(expertB.getPkValue());
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();
        adjust.invokeOperation("savebidopen");

        List<MessageInfo> sent = MessageCenterServiceHelper.sent();
        assertEquals(sentBefore + 1, sent.size());
        assertEquals(Collections.singletonList(userB.getPkValue()), sent.get(sent.size() - 1).getUserIds());
    }

    @Test
    void theEvaluationMadeOnSavingHasANumber() {
        record("bos_coderule", "entity", "bid_bidevaluation", "prefix", "PB");
        openAdjustment().invokeOperation("savebidopen");
        assertEquals("PB00001", Store.load("bid_bidevaluation", null).get(0).getString("billno"));
    }

    /** The user extracts experts of expert B's org from the adjustment form and confirms. */
    private FormView extract(FormView adjust, boolean orgPriority, int count) {
        // The extraction form shown by this operation is where the org and condition rows are
        // filled in.
        adjust.invokeOperation("extractproficient");
        FormView extract = adjust.getShownForm();
        extract.getModel().setValue("orgpriority", orgPriority);
        // createNewEntryRow returns the index of the added row, and that index is passed to
        // setValue for that row. One org row holds B's org, and one condition row holds the count.
        int row = extract.getModel().createNewEntryRow("orgentry");
        extract.getModel().setValue("org", expertB.getDynamicObject("org").getPkValue(), row);
        row = extract.getModel().createNewEntryRow("extractcondition");
        extract.getModel().setValue("proficientcount", count, row);
        extract.invokeOperation("confirm");
        return extract;
    }
}
