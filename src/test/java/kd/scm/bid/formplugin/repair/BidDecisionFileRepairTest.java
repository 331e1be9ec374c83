/*
 * Tests the decision file repair form. Auditing it copies attachments from a chosen source onto
 * the supplier rows of a stored decision. setUp saves a decision with section A holding two
 * suppliers, each with one technical file: old.pdf for Acme and kept.pdf for Other. It then opens
 * a new repair bill set to that decision. Sources are a bid opening, a question clarification or a
 * business talk, chosen through filesource and a matching picker. files returns the attachment
 * objects in one stored supplier row's field.
 */
package kd.scm.bid.formplugin.repair;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidDecisionFileRepairTest {

    /**
     * One form id is used both to open the repair bill and to look it up in the store.
     */
    private static final String FORM = "bid_decisionfilerepair";

    private DynamicObject supplier;
    private DynamicObject project;
    private DynamicObject decision;
    private FormView form;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        supplier = record("bd_supplier", "name", "Acme");
        DynamicObject other = record("bd_supplier", "name", "Other");
        project = record("bid_project", "name", "Bridge");
        decision = record("bid_decision", "bidproject", project);
        DynamicObject section = row(decision, "bidsection", "sectionname", "A");
        // old.pdf is the file expected to be overwritten for Acme.
        row(row(section, "supplierentry", "supplier", supplier), "techfile_new", "fbasedataid", record("bd_attachment", "name", "old.pdf"));
        // kept.pdf on the other supplier is checked after each audit to show that only the
        // matching supplier row changes.
        row(row(section, "supplierentry", "supplier", other), "techfile_new", "fbasedataid", record("bd_attachment", "name", "kept.pdf"));
        save(decision);
        form = open(bill(FORM, OperationStatus.ADDNEW, null));
        form.getModel().setValue("decision", decision.getPkValue());
    }

    @Test
    void auditCopiesTheBidOpeningFilesOntoTheDecision() {
        // The url is set so the test can check that the copy keeps it.
        DynamicObject tech = record("bd_attachment", "name", "tech.pdf", "url", "/files/tech.pdf");
        DynamicObject bidOpen = record("bid_bidopen", "bidproject", project);
        DynamicObject entry = row(row(bidOpen, "bidsection", "sectionname", "A"), "supplierentry", "supplier", supplier);
        row(entry, "supplier_techattach", "fbasedataid", tech);
        // The opening's supplier_comattach is expected to land in the decision's commfile_new.
        row(entry, "supplier_comattach", "fbasedataid", record("bd_attachment", "name", "comm.pdf"));
        save(bidOpen);

        form.getModel().setValue("filesource", "bidopen");
        form.getModel().setValue("bidopen", bidOpen.getPkValue());
        form.invokeOperation("audit");

        // The copied technical file replaces old.pdf in Acme's row.
        DynamicObject copy = files(0, "techfile_new").get(0);
        assertEquals("tech.pdf", copy.getString("name"));
        assertEquals("/files/tech.pdf", copy.getString("url"));
        // The copy has its own primary key, so it is a new attachment record rather than a shared
        // reference to the original.
        assertNotEquals(tech.getPkValue(), copy.getPkValue());
        assertEquals("comm.pdf", files(0, "commfile_new").get(0).getString("name"));
        assertEquals("kept.pdf", files(1, "techfile_new").get(0).getString("name"));
        DynamicObject repair = stored(FORM, form.getModel().getDataEntity().getPkValue());
        assertEquals("success", repair.getString("bizstatus"));
        // After a successful audit the stored repair bill has billstatus "C".
        assertEquals("C", repair.getString("billstatus"));
    }

    @Test
    void clarificationFilesGoToTheClarifyingSupplierOnly() {
        // clarifysupplier holds the supplier pk and a name joined by "&&". This is what limits the
        // files to Acme's row.
        DynamicObject clarify = record("bid_questionclarify", "bidproject", project, "clarifysupplier", supplier.getPkValue() + "&&Acme");
        row(clarify, "bidsection", "sectionname", "A");
        save(clarify);
        // The attachment belongs to the clarification's techattachment panel, so only the
        // technical field is filled.
        record("bos_attachment", "formid", "bid_questionclarify", "pkid", String.valueOf(clarify.getPkValue()),
                "panel", "techattachment", "name", "answer.pdf");

        form.getModel().setValue("filesource", "bidquestionclarify");
        form.getModel().setValue("questionclarify", clarify.getPkValue());
        form.invokeOperation("audit");

        assertEquals("answer.pdf", files(0, "techfile_new").get(0).getString("name"));
        assertEquals("kept.pdf", files(1, "techfile_new").get(0).getString("name"));
        // Nothing arrives in Acme's commercial field, because the clarification has no commercial
        // attachment.
        assertEquals(0, files(0, "commfile_new").size());
    }

    @Test
    void auditWithoutTheChosenSourceIsRefused() {
        // The source is set to a business talk, but no talk is picked.
        form.getModel().setValue("filesource", "bustalk");
        form.invokeOperation("audit");

        assertEquals("请先选择商务谈判。", form.getNotifications().get(0));
        // The refused audit saves no repair bill and leaves the decision's old.pdf in place.
        assertNull(stored(FORM, form.getModel().getDataEntity().getPkValue()));
        assertEquals("old.pdf", files(0, "techfile_new").get(0).getString("name"));
    }

    @Test
    void sourcePickersNeedADecisionAndOfferItsProjectOnly() {
        DynamicObject mine = record("bid_bidopen", "bidproject", project);
        // An opening under a different project, which the picker must leave out.
        record("bid_bidopen", "bidproject", record("bid_project", "name", "Road"));
        ListView picker = form.openF7("bidopen");
        assertEquals(1, picker.getRows().size());
        assertEquals(mine.getPkValue(), picker.getRows().get(0).getPkValue());

        // With the decision cleared, the other source pickers refuse to open.
        form.getModel().setValue("decision", null);
        assertNull(form.openF7("bustalk"));
        assertEquals("请先选择定标", form.getNotifications().get(0));
    }

    /**
     * Reads from the store, using section 0 and the given supplier row.
     */
    private List<DynamicObject> files(int supplierRow, String field) {
        DynamicObject entry = stored("bid_decision", decision.getPkValue()).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(supplierRow);
        return entry.getDynamicObjectCollection(field).stream().map(r -> r.getDynamicObject("fbasedataid")).collect(Collectors.toList());
    }

    private static void save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
