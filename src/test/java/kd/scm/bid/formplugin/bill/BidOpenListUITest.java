/*
 * Drives the bid opening list ("bid_bidopen") through a test host whose in-memory store is emptied
 * before each test, then checks which rows show, what a hyperlink or operation opens, and which
 * messages refuse or confirm operations. setUp creates one project and two suppliers. The helpers
 * build an opening for that project, add supplier rows under named sections and save them, and
 * open the list with one row selected. Each test seeds records, opens the list and invokes an
 * operation or click. It then reads the notifications, the confirm message, the shown form or the
 * stored bill status.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidOpenListUITest {

    private DynamicObject project;
    private DynamicObject supplierA;
    private DynamicObject supplierB;

    @BeforeEach
    void setUp() {
        // Every test counts rows or reads the first notification, so records left by an earlier
        // test would change the results.
        TestHost.emptyStore();
        // The project is multi-document and union-open; the business-opening test switches
        // bidopentype on this same record and saves it again.
        project = record("bid_project", "billno", "ZB001", "doctype", "MULTI", "bidopentype", "UNIONOPEN");
        supplierA = record("bd_supplier", "name", "Alpha");
        supplierB = record("bd_supplier", "name", "Beta");
    }

    /**
     * The bill number is "KB" plus the status, so an opening made with status "O" is numbered
     * "KBO", and the adjustment refusal expects that prefix.
     */
    private DynamicObject bidOpen(String status, String openType) {
        DynamicObject bidOpen = record("bid_bidopen", "billno", "KB" + status, "billstatus", status, "opentype", openType,
                "bidproject", project);
        return bidOpen;
    }

    /**
     * Looks for an existing section row with this name and reuses it; otherwise it adds a new
     * section row. The loop keeps the last match, so calling it twice with "S1" puts both
     * suppliers under one section. Each call adds one supplier row, uses the same file count for
     * the technical and commercial files, and saves the whole opening.
     */
    private void tender(DynamicObject bidOpen, String sectionName, DynamicObject supplier, boolean tender, boolean invalid, long files) {
        DynamicObject section = null;
        for (DynamicObject row : bidOpen.getDynamicObjectCollection("bidsection")) {
            section = sectionName.equals(row.getString("sectionname")) ? row : section;
        }
        if (section == null) {
            section = row(bidOpen, "bidsection", "sectionname", sectionName);
        }
        row(section, "supplierentry", "supplier", supplier, "supplier_istender", tender, "supplier_isinvalid", invalid,
                "supplier_techfile", files, "supplier_comfile", files);
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }

    private ListView list(Object selected) {
        ListView list = open(ShowFormHelper.createShowListForm("bid_bidopen", false));
        // A null selection, as in the column test, opens the list with nothing chosen.
        list.select(selected);
        return list;
    }

    @Test
    void theSupplierColumnCountsEachTenderingSupplierOnce() {
        DynamicObject bidOpen = bidOpen("O", "MULTI");
        tender(bidOpen, "S1", supplierA, true, false, 1);
        tender(bidOpen, "S1", supplierB, false, false, 1);
        tender(bidOpen, "S2", supplierA, true, false, 1);
        // This voided opening ("XX") belongs to the same project, and the single-row assertion
        // below shows that the list leaves it out.
        record("bid_bidopen", "billno", "OLD", "billstatus", "XX", "opentype", "MULTI", "bidproject", project);

        ListView list = list(bidOpen.getPkValue());
        assertEquals(1, list.getRows().size());
        assertEquals("1", list.getRows().get(0).getString("billno"));
        // The billno link opens the supplier back-bid form and passes the opening's primary key as
        // a string in the "bidopenid" parameter.
        list.clickHyperLink("billno", bidOpen.getPkValue());
        FormShowParameter backBid = list.getShownForm().getFormShowParameter();
        assertEquals("bid_supplierbackbid", backBid.getFormId());
        assertEquals(bidOpen.getPkValue().toString(), backBid.getCustomParam("bidopenid"));
    }

    @Test
    void aSubmitWhereEverySupplierOfASectionIsOutIsRefused() {
        DynamicObject bidOpen = bidOpen("A", "MULTI");
        tender(bidOpen, "S1", supplierA, true, true, 1);
        ListView list = list(bidOpen.getPkValue());
        list.invokeOperation("submit");
        assertEquals("存在标段供应商均淘汰或未投标，不允许提交。", list.getNotifications().get(0));
        assertEquals("A", stored("bid_bidopen", bidOpen.getPkValue()).getString("billstatus"));
    }

    @Test
    void aSubmitWithoutTenderFilesAsksFirst() {
        DynamicObject bidOpen = bidOpen("A", "MULTI");
        tender(bidOpen, "S1", supplierA, true, false, 0);
        ListView list = list(bidOpen.getPkValue());
        list.invokeOperation("submit");
        assertEquals("存在未上传标书的分录，请确认是否提交？", list.getConfirmMessage());
        assertEquals("A", stored("bid_bidopen", bidOpen.getPkValue()).getString("billstatus"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", stored("bid_bidopen", bidOpen.getPkValue()).getString("billstatus"));
    }

    @Test
    void adjustmentIsRefusedOnceTheEvaluationStarted() {
        DynamicObject bidOpen = bidOpen("O", "MULTI");
        record("bid_bidevaluation", "bidproject", project, "billstatus", "A", "bidopenid", bidOpen.getPkValue());
        ListView list = list(bidOpen.getPkValue());
        list.invokeOperation("proficientadjust");
        assertEquals("KBO：已发生后续业务，不允许评标专家调整。", list.getNotifications().get(0));
        assertNull(list.getShownForm());
    }

    @Test
    void historyOpensTheVoidedOpenings() {
        DynamicObject bidOpen = bidOpen("O", "MULTI");
        DynamicObject old = record("bid_bidopen", "billno", "OLD", "billstatus", "XX", "opentype", "MULTI", "bidproject", project,
                "sourcebillstatus", "O");
        ListView list = list(bidOpen.getPkValue());
        list.invokeOperation("checkhistory");
        ListView history = list.getShownForm();
        assertEquals("bid_bidopen_history", history.getEntityId());
        assertEquals(1, history.getRows().size());
        assertEquals(old.getPkValue(), history.getRows().get(0).getPkValue());
    }

    @Test
    void aBusinessOpeningWaitsForTheTechnicalOne() {
        project.set("bidopentype", "TECHBUSINESS");
        SaveServiceHelper.save(new DynamicObject[]{project});
        bidOpen("A", "TECHNICAL");
        DynamicObject business = bidOpen("D", "BUSSINESS");
        ListView list = list(business.getPkValue());
        list.invokeOperation("bidopen");
        assertEquals("技术标未开标，不允许编辑。", list.getNotifications().get(0));
    }

    @Test
    void aMultiDocumentOpeningNeedsACommercialExpertBeforeSubmit() {
        DynamicObject bidOpen = bidOpen("A", "MULTI");
        row(bidOpen, "bidopen_proficient", "proficient", record("bid_proficient", "name", "E"), "proficient_technical", true,
                "proficient_commercial", false);
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        ListView list = list(bidOpen.getPkValue());
        list.clickToolbarItem("tblsubmit");
        assertEquals("商务标评标专家不能为空。", list.getNotifications().get(0));
    }

    @Test
    void theBillnoColumnShowsOnlyWhenTheParameterIsEnabled() {
        assertEquals(0, list(null).getListColumns().get(0).getVisible());
        record("bid_parameter", "org", 100000L, "enable", true);
        assertEquals(63, list(null).getListColumns().get(0).getVisible());
    }
}
