/*
 * Tests the business-talk file repair form. Auditing it rewrites the attachment fields on a stored
 * business-talk bill, reading them from the source chosen in filesource. setUp saves a talk whose
 * only section has one supplier row for Acme, then opens a new repair bill and selects that talk.
 * Attachments come either from bid_bustalk_file records or from a bid opening's supplier row.
 * names reads the saved talk's first supplier row, so the assertions see what audit stored rather
 * than the form's model.
 */
package kd.scm.bid.formplugin.repair;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidBusTalkFileRepairTest {

    /**
     * One form id is used both to open the repair bill and to look it up in the store.
     */
    private static final String FORM = "bid_bustalkfilerepair";

    private DynamicObject supplier;
    private DynamicObject project;
    private DynamicObject busTalk;
    private FormView form;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        supplier = record("bd_supplier", "name", "Acme");
        project = record("bid_project", "name", "Bridge");
        busTalk = record("bid_bustalk", "bidproject", project);
        row(row(busTalk, "bidsection", "sectionname", "A"), "supplierentry", "supplier", supplier);
        SaveServiceHelper.save(new DynamicObject[]{busTalk});
        form = open(bill(FORM, OperationStatus.ADDNEW, null));
        // Every test starts with this talk selected; the third test then clears it.
        form.getModel().setValue("bustalk", busTalk.getPkValue());
    }

    @Test
    void auditFillsTheTalkFromItsOwnFileRecords() {
        DynamicObject entry = busTalk.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
        // The file record points at the supplier row through sectionid, which holds the supplier
        // entry's own pk, not the section's. The techFile type is what routes it to the technical
        // field.
        DynamicObject techFile = record("bid_bustalk_file", "type", "techFile", "sectionid", entry.getPkValue(), "supplierid", supplier.getPkValue());
        // The attachment is tied to the file record by formid and by the record's pk written as a
        // string.
        record("bos_attachment", "formid", "bid_bustalk_file", "pkid", String.valueOf(techFile.getPkValue()),
                "panel", "attachmentpanelap", "name", "talk.pdf");

        form.getModel().setValue("filesource", "bidbustalk");
        form.invokeOperation("audit");

        // The techFile record fills technology_new, and business_new stays empty.
        assertEquals("[talk.pdf]", names("technology_new").toString());
        assertEquals("[]", names("business_new").toString());
        // bizstatus is read from the stored repair bill, which shows that audit saved it.
        assertEquals("success", stored(FORM, form.getModel().getDataEntity().getPkValue()).getString("bizstatus"));
    }

    @Test
    void auditCopiesTheBidOpeningFilesOfTheSameSectionAndSupplier() {
        DynamicObject bidOpen = record("bid_bidopen", "bidproject", project);
        DynamicObject entry = row(row(bidOpen, "bidsection", "sectionname", "A"), "supplierentry", "supplier", supplier);
        row(entry, "supplier_otherattach", "fbasedataid", record("bd_attachment", "name", "licence.pdf"));
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        // A second supplier, Late, is added to the talk but has no row in the bid opening. Only
        // row 0 (Acme) is checked afterwards.
        row(busTalk.getDynamicObjectCollection("bidsection").get(0), "supplierentry", "supplier", record("bd_supplier", "name", "Late"));
        SaveServiceHelper.save(new DynamicObject[]{busTalk});

        form.getModel().setValue("filesource", "bidopen");
        form.getModel().setValue("bidopen", bidOpen.getPkValue());
        form.invokeOperation("audit");

        // The opening's supplier_otherattach files land in the talk's otherfile_new for the
        // supplier row with the same section name and supplier.
        assertEquals("[licence.pdf]", names("otherfile_new").toString());
    }

    @Test
    void changingTheTalkClearsTheSourcesAndPickersNeedIt() {
        form.getModel().setValue("bidopen", record("bid_bidopen", "bidproject", project).getPkValue());
        // Clearing the talk also clears the bid opening selected just before.
        form.getModel().setValue("bustalk", null);
        assertNull(form.getModel().getValue("bidopen"));
        // Without a talk, the clarification picker does not open and a notification is raised
        // instead.
        assertNull(form.openF7("questionclarify"));
        assertEquals("请先选择商务谈判。", form.getNotifications().get(0));
    }

    /**
     * Reads from the store rather than the form, and only supplier row 0 of section 0.
     */
    private List<String> names(String field) {
        DynamicObject entry = stored("bid_bustalk", busTalk.getPkValue()).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        return entry.getDynamicObjectCollection(field).stream().map(r -> r.getString("fbasedataid.name")).collect(Collectors.toList());
    }
}
