/*
 * Checks the bill edit base through the decision bill. It covers adding suppliers from a list,
 * keeping the detail entries in step with the supplier entry, re-sorting after a price change, and
 * the won-bids link. setUp stores three suppliers and a project with one section and one material
 * line. It also stores a decision in status D whose single section holds Alpha with a statistic of
 * two wins. supbackdetail and supfinaldetail follow the supplier rows, so adding or deleting a
 * supplier changes them too.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

/** The bill edit base, as the decision bill runs it. */
class BidBillEditTest {

    private static final String FORM = "bid_decision";

    private DynamicObject alpha;
    private DynamicObject beta;
    private DynamicObject decision;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        alpha = record("bd_supplier", "name", "Alpha", "status", "C", "enable", true);
        beta = record("bd_supplier", "name", "Beta", "status", "C", "enable", true);
        record("bd_supplier", "name", "Draft", "status", "A", "enable", true);
        DynamicObject project = record("bid_project", "billno", "ZB001", "bidtype", "0");
        DynamicObject projectSection = row(project, "bidsection", "sectionname", "S1");
        row(projectSection, "projectentry", "purentrycontent", "Cable", "qty", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[]{project});
        decision = record(FORM, "billstatus", "D", "bidproject", project, "org", record("bos_org", "name", "Org"),
                "evaluatedecideway", record("bid_decideway", "id", 500440734785081344L));
        DynamicObject section = row(decision, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", alpha,
                "supplierstatistic", record("bid_supplierstatistic", "supplier", alpha, "wonqty", 2));
        SaveServiceHelper.save(new DynamicObject[]{decision});
    }

    /**
     * Reads supplier names off a detail entry; field is that entry's supplier reference, whose
     * name is read through the ".name" path.
     */
    private List<String> detailSuppliers(FormView form, String entry, String field) {
        return form.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field + ".name"))
                .collect(Collectors.toList());
    }

    @Test
    void suppliersPickedFromTheListAreAddedWithTheirDetailRows() {
        FormView form = open(bill(FORM, OperationStatus.EDIT, decision.getPkValue()));
        form.invokeOperation("newsupplierentry");
        ListView suppliers = form.getShownForm();
        assertEquals("bd_supplier", suppliers.getBillFormId());
        // Three suppliers exist but one row is offered: the supplier already on the bill and the
        // one in status A are left out, which leaves Beta.
        assertEquals(1, suppliers.getRows().size());
        suppliers.pick(beta.getPkValue());

        assertEquals(2, form.getModel().getEntryRowCount("supplierentry"));
        DynamicObject added = form.getModel().getEntryRowEntity("supplierentry", 1);
        assertEquals("Beta", added.getString("supplier.name"));
        // The added row is flagged isnew, and its comment detail column gets a fixed caption.
        assertTrue(added.getBoolean("isnew"));
        assertEquals("编辑", added.getString("commentdetail"));
        assertTrue(detailSuppliers(form, "supbackdetail", "pursupplier").contains("Beta"));
        assertTrue(detailSuppliers(form, "supfinaldetail", "lpursupplier").contains("Beta"));

        EntryGrid grid = form.getControl("supplierentry");
        grid.selectRows(0, true);
        // Setting Alpha's final price to 900 re-sorts the rows so that Beta moves to row 0, and
        // its isnew flag moves with it rather than staying with the row index.
        form.getModel().setValue("finalprice", new BigDecimal("900"), 0);
        DynamicObject reranked = form.getModel().getEntryRowEntity("supplierentry", 0);
        assertEquals("Beta", reranked.getString("supplier.name"));
        assertTrue(reranked.getBoolean("isnew"));
    }

    @Test
    void deletingASupplierRowRemovesItsDetailRows() {
        FormView form = open(bill(FORM, OperationStatus.EDIT, decision.getPkValue()));
        // The opened bill already holds one back detail row for Alpha, so the zero counts below
        // come from the delete.
        assertEquals(1, form.getModel().getEntryRowCount("supbackdetail"));
        form.deleteEntryRows("supplierentry", 0);
        assertEquals(0, form.getModel().getEntryRowCount("supplierentry"));
        assertEquals(0, form.getModel().getEntryRowCount("supbackdetail"));
        assertEquals(0, form.getModel().getEntryRowCount("supfinaldetail"));
    }

    @Test
    void wonBidsLinkNeedsThePermissionThenOpensTheSuppliersWinningList() {
        FormView form = open(bill(FORM, OperationStatus.EDIT, decision.getPkValue()));
        SubEntryGrid suppliers = form.getControl("supplierentry");
        suppliers.selectRows(0, true);
        form.getModel().setValue("finalprice", new BigDecimal("900"), 0);
        // Without the permission the click opens nothing and only posts a notification.
        suppliers.clickHyperLink(0, "wonqty");
        assertNull(form.getShownForm());
        assertEquals("无查看中标详情权限。", form.getNotifications().get(0));

        // The permission is granted for the current organization on this form, after which the
        // same click opens the decision-winning list.
        grant("QXX1100", RequestContext.get().getOrgId(), FORM);
        suppliers.clickHyperLink(0, "wonqty");
        ListView won = form.getShownForm();
        assertEquals("bid_decisionwinning", won.getBillFormId());
        // The list receives the clicked supplier's id as supperid; both sides are compared through
        // toString.
        assertEquals(alpha.getPkValue().toString(), won.getFormShowParameter().getCustomParam("supperid").toString());
    }
}
