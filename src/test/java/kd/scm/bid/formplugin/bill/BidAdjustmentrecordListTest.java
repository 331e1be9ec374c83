/*
 * Checks that a draft adjustment record saved from the project adjustment form reopens from the
 * record list with its changes. setUp stores a code rule for the record entity, a status C project
 * and a second project. The first project has its step flags, contact fields and two member rows.
 * Each test edits the project through bid_projectadjust and runs saverecord. It then opens the
 * bid_adjustmentrecord list with the project's id as the projectid parameter and follows the
 * billno hyperlink back into the adjustment form.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidAdjustmentrecordListTest {

    private DynamicObject project;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.emptyStore();
        DynamicObject org = record("bos_org", "id", 100000L, "name", "Head office");
        record("bos_coderule", "entity", "bid_adjustmentrecord", "prefix", "ADJ");
        // currentstep keeps a leading comma, like the comma-wrapped respbusiness values of the
        // member rows.
        project = record("bid_project", "billno", "P-1", "name", "Road", "billstatus", "C", "org", org,
                "currentstep", ",BidPublish", "chargingstage", "notstage", "tenderfee", BigDecimal.ZERO,
                "bidproject", true, "supplierinvitation", false, "biddocument", false, "bidpublish", true,
                "bidopen", true, "bidevaluation", false, "bidbustalk", false, "biddecision", true,
                "bidanswerquestion", false, "clarificaiton", false, "bidbottommake", false, "isseparatedoc", false,
                "bidpublishdate", day("2026-12-20"), "contact", record("bos_user", "name", "Bo"),
                "contacttel", "555", "profax", "", "proaddress", "Main St", "proemail", "bo@example.com");
        // Row 0 holds four duty codes and row 1 holds one, and the test edits row 1.
        row(project, "memberentity", "user", record("bos_user", "name", "Ann"), "respbusiness", ",01,05,06,08,",
                "isdirector", false);
        row(project, "memberentity", "user", record("bos_user", "name", "Cy"), "respbusiness", ",08,",
                "isdirector", false);
        SaveServiceHelper.save(new DynamicObject[]{project});
        record("bid_project", "name", "Bridge");
    }

    /**
     * Parses a date at midnight in the default time zone, so a value compared with it must carry
     * no time of day.
     */
    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @Test
    void aDraftRecordReopensTheAdjustmentWithItsChanges() throws Exception {
        FormView adjustment = open(bill("bid_projectadjust", OperationStatus.EDIT, project.getPkValue()));
        adjustment.getModel().setValue("bidpublishdate", day("2026-12-28"));
        adjustment.getModel().setValue("bidopentime", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-30 09:30"));
        // The fourth argument is the entry row index, so only the second member's duties change,
        // from one code to two.
        adjustment.getModel().setValue("respbusiness", ",05,08,", 1);
        adjustment.getModel().setValue("cause", "Late drawings");
        adjustment.invokeOperation("saverecord");
        // This audited record belongs to another project id, which the projectid filter keeps out,
        // so the list holds only the draft.
        record("bid_adjustmentrecord", "projectid", 1L, "name", "Bridge", "billstatus", "C");

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bid_adjustmentrecord");
        parameter.setCustomParam("projectid", project.getPkValue());
        ListView list = open(parameter);
        DynamicObjectCollection rows = list.getRows();
        assertEquals(1, rows.size());

        // The bill number link opens the adjustment form instead of the record bill, as the form
        // id check shows.
        list.clickHyperLink("billno", rows.get(0).getPkValue());
        FormView reopened = list.getShownForm();
        assertEquals("bid_projectadjust", reopened.getFormShowParameter().getFormId());
        assertEquals(day("2026-12-28"), reopened.getModel().getValue("bidpublishdate"));
        assertEquals("Late drawings", reopened.getModel().getValue("cause"));
        String duties = reopened.getModel().getDataEntity(true).getDynamicObjectCollection("memberentity").get(1)
                .getString("respbusiness");
        // Stripping one leading and one trailing comma lets the check pass whether the duties come
        // back comma-wrapped or bare.
        assertEquals("05,08", duties.replaceAll("^,|,$", ""));
        // The opening keeps its time of day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-30 09:30"), reopened.getModel().getValue("bidopentime"));
    }

    @Test
    void aDraftThatClearedAPlanDateReopensWithTheDateEmpty() {
        FormView adjustment = open(bill("bid_projectadjust", OperationStatus.EDIT, project.getPkValue()));
        // The cleared date must survive the save: the reopened form shows null, not the publish
        // date still stored on the project.
        adjustment.getModel().setValue("bidpublishdate", null);
        adjustment.getModel().setValue("cause", "No date yet");
        adjustment.invokeOperation("saverecord");

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bid_adjustmentrecord");
        parameter.setCustomParam("projectid", project.getPkValue());
        ListView list = open(parameter);
        list.clickHyperLink("billno", list.getRows().get(0).getPkValue());
        assertEquals(null, ((FormView) list.getShownForm()).getModel().getValue("bidpublishdate"));
    }
}
