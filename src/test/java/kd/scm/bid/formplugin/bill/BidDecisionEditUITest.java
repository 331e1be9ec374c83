/*
 * Drives the bid decision bill through the in-memory host in TestHost. setUp stores suppliers, an
 * org, a decide-way record and a project with one section. decision() then builds a bill with two
 * supplier rows. Each test opens that bill in a FormView and edits cells, clicks grid cells or
 * invokes operations. Values are read either from the open model or from the store through
 * stored(), so a store check shows that a save really ran while a model check shows only what the
 * user sees. Shown child forms, confirm prompts, notifications and downloads are captured by the
 * view and inspected after each action.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

/**
 * Supplier rows are always created Alpha first and Beta second, but the purchase-detail test looks
 * Alpha up by name rather than by row index.
 */
class BidDecisionEditUITest {

    private static final String FORM = "bid_decision";
    /**
     * Fixed primary key given to the decide-way record, so every decision's evaluatedecideway
     * points at a known id.
     */
    private static final long LOWEST_PRICE = 500440734785081344L;

    /**
     * Fixture records are rebuilt in setUp before every test, and decision() links them into each
     * new bill.
     */
    private DynamicObject supplierA;
    private DynamicObject supplierB;
    private DynamicObject project;
    private DynamicObject lowestPrice;
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        // The store is emptied first so pk lookups and the null-filter exists() check in the
        // ADDNEW test see only this test's records.
        TestHost.emptyStore();
        supplierA = record("bd_supplier", "name", "Alpha");
        supplierB = record("bd_supplier", "name", "Beta");
        org = record("bos_org", "name", "Org");
        // The id is passed explicitly so the record keeps the LOWEST_PRICE key instead of a
        // generated one.
        lowestPrice = record("bid_decideway", "id", LOWEST_PRICE, "name", "Lowest price");
        // The project gets one section with one purchase line of quantity 10 and control amount
        // 1000; later tests compare decision prices against that 1000 and build purchase details
        // from that line.
        project = record("bid_project", "billno", "ZB001", "bidtype", "0", "doctype", "MULTI", "ismaterialpur", true);
        DynamicObject section = row(project, "bidsection", "sectionname", "S1");
        row(section, "projectentry", "purentrycontent", "Cable", "qty", new BigDecimal("10"),
                "controlamount", new BigDecimal("1000"));
        // The project is saved only after its nested rows are added, so the section and line are
        // stored with it.
        SaveServiceHelper.save(new DynamicObject[]{project});
    }

    /**
     * Builds and saves a decision for the shared project. Section S1 holds Alpha and Beta, and
     * both notice flags are off. The record is created in status D and then set to the requested
     * status before the save, so the stored status is the argument.
     */
    private DynamicObject decision(String status) {
        DynamicObject decision = record(FORM, "billstatus", "D");
        decision.set("bidproject", project);
        decision.set("billstatus", status);
        decision.set("evaluatedecideway", lowestPrice);
        decision.set("org", org);
        DynamicObject section = row(decision, "bidsection", "sectionname", "S1", "issendwinnotice", false,
                "issendthanksletter", false);
        row(section, "supplierentry", "supplier", supplierA);
        row(section, "supplierentry", "supplier", supplierB);
        // One save after all rows exist stores the section and both supplier rows together.
        SaveServiceHelper.save(new DynamicObject[]{decision});
        return decision;
    }

    @Test
    void openBuildsPurchaseDetailsFromTheProjectAndRanksByFinalPrice() {
        // Opening in EDIT is expected to fill supbackdetail from the project; the fixture has two
        // suppliers and one purchase line, and two detail rows are expected.
        DynamicObject decision = decision("D");
        FormView form = open(bill(FORM, OperationStatus.EDIT, decision.getPkValue()));
        DynamicObjectCollection backDetails = form.getModel().getEntryEntity("supbackdetail");
        assertEquals(2, backDetails.size());
        EntryGrid suppliers = form.getControl("supplierentry");
        // Each row is selected before its finalprice is set, in the order a user's grid edit
        // takes; the first row gets 900 and the second 800.
        suppliers.selectRows(0, true);
        form.getModel().setValue("finalprice", new BigDecimal("900"), 0);
        suppliers.selectRows(1, true);
        form.getModel().setValue("finalprice", new BigDecimal("800"), 1);
        // Once both prices exist, the first supplier row must carry range 1.
        assertEquals(1, form.getModel().getEntryEntity("supplierentry").get(0).getInt("range"));
    }

    @Test
    void aNewDecisionOpensAndSaves() {
        // ADDNEW has no pk, so the project and org reach the new bill only through these custom
        // parameters.
        BillShowParameter parameter = bill(FORM, OperationStatus.ADDNEW, null);
        parameter.setCustomParam("bidproject", project.getPkValue());
        parameter.setCustomParam("org", org.getPkValue());
        FormView form = open(parameter);
        form.invokeOperation("save");
        // The notifications are the failure message, so a refused save shows its reason. exists
        // with a null filter passes on any stored decision, which proves the save only because
        // setUp emptied the store.
        assertTrue(QueryServiceHelper.exists(FORM, null), form.getNotifications().toString());
    }

    @Test
    void purchaseDetailPageReturnsItsRowsAndTheDecisionTotalsThem() {
        DynamicObject decision = decision("D");
        FormView form = open(bill(FORM, OperationStatus.EDIT, decision.getPkValue()));
        EntryGrid suppliers = form.getControl("supplierentry");
        // Clicking the commentdetail cell of row 0 opens the purchase-detail child form, which the
        // view captures as the shown form.
        suppliers.clickCell(0, "commentdetail");
        FormView detail = form.getShownForm();
        assertEquals("bid_decision_purdetail", detail.getFormShowParameter().getFormId());
        // The child holds one supfinaldetail row, matching the project's single purchase line.
        assertEquals(1, detail.getModel().getEntryRowCount("supfinaldetail"));
        // A tax-inclusive price of 50 on the line of quantity 10 must derive an amount of 10 × 50
        // = 500. compareTo ignores scale, so 500.00 also matches.
        detail.getModel().setValue("linclutaxprice", new BigDecimal("50"), 0);
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) detail.getModel().getValue("linclutaxamount", 0)));
        // callbacksave must close the child and hand its rows back, after which Alpha's finalprice
        // must equal the single line's 500.
        detail.invokeOperation("callbacksave");
        assertTrue(detail.isClosed());
        // Alpha is found by supplier name, so the check holds whatever order the rows end up in.
        DynamicObject alpha = form.getModel().getEntryEntity("supplierentry").stream()
                .filter(row -> "Alpha".equals(row.getString("supplier.name"))).findFirst().get();
        assertEquals(0, new BigDecimal("500").compareTo(alpha.getBigDecimal("finalprice")));
    }

    @Test
    void ratesShowAsPercentagesAndAreStoredAsFractions() {
        DynamicObject decision = decision("D");
        // The rate is written straight onto the stored object as the fraction 0.13, bypassing the
        // form.
        decision.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                .set("tendertaxrate", new BigDecimal("0.13"));
        SaveServiceHelper.save(new DynamicObject[]{decision});
        FormView form = open(bill(FORM, OperationStatus.EDIT, decision.getPkValue()));
        // Loaded into the form, the stored 0.13 must display as 13.
        assertEquals(0, new BigDecimal("13").compareTo(form.getModel().getEntryRowEntity("supplierentry", 0).getBigDecimal("tendertaxrate")));

        // Saving the displayed 13 must store 0.13 again rather than 13 or 0.0013, while the open
        // model keeps showing 13. Reopening then shows that a second load converts only once.
        form.invokeOperation("save");
        DynamicObject stored = stored(FORM, decision.getPkValue()).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(0, new BigDecimal("0.13").compareTo(stored.getBigDecimal("tendertaxrate")));
        assertEquals(0, new BigDecimal("13").compareTo(form.getModel().getEntryRowEntity("supplierentry", 0).getBigDecimal("tendertaxrate")));
        FormView reopened = open(bill(FORM, OperationStatus.EDIT, decision.getPkValue()));
        assertEquals(0, new BigDecimal("13").compareTo(reopened.getModel().getEntryRowEntity("supplierentry", 0).getBigDecimal("tendertaxrate")));
    }

    @Test
    void unsubmitAndUnauditChangeTheStatusAloneAndKeepTheStoredRates() {
        // Each pair is a starting status and the operation run on it, and both cases must end in
        // status A. A fresh decision is made on each pass, so the two bills coexist in the store
        // and are told apart by pk.
        for (String[] step : new String[][]{{"B", "unsubmit"}, {"C", "unaudit"}}) {
            DynamicObject decision = decision(step[0]);
            decision.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                    .set("finaltaxrate", new BigDecimal("0.13"));
            SaveServiceHelper.save(new DynamicObject[]{decision});
            FormView form = open(bill(FORM, OperationStatus.EDIT, decision.getPkValue()));
            form.invokeOperation(step[1]);
            DynamicObject stored = stored(FORM, decision.getPkValue());
            // step[1] is the assertion message, naming which operation failed.
            assertEquals("A", stored.getString("billstatus"), step[1]);
            // Only the status may change: the fraction stored before the operation must survive,
            // and a reopen must still show it as 13.
            assertEquals(0, new BigDecimal("0.13").compareTo(stored.getDynamicObjectCollection("bidsection").get(0)
                    .getDynamicObjectCollection("supplierentry").get(0).getBigDecimal("finaltaxrate")), step[1]);
            FormView reopened = open(bill(FORM, OperationStatus.EDIT, decision.getPkValue()));
            assertEquals(0, new BigDecimal("13").compareTo(reopened.getModel().getEntryRowEntity("supplierentry", 0).getBigDecimal("finaltaxrate")), step[1]);
        }
    }

    @Test
    void theRecommendedSupplierIsFlaggedAndAPriceOverTheControlAmountAsksFirstThenSaves() {
        DynamicObject decision = decision("D");
        FormView form = open(bill(FORM, OperationStatus.EDIT, decision.getPkValue()));
        EntryGrid suppliers = form.getControl("supplierentry");
        // Beta is priced at 2000 and Alpha at 1500, both above the project's control amount of
        // 1000. Alpha is then marked recommended.
        suppliers.selectRows(1, true);
        form.getModel().setValue("finalprice", new BigDecimal("2000"), 1);
        suppliers.selectRows(0, true);
        form.getModel().setValue("finalprice", new BigDecimal("1500"), 0);
        form.getModel().setValue("isrecommended", Boolean.TRUE, 0);
        // The header amount follows the recommended row, so it must be Alpha's 1500, not Beta's
        // 2000 or the sum 3500.
        assertEquals(0, new BigDecimal("1500").compareTo((BigDecimal) form.getModel().getValue("amount")));
        Object winner = form.getModel().getEntryRowEntity("supplierentry", 0).getDynamicObject("supplier").getPkValue();
        // supfinaldetail holds two rows here, and recommendedflag must be true exactly on the row
        // whose lpursupplier is the recommended supplier.
        DynamicObjectCollection finalDetails = form.getModel().getEntryEntity("supfinaldetail");
        assertEquals(2, finalDetails.size());
        finalDetails.forEach(d -> assertEquals(winner.equals(d.getDynamicObject("lpursupplier").getPkValue()), d.getBoolean("recommendedflag")));

        // The over-control price makes save stop for a confirmation that names Alpha; until it is
        // answered, the stored status stays D.
        form.invokeOperation("save");
        assertTrue(form.getConfirmMessage().contains("Alpha"), form.getConfirmMessage());
        assertEquals("D", stored(FORM, decision.getPkValue()).getString("billstatus"));
        // Answering Yes completes the save, which moves the stored status to A.
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals("A", stored(FORM, decision.getPkValue()).getString("billstatus"));
    }

    @Test
    void auditRunsOnlyOnASubmittedBillAndThenTheWinNoticeOpensForItsSection() {
        DynamicObject draft = decision("D");
        FormView form = open(bill(FORM, OperationStatus.EDIT, draft.getPkValue()));
        // Audit on the bill in status D must leave its stored status unchanged.
        form.invokeOperation("audit");
        assertEquals("D", stored(FORM, draft.getPkValue()).getString("billstatus"));

        DynamicObject submitted = decision("B");
        // form is reopened on a second bill in status B, and audit must take it to C.
        form = open(bill(FORM, OperationStatus.EDIT, submitted.getPkValue()));
        form.invokeOperation("audit");
        assertEquals("C", stored(FORM, submitted.getPkValue()).getString("billstatus"));
        // The win notice must open in EDIT with the stored section's pk as its sectionId
        // parameter; both sides are compared through toString, so only the printed id has to
        // match.
        form.invokeOperation("winnotice");
        FormView notice = form.getShownForm();
        assertEquals("bid_winnotice", notice.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.EDIT, notice.getFormShowParameter().getStatus());
        Object sectionId = stored(FORM, submitted.getPkValue()).getDynamicObjectCollection("bidsection").get(0).getPkValue();
        assertEquals(sectionId.toString(), notice.getFormShowParameter().getCustomParam("sectionId").toString());
    }

    @Test
    void unauditIsRefusedOnceTheThanksLetterWasSent() {
        DynamicObject audited = decision("C");
        // A thanks-letter record for the same project is enough for unaudit to refuse: the bill
        // stays C and the latest notification carries the refusal text.
        record("bid_thanksletter", "bidproject", project);
        FormView form = open(bill(FORM, OperationStatus.VIEW, audited.getPkValue()));
        form.invokeOperation("unaudit");
        assertEquals("C", stored(FORM, audited.getPkValue()).getString("billstatus"));
        assertEquals("已发送感谢信，不允许反审核。", form.getNotifications().get(form.getNotifications().size() - 1));
    }

    @Test
    void awardAnnouncementIsReleasedAndRevokedWithTheirPermissions() {
        DynamicObject audited = decision("C");
        FormView form = open(bill(FORM, OperationStatus.VIEW, audited.getPkValue()));
        // Without a permission grant, release must open no form and report the missing right as
        // the latest notification.
        form.invokeOperation("releasedescacco");
        assertNull(form.getShownForm());
        assertEquals("没有发布中标公告的权限。", form.getNotifications().get(form.getNotifications().size() - 1));

        // Granting QXX0117 on the org for this form lets the same operation open a new
        // announcement in ADDNEW.
        grant("QXX0117", org.getPkValue(), FORM);
        form.invokeOperation("releasedescacco");
        FormView announcement = form.getShownForm();
        assertEquals("bid_decisionannouncement", announcement.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.ADDNEW, announcement.getFormShowParameter().getStatus());

        // The announcement is tied to the project's stored section pk and created with
        // publishstatus L. Once QXX0119 is granted, revoke must set it to 0 and report success.
        Object section = project.getDynamicObjectCollection("bidsection").get(0).getPkValue();
        DynamicObject released = record("bid_announcement", "bidproject", project, "annotype", "decision", "section", section,
                "billstatus", "C", "publishstatus", "L");
        grant("QXX0119", org.getPkValue(), FORM);
        form.invokeOperation("revokedescacco");
        assertEquals("0", stored("bid_announcement", released.getPkValue()).getString("publishstatus"));
        assertEquals("撤销中标公告成功。", form.getNotifications().get(form.getNotifications().size() - 1));
    }

    @Test
    void aSuppliersTenderFilesDownloadAsOneZip(@TempDir Path dir) throws IOException {
        // Three known bytes are written to a temp file, and the attachment record points to that
        // file by path.
        Path file = Files.write(dir.resolve("offer.pdf"), new byte[]{1, 2, 3});
        DynamicObject attachment = record("bd_attachment", "name", "offer.pdf", "url", file.toString());
        DynamicObject decision = decision("C");
        DynamicObject supplierRow = decision.getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        // The attachment is linked on the first supplier row through commfile_new before the bill
        // is saved.
        row(supplierRow, "commfile_new", "fbasedataid", attachment);
        SaveServiceHelper.save(new DynamicObject[]{decision});

        FormView form = open(bill(FORM, OperationStatus.VIEW, decision.getPkValue()));
        EntryGrid suppliers = form.getControl("supplierentry");
        // Clicking operationcolumnap on that row must yield exactly one download, whose URL is
        // then read as a zip stream.
        suppliers.clickCell(0, "operationcolumnap");
        assertEquals(1, form.getDownloads().size());
        try (ZipInputStream zip = new ZipInputStream(new URL(form.getDownloads().get(0)).openStream())) {
            // The first entry's name must end with the file name, and its content must match the
            // three bytes written, checked through the last byte, 3.
            assertTrue(zip.getNextEntry().getName().endsWith("offer.pdf"));
            byte[] content = new byte[3];
            assertEquals(3, zip.read(content));
            assertEquals(3, content[2]);
        }
    }

    @Test
    void thanksLetterIsOnlyForASectionWithALosingSupplier() {
        DynamicObject audited = decision("C");
        // suppliers is the collection inside the in-memory bill, so changes made to it are stored
        // by the next save of audited.
        DynamicObjectCollection suppliers = audited.getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry");
        // With every supplier recommended there is no losing supplier, so the thanks letter must
        // open nothing and explain why in the latest notification.
        suppliers.forEach(supplier -> supplier.set("isrecommended", true));
        SaveServiceHelper.save(new DynamicObject[]{audited});
        FormView form = open(bill(FORM, OperationStatus.VIEW, audited.getPkValue()));
        form.invokeOperation("thanksletter");
        assertNull(form.getShownForm());
        assertEquals("当前标段下的供应商均已中标，不需要发送感谢信。", form.getNotifications().get(form.getNotifications().size() - 1));

        // Un-recommending the second supplier leaves one loser. The bill is saved and reopened so
        // the operation sees the stored change, and the thanks-letter form then opens.
        suppliers.get(1).set("isrecommended", false);
        SaveServiceHelper.save(new DynamicObject[]{audited});
        form = open(bill(FORM, OperationStatus.VIEW, audited.getPkValue()));
        form.invokeOperation("thanksletter");
        assertEquals("bid_thanksletter", form.getShownForm().getFormShowParameter().getFormId());
    }
}
