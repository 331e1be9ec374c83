/*
 * Exercises the supplier-elimination bill, opened as a new bill from a stored bid-opening bill.
 * setUp stores a union-open project and four suppliers. Its opening has section S1 with alpha and
 * beta tendering plus late not tendering, and section S2 with only gamma. openNew() passes the
 * opening, project, online-evaluation flag and status as custom params. Each test acts as a user
 * would: focus a section row, run an add operation, pick in the list or form it shows, then save.
 * The checks cover the copied sections, the offered candidates, refusing to eliminate a whole
 * section, toolbar and column states, the quote drill-down and picking by dark name.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidSupplierInvalEditTest {

    private static final String FORM = "bid_supplierinvalid";

    private DynamicObject project;
    private DynamicObject bidOpen;
    private DynamicObject alpha;
    private DynamicObject beta;
    private DynamicObject gamma;
    private DynamicObject late;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        project = record("bid_project", "name", "Roads", "doctype", "MULTI", "bidopentype", "UNIONOPEN");
        alpha = record("bd_supplier", "name", "Alpha");
        beta = record("bd_supplier", "name", "Beta");
        gamma = record("bd_supplier", "name", "Gamma");
        late = record("bd_supplier", "name", "Late");
        DynamicObject org = record("bos_org", "name", "Buyer");
        // The opening is MULTI and not dark; the third test switches opentype to TECHNICAL and the
        // last adds a dark-bid record, each before opening a new bill.
        bidOpen = record("bid_bidopen", "bidproject", project, "billstatus", "O", "opentype", "MULTI", "org", org,
                "isdark", false);
        DynamicObject s1 = row(bidOpen, "bidsection", "sectionname", "S1");
        tendered(s1, alpha, "0.13");
        tendered(s1, beta, "0.09");
        // late belongs to S1 but did not tender; the first test expects only alpha and beta to be
        // offered for S1, so untendered suppliers are left out.
        row(s1, "supplierentry", "supplier", late, "supplier_istender", false, "supplier_isinvalid", false);
        DynamicObject s2 = row(bidOpen, "bidsection", "sectionname", "S2");
        tendered(s2, gamma, "0.06");
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }

    /**
     * Every tendering supplier gets price 1000 and a fractional tax rate, which is expected back
     * multiplied by 100 once picked (0.13 becomes 13).
     */
    private void tendered(DynamicObject section, DynamicObject supplier, String taxRate) {
        row(section, "supplierentry", "supplier", supplier, "supplier_istender", true, "supplier_isinvalid", false,
                "supplier_taxrate", new BigDecimal(taxRate), "supplier_tenderprice", new BigDecimal("1000"));
    }

    private FormView openNew() {
        // billstatus "O" is passed as a custom param; the third test passes "XX" instead to reach
        // the state where nothing can be saved or added.
        BillShowParameter parameter = bill(FORM, OperationStatus.ADDNEW, null);
        parameter.setCustomParam("bidopenid", bidOpen.getPkValue());
        parameter.setCustomParam("bidproject", project.getPkValue());
        parameter.setCustomParam("isonlineeval", true);
        parameter.setCustomParam("billstatus", "O");
        return open(parameter);
    }

    /** The user focuses a section, runs "add supplier" and picks these suppliers in the list shown. */
    private ListView addSuppliers(FormView form, int section, Object... picked) {
        // The sectionname cell clicked on row `section` selects the section that the add operation
        // fills.
        form.<EntryGrid>getControl("bidsection").clickCell(section, "sectionname");
        form.invokeOperation("addsupplier");
        ListView picker = form.getShownForm();
        // With nothing picked, the list is returned still open so the caller can read the rows it
        // offers; otherwise the pick is sent back to the bill and the list closed.
        if (picked.length > 0) {
            picker.select(picked);
            picker.returnDataToParent(picker.getSelectedRows());
            picker.close();
        }
        return picker;
    }

    /**
     * The ids come in supplierentry row order, so comparing two such lists checks order as well as
     * membership.
     */
    private static List<Object> supplierIds(DynamicObject section) {
        return section.getDynamicObjectCollection("supplierentry").stream()
                .map(r -> r.getDynamicObject("supplier").getPkValue()).collect(Collectors.toList());
    }

    @Test
    void eliminatedSuppliersArePickedFromTheTenderedOnesOfTheSectionAndSaved() {
        FormView form = openNew();
        DynamicObject bill = form.getModel().getDataEntity(true);
        DynamicObjectCollection sections = bill.getDynamicObjectCollection("bidsection");
        // Both opening sections are copied into the new bill in their order, the project is set
        // from the custom param and billno is already filled.
        assertEquals(2, sections.size());
        assertEquals("S1", sections.get(0).getString("sectionname"));
        assertEquals(project.getPkValue(), bill.getDynamicObject("bidproject").getPkValue());
        assertFalse(bill.getString("billno").isEmpty());

        ListView picker = addSuppliers(form, 0);
        List<Object> offered = picker.getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
        // Only alpha and beta are offered for S1, because gamma belongs to S2 and late did not
        // tender.
        assertEquals(2, offered.size());
        assertTrue(offered.contains(alpha.getPkValue()) && offered.contains(beta.getPkValue()));
        picker.select(alpha.getPkValue());
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();

        // The picked supplier becomes the first supplierentry row of S1, flagged invalid and
        // carrying its tender rate scaled to 13.
        DynamicObject eliminated = sections.get(0).getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(alpha.getPkValue(), eliminated.getDynamicObject("supplier").getPkValue());
        assertTrue(eliminated.getBoolean("supplier_isinvalid"));
        assertEquals(0, new BigDecimal("13").compareTo(eliminated.getBigDecimal("supplier_taxrate")));

        // Once alpha is in the bill it is no longer offered, leaving beta as the only candidate.
        List<Object> offeredAgain = addSuppliers(form, 0).getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
        assertEquals(1, offeredAgain.size());
        assertEquals(beta.getPkValue(), offeredAgain.get(0));

        // After save the stored bill has billstatus "A" and the same S1 supplier order as the
        // form.
        form.invokeOperation("save");
        DynamicObject saved = stored(FORM, bill.getPkValue());
        assertEquals("A", saved.getString("billstatus"));
        assertEquals(supplierIds(sections.get(0)), supplierIds(saved.getDynamicObjectCollection("bidsection").get(0)));
    }

    @Test
    void aSaveThatWouldEliminateEverySupplierOfASectionIsRefused() {
        FormView form = openNew();
        // Gamma is S2's only tenderer, so eliminating it would empty the section. The save is
        // refused with a message prefixed by the section name, and nothing is stored under the
        // bill's key.
        addSuppliers(form, 1, gamma.getPkValue());
        form.invokeOperation("save");
        assertTrue(form.getNotifications().contains("S2: 不允许淘汰全部供应商。"));
        assertNull(stored(FORM, form.getModel().getDataEntity(true).getPkValue()));
    }

    @Test
    void fromAVoidedOpeningNothingCanBeSavedOrAddedAndATechnicalOpeningHidesPrices() {
        BillShowParameter parameter = bill(FORM, OperationStatus.ADDNEW, null);
        parameter.setCustomParam("bidopenid", bidOpen.getPkValue());
        parameter.setCustomParam("bidproject", project.getPkValue());
        parameter.setCustomParam("isonlineeval", true);
        parameter.setCustomParam("billstatus", "XX");
        FormView form = open(parameter);
        // With status "XX" the save, submit and audit buttons are hidden and the add and delete
        // supplier operations disabled. The tender price column stays visible because the opening
        // is still MULTI.
        assertFalse(form.isVisible("bar_save") || form.isVisible("bar_submit") || form.isVisible("bar_audit"));
        assertFalse(form.isEnabled("addsupplier") || form.isEnabled("deletesupplier"));
        assertTrue(form.isVisible("supplier_tenderprice"));

        // The stored opening is switched to TECHNICAL and a new bill is opened with status "O":
        // save returns, but the price, quote-detail and commercial-attachment columns are hidden.
        bidOpen.set("opentype", "TECHNICAL");
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        form = openNew();
        assertTrue(form.isVisible("bar_save"));
        assertFalse(form.isVisible("supplier_tenderprice") || form.isVisible("purdetail") || form.isVisible("supplier_comattach"));
    }

    @Test
    void clickingASuppliersQuoteOpensItsDetailOfTheSection() {
        FormView form = openNew();
        addSuppliers(form, 0, beta.getPkValue());
        // After beta is added to S1, clicking its purdetail cell opens bid_bidopen_purdetail with
        // the supplier id as a string and the section name S1.
        form.<EntryGrid>getControl("supplierentry").clickCell(0, "purdetail");
        FormView detail = form.getShownForm();
        assertEquals("bid_bidopen_purdetail", detail.getFormShowParameter().getFormId());
        assertEquals(beta.getPkValue().toString(), detail.getFormShowParameter().getCustomParam("supplierid"));
        assertEquals("S1", detail.getFormShowParameter().getCustomParam("sectionName"));
    }

    @Test
    void onADarkOpeningTheSupplierIsPickedByItsDarkName() {
        // The dark-bid record is linked to the opening by its key and maps each S1 supplier to a
        // dark name. addsupplier_dark is expected to offer these names in darksupentry in row
        // order.
        DynamicObject dark = record("bid_biddark", "bidopen", bidOpen.getPkValue());
        DynamicObject darkSection = row(dark, "bidonlinesection", "onlinesectionname", "S1");
        row(darkSection, "onlinesupplierentry", "onlinesupplier", alpha, "onlinedarkname", "Bidder 1");
        row(darkSection, "onlinesupplierentry", "onlinesupplier", beta, "onlinedarkname", "Bidder 2");
        SaveServiceHelper.save(new DynamicObject[]{dark});
        FormView form = openNew();
        form.<EntryGrid>getControl("bidsection").clickCell(0, "sectionname");
        form.invokeOperation("addsupplier_dark");

        FormView picker = form.getShownForm();
        DynamicObjectCollection offered = picker.getModel().getDataEntity(true).getDynamicObjectCollection("darksupentry");
        assertEquals(java.util.Arrays.asList("Bidder 1", "Bidder 2"),
                offered.stream().map(r -> r.getString("supplierdarkname")).collect(Collectors.toList()));
        // Row index 1 is "Bidder 2", so ok closes the picker and adds beta alone to S1.
        picker.<EntryGrid>getControl("darksupentry").selectRows(1);
        picker.invokeOperation("ok");

        assertTrue(picker.isClosed());
        DynamicObject section = form.getModel().getDataEntity(true).getDynamicObjectCollection("bidsection").get(0);
        assertEquals(java.util.Collections.singletonList(beta.getPkValue()), supplierIds(section));
    }
}
