/*
 * Tests the bid center form "bid_bidcenter" through TestHost. Each test opens it in edit mode on
 * one stored project, passing a step's operation key as the opKeyFromList custom parameter. It
 * then checks which bill or list the center opens, the notifications it raises, and the background
 * and icon images of its panels. setUp empties the store and saves a project with one member row,
 * and each test stores the opening, publish or evaluation records it needs before calling center,
 * because the step is resolved while the form opens.
 */
package kd.scm.bid.formplugin.bill.bidcenter;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidSubCenterEditTest {

    private static final String FORM = "bid_bidcenter";

    /**
     * Rebuilt by every setUp; its primary key serves both as the bill key and as the bidProjectId
     * custom parameter.
     */
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        // The first three tests run with SEPARATEOPEN, where technical and business openings are
        // separate steps; the last test switches the project to UNIONOPEN.
        project = record("bid_project", "name", "P1", "doctype", "MULTI", "bidopentype", "SEPARATEOPEN");
        // The keys in respbusiness are the same keys later looked up in
        // BidSubCenterJsUtil.getAllMetaDataMap, where jskb is checked against key 11 and jspb
        // against key 13.
        row(project, "memberentity", "user", record("bos_user", "id", 1001L), "respbusiness", "11,12,13");
        // The member row is added after record stored the project, so the project is saved again
        // to make the row part of what the center reads.
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    /**
     * Opens a fresh center each call, so a test can open several centers in a row; a null opKey
     * opens the center without preselecting a step.
     */
    private FormView center(String opKey) {
        BillShowParameter parameter = bill(FORM, OperationStatus.EDIT, project.getPkValue());
        parameter.setCustomParam("opKeyFromList", opKey);
        parameter.setCustomParam("bidProjectId", project.getPkValue());
        return open(parameter);
    }

    @Test
    void theTechnicalOpeningStepOpensItsBillAndLightsItsPanel() {
        DynamicObject tech = record("bid_bidopen", "bidproject", project, "opentype", "TECHNICAL", "billstatus", "O");
        FormView center = center("techbidopen");
        // The technical opening at status O is opened read-only, in VIEW status, with the record's
        // key as its pk.
        FormView opened = center.getShownForm();
        assertEquals("bid_bidopen", opened.getFormShowParameter().getFormId());
        assertEquals(tech.getPkValue(), ((BillShowParameter) opened.getFormShowParameter()).getPkId());
        assertEquals(OperationStatus.VIEW, opened.getFormShowParameter().getStatus());
        // Opening the technical step swaps the two opening panels' backgrounds, white for
        // flex_bidopen_js and blue for flex_bidopen_sw, and hides flex_bidopen, the panel the
        // unsplit test checks, together with flex_bidevaluation_sw.
        assertEquals("/icons/pc/other/white_bg.png", ((Container) center.getControl("flex_bidopen_js")).getBackgroundImg());
        assertEquals("/icons/pc/other/blued_bg.png", ((Container) center.getControl("flex_bidopen_sw")).getBackgroundImg());
        assertFalse(center.isVisible("flex_bidopen"));
        assertFalse(center.isVisible("flex_bidevaluation_sw"));
    }

    @Test
    void theBusinessOpeningWaitsForTheTechnicalOne() {
        // With the technical opening only at status B, the business step is refused with the
        // notice that the technical opening is not finished, and no form is shown.
        record("bid_bidopen", "bidproject", project, "opentype", "TECHNICAL", "billstatus", "B");
        record("bid_bidopen", "bidproject", project, "opentype", "BUSSINESS", "billstatus", "A");
        FormView center = center("busibidopen");
        assertEquals("技术标开标尚未完成，不允许查看商务标。", center.getNotifications().get(0));
        assertNull(center.getShownForm());
    }

    @Test
    void aStepWithoutBillsOpensNothingAndItsIconShowsNoData() {
        // No evaluation record exists, so the step raises a notice that this business has not
        // happened yet for the project, and nothing opens.
        FormView center = center("techbidevaluation");
        assertEquals("该立项尚未发生技术标评标业务,不允许查看。", center.getNotifications().get(0));
        assertNull(center.getShownForm());
        // jspb takes the clickdataimage of key 13, while jskb, whose step has no data, keeps the
        // nodataimage of key 11.
        String icon = ((Image) center.getControl("jspb")).getUrl();
        assertEquals(BidSubCenterJsUtil.getAllMetaDataMap().get("13").get("clickdataimage"), icon);
        assertEquals(BidSubCenterJsUtil.getAllMetaDataMap().get("11").get("nodataimage"),
                ((Image) center.getControl("jskb")).getUrl());
    }

    @Test
    void aStepClickedOnTheCenterOpensItsBillOnce() {
        DynamicObject tech = record("bid_bidopen", "bidproject", project, "opentype", "TECHNICAL", "billstatus", "O");
        // Nothing is opened at load here, so the single shown form must come from the
        // invokeOperation call on the center itself.
        FormView center = center(null);
        center.invokeOperation("techbidopen");
        assertEquals(1, center.getShownForms().size());
        assertEquals(tech.getPkValue(), ((BillShowParameter) center.getShownForm().getFormShowParameter()).getPkId());
    }

    @Test
    void anUnsplitStepOpensItsBillOrItsListOrTellsThereIsNone() {
        // Switching to a joint opening and keeping only key 11 for the member; the save is needed
        // because each center call reads the stored project.
        project.set("bidopentype", "UNIONOPEN");
        project.getDynamicObjectCollection("memberentity").get(0).set("respbusiness", "11");
        SaveServiceHelper.save(new DynamicObject[]{project});
        DynamicObject publish = record("bid_bidpublish", "bidproject", project, "billstatus", "C");
        // This opening has no opentype, unlike the split tests, and the two evaluations differ
        // only in status, A and C.
        record("bid_bidopen", "bidproject", project, "billstatus", "O");
        record("bid_bidevaluation", "bidproject", project, "billstatus", "A");
        record("bid_bidevaluation", "bidproject", project, "billstatus", "C");
        FormView center = center("bidpublish");
        assertEquals(publish.getPkValue(), ((BillShowParameter) center.getShownForm().getFormShowParameter()).getPkId());
        // The opening step shows a form whose entity is bid_opening, and its flex_bidopen panel
        // gets the white background.
        assertEquals("bid_bidopen", center("bidopen").getShownForm().getEntityId());
        assertEquals("/icons/pc/other/white_bg.png", ((Container) center("bidopen").getControl("flex_bidopen")).getBackgroundImg());
        // biddecision has no records at all, so it gets the generic notice that the business has
        // not happened yet.
        assertEquals("该立项尚未发生此业务，不允许查看。", center("biddecision").getNotifications().get(0));
        center = center("bidevaluation");
        // The evaluation step is refused because the user is not the project's evaluation lead;
        // storing the perm_userrole record for user 1001 lifts this, and the step then opens a
        // list holding both evaluations, so 2 rows.
        assertEquals("当前用户不是本立项的评标负责人，不允许查看评标。", center.getNotifications().get(0));
        assertNull(center.getShownForm());
        record("perm_userrole", "user", 1001L, "role", "/FFXFSRKI73+");
        assertEquals(2, center("bidevaluation").<ListView>getShownForm().getRows().size());
    }
}
