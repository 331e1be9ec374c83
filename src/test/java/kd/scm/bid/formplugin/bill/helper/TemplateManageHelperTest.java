/*
 * Checks two parts of TemplateManageHelper. Building an announcement's preview parameters raises
 * its stored read count and passes the count, the purchase type's name and the content as custom
 * params to a preview form shown in a new window. getProjectEntryValue reads one entry field from
 * the project's sections that carry the given name.
 */
package kd.scm.bid.formplugin.bill.helper;

import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.scm.bid.formplugin.TestHost;

class TemplateManageHelperTest {

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
    }

    @Test
    void previewingAnAnnouncementCountsTheReadAndOpensItsPreview() {
        DynamicObject project = record("bid_project", "name", "Road", "purtype", record("bid_purtype", "name", "Works"));
        DynamicObject anno = record("bid_announcement", "annotitle", "Tender notice", "annotype", "bidproject",
                "content", "<p>Body</p>", "bidproject", project, "readtimes", 2);

        // The stored readtimes goes from 2 to 3, and the custom param carries the same 3.
        FormShowParameter preview = new TemplateManageHelper().getAnnoShowParameter("bid", "招标公告详情", (Long) anno.getPkValue());
        assertEquals(3, stored("bid_announcement", anno.getPkValue()).getInt("readtimes"));
        assertEquals("bid_project_anno_preview", preview.getFormId());
        assertEquals(3, (int) preview.getCustomParam("readtimes"));
        assertEquals("Works", preview.getCustomParam("purtype"));
        assertEquals("<p>Body</p>", preview.getCustomParam("info"));
        assertEquals(ShowType.NewWindow, preview.getOpenStyle().getShowType());
    }

    @Test
    void aMultiSectionProjectListsEachMatchingSectionOnce() {
        DynamicObject project = record("bid_project", "name", "Road", "enablemultisection", true);
        row(row(project, "bidsection", "sectionname", "A"), "projectentry", "purentrycontent", "Asphalt");
        row(row(project, "bidsection", "sectionname", "B"), "projectentry", "purentrycontent", "Paint");
        // A second section is also named A, so matching by name must gather entries from both.
        row(row(project, "bidsection", "sectionname", "A"), "projectentry", "purentrycontent", "Kerbs");
        // With multiple sections, the entries of both A sections come out prefixed with A: and
        // joined by a newline, and B's Paint is left out.
        assertEquals("A:Asphalt\nA:Kerbs", TemplateManageHelper.getProjectEntryValue(project, null, "purentrycontent", "A"));

        project.set("enablemultisection", false);
        // With multiple sections off, only Asphalt comes back, with no prefix and without Kerbs.
        assertEquals("Asphalt", TemplateManageHelper.getProjectEntryValue(project, null, "purentrycontent", "A"));
    }
}
