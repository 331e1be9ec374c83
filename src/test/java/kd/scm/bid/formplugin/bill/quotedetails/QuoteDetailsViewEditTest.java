/*
 * Checks the quote history page, which is opened with a supplier, a section name and a bid open
 * id, and shows a "bid_quote_details" form in the "content_his" target. That form holds one panel
 * and one child "bid_quote_details_entry" form for each earlier round the supplier quoted in that
 * section. Each test builds the bid project, the supplier and the bid open in a fresh store, then
 * saves one bid and one detail per round through round before opening the page. The rounds shown
 * are those saved with status "XX"; a round saved with status "C" never gets a panel.
 */
package kd.scm.bid.formplugin.bill.quotedetails;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class QuoteDetailsViewEditTest {

    private DynamicObject project;
    private DynamicObject supplier;
    private DynamicObject bidOpen;

    @BeforeEach
    void setUp() {
        // Emptied first so that records saved by an earlier test never appear among this test's
        // rounds.
        TestHost.emptyStore();
        project = record("bid_project", "bidtype", "1", "isratebidding", false);
        supplier = record("bd_supplier", "name", "Acme");
        // Carries the same bidpublishid, 77, as every bid that round saves, and the page is opened
        // with this record's id.
        bidOpen = record("bid_bidopen", "bidproject", project, "bidpublishid", 77L);
    }

    /** The supplier's bid of a round, with its detail for a section quoting one line. */
    private void round(int rounds, String status, String section, String taxrate) {
        // Status is passed in because the tests use "XX" for earlier rounds and "C" for the
        // current one, and only the former get a panel.
        DynamicObject bid = record("ten_online_bid", "bidproject", project, "supplier", supplier, "bidpublishid", 77L,
                "rounds", rounds, "billstatus", status);
        DynamicObject detail = record("ten_online_bid_detail", "onlinebidid", bid.getPkValue(), "sectionname", section,
                "bidproject", project);
        // The amount grows with the round, so round 2 quotes 200; the tax rate is given as a
        // fraction such as 0.13.
        row(detail, "supplierdetail", "purentrycontent", "Line of round " + rounds, "qty", new BigDecimal("2"),
                "inclutaxamount", new BigDecimal(100 * rounds), "taxrate", new BigDecimal(taxrate), "costrate", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }

    private FormView openHistory(String section) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("bid_quote_details_page");
        page.setCustomParam("supplierid", supplier.getPkValue().toString());
        page.setCustomParam("sectionName", section);
        page.setCustomParam("bidOpenId", bidOpen.getPkValue());
        return open(page);
    }

    @Test
    void eachEarlierRoundOfTheSectionShowsInItsOwnPanelInRoundOrder() {
        // Round 2 is saved before round 1, so the panel order checked below must come from the
        // round number and not from the order of saving. Section S2 and the status "C" round 3 are
        // there to be left out.
        round(2, "XX", "S1", "0.09");
        round(1, "XX", "S1", "0.13");
        round(1, "XX", "S2", "0.13");
        round(3, "C", "S1", "0.06");

        FormView details = openHistory("S1").getShownForm();
        assertEquals("bid_quote_details", details.getFormShowParameter().getFormId());
        assertEquals("content_his", details.getFormShowParameter().getOpenStyle().getTargetKey());

        Map<String, Object> content = details.getCustomControlMetas().get(0);
        assertEquals("content", content.get("id"));
        List<?> panels = (List<?>) content.get("items");
        // Two panels, for rounds 1 and 2 of S1; round 1 of S2 and the current round 3 are left
        // out.
        assertEquals(2, panels.size());
        assertEquals("quote_S1_1", ((Map<?, ?>) panels.get(0)).get("key"));
        assertEquals("第1轮报价明细", ((Map<?, ?>) panels.get(0)).get("name"));
        assertEquals("quote_S1_2", ((Map<?, ?>) panels.get(1)).get("key"));

        List<FormView> rounds = details.getShownForms();
        assertEquals(2, rounds.size());
        for (FormView round : rounds) {
            assertEquals("bid_quote_details_entry", round.getFormShowParameter().getFormId());
            DynamicObjectCollection lines = round.getModel().getDataEntity(true).getDynamicObjectCollection("pur_entry");
            assertEquals(1, lines.size());
            // The last character of the target key is taken as the round number, which holds only
            // while rounds stay single-digit.
            String target = round.getFormShowParameter().getOpenStyle().getTargetKey();
            assertEquals("Line of round " + target.substring(target.length() - 1), lines.get(0).getString("purentrycontent"));
        }
        // The child forms are not checked in any order, so each stored rate must appear in one of
        // the two forms. The fractions 0.13 and 0.09 come back as 13 and 9, that is, times 100.
        List<BigDecimal> taxRates = rounds.stream()
                .map(r -> r.getModel().getDataEntity(true).getDynamicObjectCollection("pur_entry").get(0).getBigDecimal("taxrate"))
                .collect(Collectors.toList());
        assertTrue(new BigDecimal("13").compareTo(taxRates.get(0)) == 0 || new BigDecimal("13").compareTo(taxRates.get(1)) == 0);
        assertTrue(new BigDecimal("9").compareTo(taxRates.get(0)) == 0 || new BigDecimal("9").compareTo(taxRates.get(1)) == 0);
    }

    @Test
    void aSupplierWithoutEarlierRoundsGetsNoPanelAndAPageWithoutOpeningShowsNothing() {
        // The only round is the current one, so there is no earlier round to show.
        round(1, "C", "S1", "0.13");
        FormView details = openHistory("S1").getShownForm();
        assertTrue(((List<?>) details.getCustomControlMetas().get(0).get("items")).isEmpty());
        assertTrue(details.getShownForms().isEmpty());

        FormShowParameter page = new FormShowParameter();
        page.setFormId("bid_quote_details_page");
        // With no supplier or section and a bid open id of 0, the page shows no form at all.
        page.setCustomParam("bidOpenId", 0L);
        assertEquals(null, open(page).getShownForm());
    }
}
