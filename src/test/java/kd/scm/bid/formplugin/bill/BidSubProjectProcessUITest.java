/*
 * Opens the project process map form for one project and checks the technical and business opening
 * steps. The checks cover which step panels are visible, what status text and icon each step
 * shows, and what happens when a step is clicked before the step it needs is done. setUp stores an
 * org, a role link for the current user and an audited project with separate technical and
 * business openings. The technical opening is planned a day ahead and the business one a day
 * behind. Each test adds bid_bidopen bills in a chosen state before opening the map.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class BidSubProjectProcessUITest {

    private DynamicObject project;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject org = record("bos_org", "id", 100000L, "name", "Head office");
        // The role row is keyed by the current request's user id, parsed as a long; a non-numeric
        // user id would throw NumberFormatException here.
        record("perm_userrole", "user", Long.parseLong(RequestContext.get().getUserId()), "role", "/FFXFSRKI73+");
        Date now = new Date();
        // techopenbidtime is now plus 86400000 ms (one day) and busopenbidtime now minus one day.
        // With bidopentype TECHBUSINESS the tests expect the separate jskb and swkb panels rather
        // than the combined kb and pb ones.
        project = record("bid_project", "name", "Road", "billstatus", "C", "org", org, "createtime", now,
                "modifytime", now, "auditdate", now, "bidopen", true, "bidevaluation", true, "doctype", "MULTI",
                "bidopentype", "TECHBUSINESS", "techopenbidtime", new Date(now.getTime() + 86400000L),
                "busopenbidtime", new Date(now.getTime() - 86400000L));
    }

    private FormView processMap() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_projectprocess");
        parameter.setCustomParam("bidProjectId", project.getPkValue());
        return open(parameter);
    }

    @Test
    void separateOpeningShowsTechnicalAndBusinessStepsApart() {
        Date now = new Date();
        record("bid_bidopen", "bidproject", project, "opentype", "TECHNICAL", "billstatus", "O", "createtime", now,
                "submittime", now, "auditdate", now, "realbidopendate", now);

        // Only a TECHNICAL opening bill exists, in status O with a real opening date, so the
        // technical step is expected as completed (已完成) with the success icon.
        FormView map = processMap();
        assertFalse(map.isVisible("panel4kb"));
        assertFalse(map.isVisible("panel4pb"));
        assertTrue(map.isVisible("panel4jskb"));
        assertTrue(map.isVisible("panel4swpb"));
        assertEquals("已完成", map.<Label>getControl("status4jskb").getText());
        assertEquals("icons/pc/state/success_28_28.png", map.<Image>getControl("image4jskb").getUrl());
        // The business opening was planned for yesterday and has no bill yet.
        assertEquals("未开始", map.<Label>getControl("status4swkb").getText());
        assertEquals("icons/pc/state/delay_notstart.png", map.<Image>getControl("image4swkb").getUrl());
    }

    @Test
    void businessOpeningWaitsForTheTechnicalOpening() {
        Date now = new Date();
        // The technical bill is only in status P while a business bill exists in status A.
        // Clicking the business image must therefore be refused with a message that the technical
        // opening is not finished and the business bid may not be viewed, and the map stays open.
        record("bid_bidopen", "bidproject", project, "opentype", "TECHNICAL", "billstatus", "P", "createtime", now);
        record("bid_bidopen", "bidproject", project, "opentype", "BUSSINESS", "billstatus", "A", "createtime", now);

        FormView map = processMap();
        map.<Image>getControl("image4swkb").click();
        assertEquals("技术标开标尚未完成，不允许查看商务标。", map.getNotifications().get(0));
        assertFalse(map.isClosed());
    }
}
