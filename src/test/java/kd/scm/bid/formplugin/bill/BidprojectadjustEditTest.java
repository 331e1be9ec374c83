/*
 * Tests the bid-project adjustment form against the test host's store, which is emptied before
 * each test, and checks which adjustment records its save and submit-audit operations write. Each
 * test starts from the project built in setUp and opens the adjustment form on it through
 * adjustment(). It then edits model values, invokes an operation, and reads the outcome back
 * through records(), the form's notifications or the stored project. Notifications pile up on a
 * form in the order they are raised, so later assertions index past earlier messages. replay()
 * covers the round trip of saving a draft and reopening it from the adjustment record list.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidprojectadjustEditTest {

    private DynamicObject org;

    private DynamicObject project;

    /**
     * The plan publish date stored on the project. Tests move it a few days either way and compare
     * the form's restored values against it.
     */
    private Date publishDate;

    @BeforeEach
    void setUp() throws Exception {
        // Clears the store so that records left by another test cannot change the counts returned
        // by records().
        TestHost.emptyStore();
        org = record("bos_org", "id", 100000L, "name", "Head office");
        // Gives adjustment records a bill number rule with this prefix. The first saved record is
        // therefore expected to be numbered ADJ00001.
        record("bos_coderule", "entity", "bid_adjustmentrecord", "prefix", "ADJ");
        publishDate = new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-20");
        // Only the project, publish and decision step flags are true. The member row added below
        // is the project's sole handler, so changing its duties can leave a business step without
        // one.
        project = record("bid_project", "billno", "P-1", "name", "Road", "billstatus", "C", "org", org,
                "currentstep", ",BidPublish", "chargingstage", "notstage", "tenderfee", BigDecimal.ZERO,
                "bidproject", true, "supplierinvitation", false, "biddocument", false, "bidpublish", true,
                "bidopen", false, "bidevaluation", false, "bidbustalk", false, "biddecision", true,
                "bidanswerquestion", false, "clarificaiton", false, "bidbottommake", false, "isseparatedoc", false,
                "bidpublishdate", publishDate, "contact", record("bos_user", "name", "Bo"), "contacttel", "555",
                "profax", "", "proaddress", "Main St", "proemail", "bo@example.com");
        // The project's only member, not a director. Rows created in tests land after it, at index
        // 1.
        row(project, "memberentity", "user", record("bos_user", "name", "Ann"), "respbusiness", "01,05,08",
                "isdirector", false);
        // Persists the project with its member row, because the adjustment form loads it by
        // primary key.
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    private FormView adjustment() {
        // Opens the adjustment bill in edit status for the project's primary key, so the form
        // starts from the stored project values.
        return open(bill("bid_projectadjust", OperationStatus.EDIT, project.getPkValue()));
    }

    private List<DynamicObject> records() {
        // Filters on projectid, so adjustment records belonging to any other project never appear
        // in the returned list.
        return java.util.Arrays.asList(BusinessDataServiceHelper.load("bid_adjustmentrecord",
                "id,billno,name,billstatus,round,biddingplan", new QFilter[]{new QFilter("projectid", "=", project.getPkValue())}));
    }

    @Test
    void savingAChangedPlanDateWritesADraftAdjustmentRecord() throws Exception {
        FormView form = adjustment();
        // Eight days after the stored publish date, so the single plan row is expected to read as
        // postponed.
        form.getModel().setValue("bidpublishdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-28"));
        form.getModel().setValue("cause", "Late drawings");
        form.invokeOperation("saverecord");

        // Index 0 is the first message the form raised, here the save-succeeded message.
        assertEquals("保存成功", form.getNotifications().get(0));
        List<DynamicObject> records = records();
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        // A saverecord result stays a draft (A). The submit-audit test expects C instead.
        assertEquals("A", record.getString("billstatus"));
        assertEquals("Road", record.getString("name"));
        // The round text means the first adjustment, because this project had no adjustment record
        // before.
        assertEquals("第1次调整", record.getString("round"));
        assertEquals("ADJ00001", record.getString("billno"));
        DynamicObjectCollection plan = record.getDynamicObjectCollection("biddingplan");
        assertEquals(1, plan.size());
        assertEquals("计划发标完成日期", plan.get(0).getString("temporalarrangement"));
        // The before and after values are read back as day-only strings: the stored date and the
        // one set on the form.
        assertEquals("2026-12-20", plan.get(0).getString("beforetime"));
        assertEquals("2026-12-28", plan.get(0).getString("aftertime"));
        // The explanation means postponed, because the new date is later than the old one.
        assertEquals("延后", plan.get(0).getString("explain"));
        // The project itself waits for the record's audit.
        assertEquals(publishDate, TestHost.stored("bid_project", project.getPkValue()).get("bidpublishdate"));
    }

    @Test
    void anotherProjectsDraftOfTheSameNameIsLeftAlone() throws Exception {
        // A second project with the same name, so only the project reference can tell its draft
        // apart.
        DynamicObject other = record("bid_project", "name", "Road");
        DynamicObject draft = record("bid_adjustmentrecord", "projectid", other.getPkValue(), "name", "Road",
                "billstatus", "A", "cause", "Other");
        FormView form = adjustment();
        form.getModel().setValue("bidpublishdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-28"));
        form.invokeOperation("saverecord");

        // One record for this project means the save created a new record instead of reusing the
        // other project's draft.
        assertEquals(1, records().size());
        DynamicObject kept = TestHost.stored("bid_adjustmentrecord", draft.getPkValue());
        assertEquals(other.getPkValue(), kept.get("projectid"));
        assertEquals("Other", kept.getString("cause"));
    }

    @Test
    void nothingChangedOrAStepWithoutAHandlerIsNotSaved() {
        FormView form = adjustment();
        // Saving with nothing changed and no cause gives the nothing-adjusted message and writes
        // nothing.
        form.invokeOperation("saverecord");
        assertEquals("你还未调整内容。", form.getNotifications().get(0));

        // Drops one code from the sole member's duties on row 0. The next save then finds a
        // business step with no handler.
        form.getModel().setValue("respbusiness", "01,08", 0);
        form.invokeOperation("saverecord");
        // Index 1 because the first refusal is still at index 0.
        assertEquals("招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。", form.getNotifications().get(1));
        assertTrue(records().isEmpty());
    }

    @Test
    void submitAuditWritesAnAuditedRecordAndOtherOperationsLeaveRecordsAlone() throws Exception {
        FormView form = adjustment();
        // An operation other than saverecord or submitaudit must leave the record table empty.
        form.invokeOperation("newentry");
        assertTrue(records().isEmpty());

        // Two days before the stored date, so the plan row's explanation is expected to mean
        // brought forward.
        form.getModel().setValue("bidpublishdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-18"));
        // submitaudit writes the record already audited (C), skipping the draft state.
        form.invokeOperation("submitaudit");
        assertEquals("C", records().get(0).getString("billstatus"));
        assertEquals("提前", records().get(0).getDynamicObjectCollection("biddingplan").get(0).getString("explain"));
    }

    @Test
    void submitAuditIsRefusedWhileAWorkflowRunsTheRecord() {
        // The published, not-discarded model and the enabled definition share the key and the
        // adjustment record entity, so a workflow counts as running for that bill.
        record("wf_model", "entrabill", "bid_adjustmentrecord", "publish", true, "discard", false, "key", "adj");
        record("wf_processdefinition", "entrabill", "bid_adjustmentrecord", "enable", "enable", "key", "adj");
        FormView form = adjustment();
        form.invokeOperation("submitaudit");
        assertEquals("已启用工作流时不允许操作提交并审核按钮。", form.getNotifications().get(0));
        assertTrue(records().isEmpty());
    }

    @Test
    void aPlanDateBeforeAnEarlierStepIsRefusedAndRestoredEvenWhenTheStoredOnesAreOutOfOrder() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        FormView form = adjustment();
        // Ten days before the stored publish date, which is earlier than the earlier step allows.
        // The value is refused and set back.
        form.getModel().setValue("biddecisiondate", format.parse("2026-12-10"));
        assertEquals(publishDate, form.getModel().getValue("bidpublishdate"));
        // The decision date had no stored value, so restoring it leaves null, and the publish date
        // is untouched.
        assertEquals(null, form.getModel().getValue("biddecisiondate"));
        assertEquals(1, form.getNotifications().size());

        Date openDeadline = format.parse("2026-12-10");
        // Records the project again under its own id with the open step switched on, and with its
        // open deadline and technical return time already before the publish date.
        TestHost.record("bid_project", "id", project.getPkValue(), "bidopen", true, "bidopendeadline", openDeadline,
                "techbackbidtime", openDeadline);
        form = adjustment();
        // Later than the stored open deadline but still before the publish date, so it is refused
        // too. Both dates keep their stored values.
        form.getModel().setValue("bidopendeadline", format.parse("2026-12-12"));
        assertEquals(openDeadline, form.getModel().getValue("bidopendeadline"));
        assertEquals(openDeadline, form.getModel().getValue("techbackbidtime"));
    }

    @Test
    void aMemberTwiceInTheGroupIsRefusedAndANewOneGetsTheirMainJobAndIsRecorded() {
        DynamicObject ann = TestHost.stored("bid_project", project.getPkValue()).getDynamicObjectCollection("memberentity")
                .get(0).getDynamicObject("user");
        DynamicObject cy = record("bos_user", "name", "Cy");
        // The user has one part-time job and one main job. Only the main job's position should
        // reach the member row.
        row(cy, "entryentity", "ispartjob", true, "position", "Clerk");
        row(cy, "entryentity", "ispartjob", false, "position", "Buyer");
        SaveServiceHelper.save(new DynamicObject[]{cy});
        FormView form = adjustment();
        // New member rows come after the existing member, and the returned index addresses them in
        // setValue.
        int row = form.getModel().createNewEntryRow("memberentity");

        form.getModel().setValue("user", ann.getPkValue(), row);
        assertEquals("不允许选中重复的招标小组成员。", form.getNotifications().get(0));
        // The duplicate pick is cleared rather than kept.
        assertEquals(null, form.getModel().getValue("user", row));

        form.getModel().setValue("user", cy.getPkValue(), row);
        // Still one message: picking a user who is not yet in the group raises nothing new.
        assertEquals(1, form.getNotifications().size());
        assertEquals("Buyer", ((DynamicObject) form.getModel().getValue("position", row)).getString("position"));

        form.getModel().setValue("respbusiness", "01,05,08", row);
        form.getModel().setValue("cause", "New clerk");
        form.invokeOperation("saverecord");
        // The first group change row describes the added handler and the businesses the new duties
        // cover.
        assertEquals("新增经办人Cy，经办业务为[发标][定标]。", records().get(0).getDynamicObjectCollection("biddinggroup").get(0).getString("content"));
    }

    @Test
    void aDraftsNewDirectorKeepsTheirSingleDutyWhenReplayed() {
        DynamicObject cy = record("bos_user", "name", "Cy");
        FormView form = adjustment();
        int row = form.getModel().createNewEntryRow("memberentity");
        form.getModel().setValue("user", cy.getPkValue(), row);
        // The duty is stored with surrounding commas. The replayed row must come back as the bare
        // code.
        form.getModel().setValue("respbusiness", ",05,", row);
        form.getModel().setValue("isdirector", true, row);
        form.getModel().setValue("cause", "New director");
        // Index 1 because the setUp member stays at row 0 of the reopened draft.
        DynamicObject replayed = replay(form).getModel().getDataEntity(true).getDynamicObjectCollection("memberentity").get(1);
        assertEquals("05", replayed.getString("respbusiness"));
        assertTrue(replayed.getBoolean("isdirector"));
    }

    @Test
    void aDraftsNewLeaderKeepsTheirSingleDutyWhenReplayed() {
        DynamicObject fay = record("bos_user", "name", "Fay");
        FormView form = adjustment();
        // The project has no leader rows from setUp, so the new leader is at index 0.
        int row = form.getModel().createNewEntryRow("memberleaderentity");
        form.getModel().setValue("userleader", fay.getPkValue(), row);
        form.getModel().setValue("respbusinessleader", ",08,", row);
        form.getModel().setValue("iswrite", true, row);
        form.getModel().setValue("cause", "New leader");
        FormView replay = replay(form);
        DynamicObject replayed = replay.getModel().getDataEntity(true).getDynamicObjectCollection("memberleaderentity")
                .get(0);
        assertEquals("08", replayed.getString("respbusinessleader"));
        assertTrue(replayed.getBoolean("iswrite"));
        // The reopened draft can still be submitted and audited straight away.
        replay.invokeOperation("submitaudit");
        assertEquals("C", records().get(0).getString("billstatus"));
    }

    @Test
    void aRefusedPlanDateIsToldByTheFieldsCaptions() throws Exception {
        FormView form = adjustment();
        form.getModel().setValue("biddecisiondate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-10"));
        // The refusal names both date fields by their captions: the decision date must be on or
        // after the publish date.
        assertEquals("计划定标完成日期须晚于等于计划发标完成日期。", form.getNotifications().get(0));
    }

    @Test
    void aContactWithNoFaxOrAddressGetsAFaxRecorded() {
        // Stores null fax and address, to show how the form treats missing contact values.
        record("bid_project", "id", project.getPkValue(), "profax", null, "proaddress", null);
        FormView form = adjustment();
        // A null stored address is shown on the form as an empty string.
        assertEquals("", form.getModel().getValue("proaddress"));
        form.getModel().setValue("profax", "0755");
        form.getModel().setValue("cause", "New fax");
        form.invokeOperation("saverecord");
        // Changing only the fax records one group change row saying the contact's information was
        // modified.
        assertEquals("招标联系人Bo联系信息已修改。", records().get(0).getDynamicObjectCollection("biddinggroup").get(0).getString("content"));
    }

    @Test
    void newLeadersAreRecordedWithTheBoxTickedOnTheirOwnRow() {
        // An existing leader is saved at row 0, so the two added leaders take rows 1 and 2.
        row(project, "memberleaderentity", "userleader", record("bos_user", "name", "Ed"), "respbusinessleader", "05");
        SaveServiceHelper.save(new DynamicObject[]{project});
        FormView form = adjustment();
        for (String name : new String[]{"Cy", "Di"}) {
            int row = form.getModel().createNewEntryRow("memberleaderentity");
            form.getModel().setValue("userleader", record("bos_user", "name", name).getPkValue(), row);
            form.getModel().setValue("respbusinessleader", ",05,", row);
        }
        // Row 2 is the second added leader. Ticking it must not tick row 1.
        form.getModel().setValue("iswrite", true, 2);
        assertEquals(false, form.getModel().getValue("iswrite", 1));
        form.getModel().setValue("cause", "New leaders");
        form.invokeOperation("saverecord");
        DynamicObjectCollection group = records().get(0).getDynamicObjectCollection("biddinggroup");
        assertEquals("新增经办人Cy，经办业务为发标。", group.get(0).getString("content"));
        // Group change rows follow the leader row order. Only the ticked row gets the
        // responsible-person clause.
        assertEquals("新增经办人Di，经办业务为发标，且为负责人。", group.get(1).getString("content"));
    }

    /** The draft saved from the form, then opened again from the adjustment record list. */
    private FormView replay(FormView form) {
        // Saves a draft, then opens the adjustment record list filtered to this project. Its first
        // row is expected to be the draft just saved, and clicking its number shows that draft's
        // form.
        form.invokeOperation("saverecord");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bid_adjustmentrecord");
        parameter.setCustomParam("projectid", project.getPkValue());
        ListView list = open(parameter);
        list.clickHyperLink("billno", list.getRows().get(0).getPkValue());
        return list.getShownForm();
    }
}
