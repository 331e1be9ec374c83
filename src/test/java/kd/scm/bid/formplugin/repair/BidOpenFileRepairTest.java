/*
 * Tests the bid-opening file repair form. Auditing it rewrites one bidder's attachment fields on a
 * stored bid opening from that bidder's online bid and its detail records. setUp saves an opening
 * with Acme's row holding stale.pdf and Other's row holding other.pdf. It then opens a repair bill
 * pointing at the project, the opening and Acme's online bid. The tests cover a good audit, an
 * audit refused because the online bid has no detail, and a refused unaudit.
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

class BidOpenFileRepairTest {

    /**
     * One form id is used both to open the repair bill and to look it up in the store.
     */
    private static final String FORM = "bid_bidopenfilerepair";

    private DynamicObject onlineBid;
    private DynamicObject bidOpen;
    private FormView form;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject supplier = record("bd_supplier", "name", "Acme");
        DynamicObject project = record("bid_project", "name", "Bridge");
        // The online bid names the supplier, which picks the opening row that gets rewritten.
        onlineBid = record("ten_online_bid", "bidproject", project, "supplier", supplier);
        bidOpen = record("bid_bidopen", "bidproject", project);
        DynamicObject section = row(bidOpen, "bidsection", "sectionname", "A");
        // stale.pdf shows whether Acme's commercial field is cleared or kept.
        row(row(section, "supplierentry", "supplier", supplier), "supplier_comattach", "fbasedataid", record("bd_attachment", "name", "stale.pdf"));
        // Other's other.pdf must survive every audit because Other has no online bid.
        row(row(section, "supplierentry", "supplier", record("bd_supplier", "name", "Other")),
                "supplier_comattach", "fbasedataid", record("bd_attachment", "name", "other.pdf"));
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        form = open(bill(FORM, OperationStatus.ADDNEW, null));
        form.getModel().setValue("bidproject", project.getPkValue());
        form.getModel().setValue("bidopen", bidOpen.getPkValue());
        form.getModel().setValue("onlinebid", onlineBid.getPkValue());
    }

    @Test
    void auditRewritesTheBiddersFilesFromItsOnlineBid() {
        // The detail is linked to the online bid by its pk and to the opening's section by its
        // name.
        DynamicObject detail = record("ten_online_bid_detail", "onlinebidid", onlineBid.getPkValue(), "sectionname", "A");
        // The online bid's inviteattachment panel feeds supplier_tenattach, and the detail's
        // techattachment panel feeds supplier_techattach.
        attach("ten_online_bid", onlineBid, "inviteattachment", "tender.pdf");
        attach("ten_online_bid_detail", detail, "techattachment", "tech.pdf");

        form.invokeOperation("audit");

        assertEquals("[tender.pdf]", names(0, "supplier_tenattach").toString());
        assertEquals("[tech.pdf]", names(0, "supplier_techattach").toString());
        // The commercial field is emptied, not left stale, because the source has no commercial
        // attachment.
        assertEquals("[]", names(0, "supplier_comattach").toString());
        assertEquals("[other.pdf]", names(1, "supplier_comattach").toString());
        assertEquals("success", stored(FORM, form.getModel().getDataEntity().getPkValue()).getString("bizstatus"));
    }

    @Test
    void anOnlineBidWithoutDetailsStopsTheAudit() {
        // No detail record exists in this test.
        form.invokeOperation("audit");

        assertEquals("未找到在线投标详情数据，数据异常。", form.getNotifications().get(0));
        // The refused audit stores no repair bill and leaves stale.pdf in place.
        assertNull(stored(FORM, form.getModel().getDataEntity().getPkValue()));
        assertEquals("[stale.pdf]", names(0, "supplier_comattach").toString());
    }

    @Test
    void aRepairIsNeverUnaudited() {
        // A detail is added so the audit succeeds before the unaudit is tried.
        record("ten_online_bid_detail", "onlinebidid", onlineBid.getPkValue(), "sectionname", "A");
        form.invokeOperation("audit");
        form.invokeOperation("unaudit");

        assertEquals("修复数据不支持反审核。", form.getNotifications().get(0));
        // The stored repair bill stays at billstatus "C" after the refused unaudit.
        assertEquals("C", stored(FORM, form.getModel().getDataEntity().getPkValue()).getString("billstatus"));
    }

    private static void attach(String formId, DynamicObject bill, String panel, String name) {
        // Ties an attachment to a bill by form id, the bill's pk as a string, and panel.
        record("bos_attachment", "formid", formId, "pkid", String.valueOf(bill.getPkValue()), "panel", panel, "name", name);
    }

    /**
     * Reads from the store, using section 0 and the given supplier row.
     */
    private List<String> names(int supplierRow, String field) {
        DynamicObject entry = stored("bid_bidopen", bidOpen.getPkValue()).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(supplierRow);
        return entry.getDynamicObjectCollection(field).stream().map(r -> r.getString("fbasedataid.name")).collect(Collectors.toList());
    }
}
