/*
 * Covers two behaviours of the evaluation bill's generated report: removing the report file from
 * the attachment panel, and opening the report in the editor. setUp stores a project, an opened
 * bid with one section and a report template. It then stores an evaluation whose three report
 * fields describe one generated document.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidEvaluationDocAttachmentListenerTest {

    private DynamicObject template;
    private DynamicObject evaluation;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject project = record("bid_project", "billno", "ZB001", "doctype", "MULTI");
        DynamicObject bidOpen = record("bid_bidopen", "billno", "KB001", "billstatus", "O", "bidproject", project, "evaluatedmethod", "2");
        row(bidOpen, "bidsection", "sectionname", "S1");
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        template = record("bid_bidevalrpttmpl", "name", "Report");
        // bidevalrptfileid, bidevalrptfdocurls and bidevalrptfdocnames are the fields the removal
        // test expects to be cleared.
        evaluation = record("bid_bidevaluation", "billno", "PB001", "billstatus", "A", "bidproject", project, "bidopenid", bidOpen.getPkValue(),
                "evaltype", "MULTI", "techweight", new BigDecimal("0.5"), "commweight", new BigDecimal("0.5"), "bidevalrpttmpl", template,
                "bidevalrptfileid", "F1", "bidevalrptfdocurls", "/weboffice_1.docx", "bidevalrptfdocnames", "report.docx");
    }

    private FormView openEvaluation() {
        return open(bill("bid_bidevaluation", OperationStatus.EDIT, evaluation.getPkValue()));
    }

    @Test
    void removingTheGeneratedReportClearsTheReportFields() {
        FormView view = openEvaluation();
        // The removed entry uses the same url and name that the evaluation's report fields hold.
        Map<String, Object> file = new HashMap<>();
        file.put("url", "/weboffice_1.docx");
        file.put("name", "report.docx");
        AttachmentPanel panel = view.getControl("attachmentpanel");
        panel.remove(file);
        // The fields are checked in the store, so the removal must also have saved the bill.
        DynamicObject stored = stored("bid_bidevaluation", evaluation.getPkValue());
        assertNull(stored.get("bidevalrptfileid"));
        assertNull(stored.get("bidevalrptfdocurls"));
        assertNull(stored.get("bidevalrptfdocnames"));
    }

    @Test
    void theReportOpensInTheEditorOnceItsTemplateHasAFile() {
        FormView view = openEvaluation();
        view.clickToolbarItem("editdoc");
        // The template has no attachment yet, so editdoc only notifies.
        assertEquals("该模板还未生成配置文件,请先配置模板。", view.getNotifications().get(0));
        // An attachment whose FInterID is the template pk as a string counts as the template's
        // file. The next click must then produce a download URL for the bid_bidevaluation_doc
        // form.
        record("bos_attachment", "FInterID", template.getPkValue().toString());
        view.clickToolbarItem("editdoc");
        assertTrue(view.getDownloads().get(0).contains("formId=bid_bidevaluation_doc"));
    }
}
