/*
 * Drives the quote-detail display form through TestHost. setUp stores two suppliers, a currency
 * and a bid project. show() stores a record of that form pointing at a quote source and section S1
 * for supplier alpha, then opens it by its primary key. The tests read the supbackdetail entry and
 * field visibility to check three things: rows come from an online-bid bill or a business-talk
 * bill, stored fractional rates appear multiplied by 100, and which columns are visible depends on
 * the project's bidtype.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidPurdetailShowTest {

    /**
     * Used both as the entity of the record stored in show() and as the form id opened, so the
     * pkId custom param names a record of the very form being shown.
     */
    private static final String FORM = "bid_decipurdetailshow";

    private DynamicObject alpha;
    private DynamicObject beta;
    private DynamicObject project;
    private DynamicObject currency;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        alpha = record("bd_supplier", "name", "Alpha");
        beta = record("bd_supplier", "name", "Beta");
        currency = record("bd_currency", "name", "CNY");
        // bidtype "0" with isratebidding false is the starting case; the first test later sets
        // bidtype to "1" on this same object and saves it again.
        project = record("bid_project", "billno", "ZB001", "currency", currency, "bidtype", "0", "isratebidding", false);
    }

    /**
     * Each call stores a new display record, so a second call opens over a new record that sees
     * the project's current state. sourceId goes through toString, so passing null throws a
     * NullPointerException here.
     */
    private FormView show(String quoteSource, Object sourceId, String entityType) {
        DynamicObject shown = record(FORM, "bidproject", project, "quotesource", quoteSource, "sourceid", sourceId.toString(),
                "sectionname", "S1", "supplier", alpha, "entitytype", entityType);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setCustomParam("pkId", shown.getPkValue());
        return open(parameter);
    }

    @Test
    void onlineBidQuoteRowsAreShownWithRatesInPercentAndColumnsOfTheProjectsType() {
        DynamicObject online = record("ten_online_bid_detail", "bidproject", project);
        // A taxrate of 0.13 is stored; the shown row is expected to hold 13, the fraction times
        // 100.
        row(online, "supplierdetail", "purentrycontent", "Cable", "qty", new BigDecimal("10"), "taxrate", new BigDecimal("0.13"));
        SaveServiceHelper.save(new DynamicObject[]{online});
        FormView form = show("tenonline", online.getPkValue(), null);
        assertEquals(1, form.getModel().getEntryRowCount("supbackdetail"));
        DynamicObject shown = form.getModel().getEntryRowEntity("supbackdetail", 0);
        assertEquals("Cable", shown.getString("purentrycontent"));
        assertEquals(0, new BigDecimal("13").compareTo(shown.getBigDecimal("taxrate")));
        assertEquals(currency.getPkValue(), ((DynamicObject) form.getModel().getValue("currency")).getPkValue());
        assertFalse(form.isVisible("materialid"));

        // The project is saved with bidtype "1" before a second show(); with that type costrate is
        // hidden and materialid becomes visible, the reverse of the first form.
        project.set("bidtype", "1");
        SaveServiceHelper.save(new DynamicObject[]{project});
        form = show("tenonline", online.getPkValue(), null);
        assertFalse(form.isVisible("costrate"));
        assertTrue(form.isVisible("materialid"));
    }

    @Test
    void businessTalkQuoteShowsOnlyTheSuppliersRowsOfTheSection() {
        DynamicObject bustalk = record("bid_bustalk", "bidproject", project);
        // Of the three detail rows, only alpha's Cable row in S1 matches show(), which passes
        // section S1 and supplier alpha. Beta's Pipe row is left out by supplier, and alpha's Rod
        // row in S2 by section.
        DynamicObject section = row(bustalk, "bidsection", "sectionname", "S1");
        // The supplier entry's newrate 0.02 is expected as costrate 2 on the shown row, while the
        // tax rate comes from the detail row's staxrate, 0.09 shown as 9.
        row(section, "supplierentry", "supplier", alpha, "newrate", new BigDecimal("0.02"));
        row(section, "supplierdetail", "pursupplier", alpha, "purentrycontent", "Cable", "staxrate", new BigDecimal("0.09"));
        row(section, "supplierdetail", "pursupplier", beta, "purentrycontent", "Pipe", "staxrate", new BigDecimal("0.06"));
        row(row(bustalk, "bidsection", "sectionname", "S2"), "supplierdetail", "pursupplier", alpha, "purentrycontent", "Rod");
        SaveServiceHelper.save(new DynamicObject[]{bustalk});
        // Unlike the online case, which passes a null entitytype, this source is opened with
        // entitytype "bid".
        FormView form = show("bustalk", bustalk.getPkValue(), "bid");
        assertEquals(1, form.getModel().getEntryRowCount("supbackdetail"));
        DynamicObject shown = form.getModel().getEntryRowEntity("supbackdetail", 0);
        assertEquals("Cable", shown.getString("purentrycontent"));
        assertEquals(0, new BigDecimal("9").compareTo(shown.getBigDecimal("taxrate")));
        assertEquals(0, new BigDecimal("2").compareTo(shown.getBigDecimal("costrate")));
    }
}
