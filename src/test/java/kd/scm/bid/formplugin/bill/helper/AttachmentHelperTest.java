/*
 * Checks that AttachmentHelper stores files from an upload event on a bill's attachment panel and
 * lists them back by entity, pk and panel key. The same call with its last argument true removes
 * the files named in the event. Each file map carries uid, name and a url built from the name, and
 * names joins the listed names into a bracketed string.
 */
package kd.scm.bid.formplugin.bill.helper;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class AttachmentHelperTest {

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
    }

    private static Map<String, Object> file(String uid, String name) {
        Map<String, Object> file = new HashMap<>();
        file.put("uid", uid);
        file.put("name", name);
        file.put("url", "/files/" + name);
        return file;
    }

    @Test
    void uploadedFilesAreListedByNameAndUrlAndARemovedOneGoes() {
        DynamicObject notice = record("bid_announcement", "annotitle", "Notice");
        FormView form = open(bill("bid_announcement", OperationStatus.EDIT, notice.getPkValue()));
        // The panel is built here with the key attachmentpanel, the key that uploads are stored
        // under and listings are read by.
        AttachmentPanel panel = new AttachmentPanel();
        panel.setKey("attachmentpanel");
        // Before any upload, the listing for this bill is null rather than an empty list.
        assertNull(AttachmentHelper.listAttach("bid_announcement", notice.getPkValue(), "attachmentpanel"));

        AttachmentHelper.updateAttachment(form, form.getModel(),
                new UploadEvent(panel, new Object[]{file("u1", "a.pdf"), file("u2", "b.pdf")}), false);
        assertEquals("[a.pdf, b.pdf]", names(notice));
        // The url stored for a.pdf is the one the file map built from its name.
        assertEquals("/files/a.pdf", AttachmentHelper.listAttach("bid_announcement", notice.getPkValue(), "attachmentpanel").get(0).get("url"));

        // An event carrying only u1, passed with true, removes a.pdf and leaves b.pdf.
        AttachmentHelper.updateAttachment(form, form.getModel(), new UploadEvent(panel, new Object[]{file("u1", "a.pdf")}), true);
        assertEquals("[b.pdf]", names(notice));
    }

    private static String names(DynamicObject notice) {
        StringBuilder names = new StringBuilder();
        for (Map<String, Object> attach : AttachmentHelper.listAttach("bid_announcement", notice.getPkValue(), "attachmentpanel")) {
            // A separator goes before every name except the first, giving forms such as [a.pdf,
            // b.pdf].
            names.append(names.length() == 0 ? "" : ", ").append(attach.get("name"));
        }
        return "[" + names + "]";
    }
}
