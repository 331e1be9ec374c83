/*
 * Tests the bid price comparison form opened for section S1. The form reads opened-bid quotes per
 * supplier and lets the latest clarification re-tender replace a supplier's prices. It builds
 * supplier columns, totals, per-line maximum, minimum and average, and parity rows from these.
 * openedBid() and quote() build the project and opened bid, and gammaRetendered(), decision() and
 * a dark-name record add optional inputs. openComparison() opens the form with the same custom
 * parameters in every test, and the assertions read model values, entry rows and the grid
 * metadata.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class ListPriceComparisonTest {

    private DynamicObject project;
    private DynamicObject bidOpen;
    private DynamicObject section;
    private DynamicObject alpha;
    private DynamicObject beta;
    private DynamicObject gamma;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        alpha = record("bd_supplier", "name", "Alpha");
        beta = record("bd_supplier", "name", "Beta");
        gamma = record("bd_supplier", "name", "Gamma");
    }

    /**
     * Builds BigDecimals from strings, so the expected amounts carry exact decimal scale.
     */
    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** A project and its opened bid of one section S1: an untendered supplier first, then three that quoted two lines. */
    private void openedBid(String bidType, boolean rateBidding) {
        DynamicObject org = record("bos_org", "name", "Buyer");
        project = record("bid_project", "name", "Roads", "org", org, "bidopentype", "TECHBUSINESS", "doctype", "MULTI",
                "isratebidding", rateBidding, "bidtype", bidType, "enablemultisection", true);
        DynamicObject projectSection = row(project, "bidsection", "sectionname", "S1");
        row(projectSection, "projectentry", "controlamount", dec("1000"));
        row(projectSection, "projectentry", "controlamount", dec("2500"));
        SaveServiceHelper.save(new DynamicObject[]{project});

        bidOpen = record("bid_bidopen", "bidproject", project, "billstatus", "O", "opentype", "MULTI");
        section = row(bidOpen, "bidsection", "sectionname", "S1");
        // A supplier marked as not tendering. It gets no supplier column, which is why the columns
        // run only 0 to 2.
        row(section, "supplierentry", "supplier", record("bd_supplier", "name", "Late"), "supplier_istender", false);
        quote(alpha, "900", "0.03", "400", "500");
        quote(beta, "1200", "0.05", "500", "700");
        quote(gamma, "1000", "0.04", "450", "550");
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
    }

    private void quote(DynamicObject supplier, String price, String rate, String earthwork, String paving) {
        // One tender row per supplier with its total, a 0.09 tax rate and a cost rate, followed by
        // two detail lines that reuse that cost rate.
        row(section, "supplierentry", "supplier", supplier, "supplier_istender", true, "supplier_isinvalid", false,
                "supplier_tenderprice", dec(price), "supplier_taxrate", dec("0.09"), "supplier_rate", dec(rate));
        line(section, supplier, "Earthwork", earthwork, rate);
        line(section, supplier, "Paving", paving, rate);
    }

    private static void line(DynamicObject section, DynamicObject supplier, String content, String amount, String rate) {
        row(section, "supplierdetail", "pursupplier", supplier, "purentrycontent", content, "inclutaxamount", dec(amount),
                "taxrate", dec("0.09"), "costrate", dec(rate));
    }

    /** Gamma re-tendered through a clarification: 800 in all, Earthwork 300. */
    private void gammaRetendered() {
        // The supplier field packs the supplier id, name and section name joined by &&. The
        // clarification carries a new total of 800, tax 0.06 and rate 0.02.
        DynamicObject clarify = record("bid_questionclarify", "bidproject", project, "bidopenid", bidOpen.getPkValue(),
                "opentype", "MULTI", "clarifytype", "MULTI", "resubmisstenders", true, "billstatus", "CLARIFIED",
                "clarifysupplier", gamma.getPkValue() + "&&Gamma&&S1", "submitdate", new Date(),
                "tenderprice", dec("800"), "pricevat", dec("0.06"), "rate", dec("0.02"));
        DynamicObject clarifySection = row(clarify, "bidsection", "sectionname", "S1");
        // Only Earthwork is re-tendered, so Gamma's Paving line keeps its opened price.
        line(clarifySection, gamma, "Earthwork", "300", "0.02");
        SaveServiceHelper.save(new DynamicObject[]{clarify});
    }

    /** Opened from online scoring for section S1, as the scoring form does. */
    private FormView openComparison() {
        return openComparison(false);
    }

    private FormView openComparison(boolean dark) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_listpricecomparison");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("sectionid", section.getPkValue());
        parameter.setCustomParam("sectionname", "S1");
        parameter.setCustomParam("bidproject", project.getPkValue());
        // The online-evaluation flag, dark flag and evaluation type are set here the way the
        // scoring form passes them.
        parameter.setCustomParam("isOnlineEval", Boolean.TRUE);
        parameter.setCustomParam("isDark", dark);
        parameter.setCustomParam("evaltype", "MULTI");
        return open(parameter);
    }

    private static List<String> supplierColumns(FormView form) {
        Map<String, Object> grid = form.getCustomControlMetas().get(0);
        // The first custom control must be the comparison grid. Only its dyn_column keys are
        // supplier columns, each reported as key=name.
        assertEquals("comparisoninformation", grid.get("id"));
        return ((List<?>) grid.get("columns")).stream().map(c -> (Map<?, ?>) c)
                .filter(c -> c.get("key").toString().startsWith("dyn_column"))
                .map(c -> c.get("key") + "=" + c.get("name")).sorted().collect(Collectors.toList());
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares with compareTo, so 800 and 800.00 count as equal despite different scales.
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void comparesTheSuppliersOfTheSectionWithTheLatestRetenderedPrices() {
        openedBid("0", false);
        gammaRetendered();
        FormView form = openComparison();

        assertEquals(java.util.Arrays.asList("dyn_column0=Alpha", "dyn_column1=Beta", "dyn_column2=Gamma"), supplierColumns(form));
        // Totals after the re-tender are 900, 1200 and 800. The minimum is 800 (Gamma), the
        // maximum 1200, and the average 2900 / 3 = 966.6666666667.
        assertAmount("3500", form.getModel().getValue("purchasingcontrolamount"));
        assertAmount("800", form.getModel().getValue("lowesttotalprice"));
        assertArrayEquals(new Object[]{gamma.getPkValue()}, (Object[]) form.getModel().getValue("minimumsupplier"));
        assertAmount("1200", form.getModel().getValue("maximumtotalprice"));
        assertAmount("966.6666666667", form.getModel().getValue("averagetotalprice"));

        DynamicObject bill = form.getModel().getDataEntity(true);
        DynamicObjectCollection summary = bill.getDynamicObjectCollection("price_summary");
        assertEquals(3, summary.size());
        assertAmount("800", summary.get(2).get("summary_tenderprice"));
        // Tax rates show as percentages: Gamma's re-tendered 0.06 reads 6, Alpha's 0.09 reads 9.
        assertAmount("6", summary.get(2).get("summary_taxrate"));
        assertAmount("9", summary.get(0).get("summary_taxrate"));

        DynamicObjectCollection rows = bill.getDynamicObjectCollection("comparisoninformation");
        assertEquals(2, rows.size());
        DynamicObject earthwork = rows.get(0);
        assertEquals("Earthwork", earthwork.getString("purentrycontent"));
        assertAmount("400", earthwork.get("dyn_column0"));
        assertAmount("500", earthwork.get("dyn_column1"));
        assertAmount("300", earthwork.get("dyn_column2"));
        assertAmount("500", earthwork.get("maximumprice"));
        assertAmount("300", earthwork.get("lowestprice"));
        // Earthwork is quoted at 400, 500 and the re-tendered 300, giving maximum 500, minimum 300
        // and average 1200 / 3 = 400.
        assertAmount("400", earthwork.get("avgprice"));
        // Gamma's Paving stays at its opened 550, because the clarification has no Paving line.
        assertAmount("550", rows.get(1).get("dyn_column2"));

        List<Object> parity = earthwork.getDynamicObjectCollection("parity").stream()
                .map(p -> p.getDynamicObject("parity_supplier").getPkValue()).collect(Collectors.toList());
        // Parity rows follow the column order of the suppliers, and Gamma's row carries the
        // re-tendered 300.
        assertEquals(java.util.Arrays.asList(alpha.getPkValue(), beta.getPkValue(), gamma.getPkValue()), parity);
        assertAmount("300", earthwork.getDynamicObjectCollection("parity").get(2).get("parity_inclutaxamount"));
        // In non-rate bidding the rate field is hidden, and without the dark flag so is the dark
        // name column.
        assertFalse(form.isVisible("lowestrate"));
        assertFalse(form.isVisible("summary_darkname"));
    }

    @Test
    void rateBiddingComparesTheCostRatesInPercent() {
        openedBid("0", true);
        gammaRetendered();
        FormView form = openComparison();

        Map<?, ?> column = (Map<?, ?>) ((List<?>) form.getCustomControlMetas().get(0).get("columns")).stream()
                .filter(c -> "dyn_column0".equals(((Map<?, ?>) c).get("key"))).findFirst().get();
        // In rate bidding the supplier columns use a percent mask.
        assertEquals("%", column.get("mask"));
        assertAmount("2", form.getModel().getValue("lowestrate"));
        assertArrayEquals(new Object[]{gamma.getPkValue()}, (Object[]) form.getModel().getValue("miniratesupplier"));
        assertAmount("5", form.getModel().getValue("maxrate"));
        // Rates are 0.03, 0.05 and the re-tendered 0.02. They show as 2 (Gamma) minimum, 5 maximum
        // and (3 + 5 + 2) / 3 = 3.33 average.
        assertAmount("3.33", form.getModel().getValue("avgrate"));

        DynamicObject earthwork = form.getModel().getDataEntity(true).getDynamicObjectCollection("comparisoninformation").get(0);
        // The grid cell keeps the raw rate 0.02, while the line statistics and parity rows show
        // percentages.
        assertAmount("0.02", earthwork.get("dyn_column2"));
        assertAmount("5", earthwork.get("informationmaxrate"));
        assertAmount("2", earthwork.get("informationlowestrate"));
        assertAmount("3.33", earthwork.get("informationavgrate"));
        assertAmount("2", earthwork.getDynamicObjectCollection("parity").get(2).get("parity_rate"));
        assertFalse(form.isVisible("lowesttotalprice"));
    }

    /** An audited decision of the buyer's org, audited that many days ago, whose final lines are Alpha's and Beta's. */
    private void decision(int daysAgo, DynamicObject material) {
        DynamicObject decision = record("bid_decision", "bidproject", project, "org", project.get("org"), "billstatus", "C",
                "auditdate", new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        DynamicObject decisionSection = row(decision, "bidsection", "sectionname", "S1");
        // Alpha is recommended and Beta is not. Only the recommended supplier's final line shows
        // up as a reference.
        row(decisionSection, "supplierentry", "supplier", alpha, "isrecommended", true);
        row(decisionSection, "supplierentry", "supplier", beta, "isrecommended", false);
        row(decisionSection, "supfinaldetail", "lpursupplier", alpha, "lmaterialid", material, "lqty", dec("2"),
                "linclutaxamount", dec("380"), "ltaxrate", dec("0.13"));
        row(decisionSection, "supfinaldetail", "lpursupplier", beta, "lmaterialid", material, "lqty", dec("2"),
                "linclutaxamount", dec("390"), "ltaxrate", dec("0.13"));
        SaveServiceHelper.save(new DynamicObject[]{decision});
    }

    @Test
    void materialBiddingShowsRecentAwardsOfTheMaterialWithinTheChosenDates() {
        openedBid("1", false);
        DynamicObject cement = record("bd_material", "name", "Cement");
        DynamicObject steel = record("bd_material", "name", "Steel");
        for (DynamicObject line : section.getDynamicObjectCollection("supplierdetail")) {
            // Earthwork lines become cement and Paving lines become steel, so each comparison row
            // carries one material.
            line.set("materialid", "Earthwork".equals(line.getString("purentrycontent")) ? cement : steel);
        }
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});
        decision(10, cement);
        decision(200, cement);
        decision(10, steel);
        FormView form = openComparison();

        DynamicObject cementRow = form.getModel().getDataEntity(true).getDynamicObjectCollection("comparisoninformation").get(0);
        assertEquals(cement.getPkValue(), cementRow.getDynamicObject("materialid").getPkValue());
        // No re-tender in this test, so Gamma's cement line keeps its opened 450.
        assertAmount("450", cementRow.get("dyn_column2"));
        DynamicObjectCollection references = cementRow.getDynamicObjectCollection("reference");
        // Of the two cement awards, only the one ten days old falls in the default date range, and
        // only Alpha's recommended line counts. The steel award belongs to the other row.
        assertEquals(1, references.size());
        assertEquals(alpha.getPkValue(), references.get(0).getDynamicObject("reference_supplier").getPkValue());
        // The award's 0.13 tax rate shows as 13, and the reference takes the project's name.
        assertAmount("13", references.get(0).get("reference_taxrate"));
        assertEquals("Roads", references.get(0).getString("reference_name"));

        Date start = (Date) form.getModel().getValue("startdate");
        form.getModel().setValue("startdate", new Date(System.currentTimeMillis() + 86400000L));
        // A start date after the end date is refused and the previous start date is put back.
        assertEquals(start, form.getModel().getValue("startdate"));
        assertEquals("开始时间不能晚于截止时间。", form.getNotifications().get(0));

        // Moving the end date to twenty days ago leaves the ten-day-old award outside the range,
        // so the cement row has no references.
        form.getModel().setValue("enddate", new Date(System.currentTimeMillis() - 20 * 86400000L));
        assertEquals(0, form.getModel().getDataEntity(true).getDynamicObjectCollection("comparisoninformation").get(0)
                .getDynamicObjectCollection("reference").size());
    }

    @Test
    void aDarkEvaluationShowsTheSuppliersOnlyByTheirDarkNames() {
        openedBid("0", false);
        DynamicObject darkRecord = record("bid_biddark", "bidopen", bidOpen.getPkValue());
        DynamicObject darkSection = row(darkRecord, "bidonlinesection", "onlinesectionname", "S1");
        // The dark-name record links each supplier of section S1 to a name that replaces its real
        // one on the form.
        row(darkSection, "onlinesupplierentry", "onlinesupplier", alpha, "onlinedarkname", "Bidder 1");
        row(darkSection, "onlinesupplierentry", "onlinesupplier", beta, "onlinedarkname", "Bidder 2");
        row(darkSection, "onlinesupplierentry", "onlinesupplier", gamma, "onlinedarkname", "Bidder 3");
        SaveServiceHelper.save(new DynamicObject[]{darkRecord});
        FormView form = openComparison(true);

        assertEquals(java.util.Arrays.asList("dyn_column0=Bidder 1", "dyn_column1=Bidder 2", "dyn_column2=Bidder 3"),
                supplierColumns(form));
        // Without a re-tender, Alpha (900) is lowest and Beta (1200) highest. Their dark names end
        // in a semicolon.
        assertEquals("Bidder 1;", form.getModel().getValue("minimumsupdarkname"));
        assertEquals("Bidder 2;", form.getModel().getValue("topsupdarkname"));
        assertEquals("Bidder 3", form.getModel().getDataEntity(true).getDynamicObjectCollection("price_summary").get(2)
                .getString("summary_darkname"));
        // With the dark flag on, all the fields and columns that name the real supplier are
        // hidden.
        assertFalse(form.isVisible("minimumsupplier") || form.isVisible("summary_supplier") || form.isVisible("parity_supplier"));
    }
}
