/*
 * Tests the purchase detail quote form ("bid_bidopen_purdetail") opened as a child of a bid
 * opening in edit mode. The opening has one section with one supplier detail row: quantity 2, tax
 * rate 13 and tax-inclusive price 50. openQuote passes the opening id, the row index, the supplier
 * id as a string, the section id and several flags as custom parameters. The tests change the
 * price and check the derived amounts, what "callbacksave" hands back to the parent, and when a
 * price change is refused or rolled back.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidOpenSupplierDetailEditTest {

    private DynamicObject bidOpen;
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        DynamicObject project = record("bid_project", "billno", "ZB001");
        supplier = record("bd_supplier", "name", "Alpha");
        bidOpen = record("bid_bidopen", "billno", "KB001", "billstatus", "A", "bidproject", project);
        DynamicObject section = row(bidOpen, "bidsection", "sectionname", "S1");
        row(section, "supplierdetail", "pursupplier", supplier, "materialdes", "Cable", "qty", new BigDecimal("2"),
                "taxrate", new BigDecimal("13"), "inclutaxprice", new BigDecimal("50"));
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }

    private FormView openQuote() {
        // The opening is opened in edit mode first and the quote form is shown from it, so the
        // quote has the opening as its parent.
        FormView bidOpenView = open(bill("bid_bidopen", OperationStatus.EDIT, bidOpen.getPkValue()));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_bidopen_purdetail");
        parameter.setParentFormId("bid_bidopen");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("id", bidOpen.getPkValue());
        parameter.setCustomParam("entryCurrentRowIndex", 0);
        // The supplier id is passed as a string, and the returned data is expected to carry it
        // back in the same form.
        parameter.setCustomParam("supplierid", supplier.getPkValue().toString());
        parameter.setCustomParam("sectionId", "1");
        parameter.setCustomParam("bidType", 1);
        parameter.setCustomParam("isMaterialpur", true);
        parameter.setCustomParam("isratebidding", false);
        bidOpenView.showForm(parameter);
        return bidOpenView.getShownForm();
    }

    @Test
    @SuppressWarnings("unchecked")
    void aNewPriceGivesTheAmountWithItsTaxAndGoesBackToTheOpening() {
        FormView quote = openQuote();
        assertEquals(1, quote.getModel().getEntryRowCount("entryentity"));
        // 56.5 times quantity 2 gives a tax-inclusive amount of 113. At a 13 percent rate, 113 /
        // 1.13 = 100 without tax and 13 of tax. compareTo is used so differing decimal scales do
        // not fail the checks.
        quote.getModel().setValue("inclutaxprice", new BigDecimal("56.5"), 0);
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) quote.getModel().getValue("inclutaxamount", 0)));
        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) quote.getModel().getValue("taxamount", 0)));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) quote.getModel().getValue("excepttaxamount", 0)));
        quote.invokeOperation("callbacksave");
        // The return data is an array whose first element is a map holding the row index, the
        // supplier id and a resultList of quote rows.
        Map<String, Object> returned = (Map<String, Object>) ((Object[]) quote.getReturnData())[0];
        assertEquals(0, returned.get("entryCurrentRowIndex"));
        assertEquals(supplier.getPkValue().toString(), returned.get("supplierid"));
        Map<String, Object> quoteRow = ((List<Map<String, Object>>) returned.get("resultList")).get(0);
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) quoteRow.get("inclutaxamount")));
        assertTrue(quote.isClosed());
    }

    @Test
    void aSubmittedOpeningTakesNoQuoteBack() {
        // Status "B" marks the opening as submitted. callbacksave is then refused with a
        // notification and returns nothing to the parent.
        bidOpen.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        FormView quote = openQuote();
        quote.invokeOperation("callbacksave");
        assertEquals("当前开标单据已被提交，不允许保存。", quote.getNotifications().get(0));
        assertNull(quote.getReturnData());
    }

    @Test
    void aPriceOfZeroIsRolledBack() {
        FormView quote = openQuote();
        // Entering zero over a price of 50 puts the previous value 50 back.
        quote.getModel().setValue("inclutaxprice", BigDecimal.ZERO, 0);
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) quote.getModel().getValue("inclutaxprice", 0)));
    }

    @Test
    void aNegativePriceOnARowPricedZeroIsRefused() {
        // The stored row is priced zero first, so when -1 is refused the value that remains is
        // zero rather than 50.
        bidOpen.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierdetail").get(0)
                .set("inclutaxprice", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        FormView quote = openQuote();
        quote.getModel().setValue("inclutaxprice", new BigDecimal("-1"), 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) quote.getModel().getValue("inclutaxprice", 0)));
    }
}
