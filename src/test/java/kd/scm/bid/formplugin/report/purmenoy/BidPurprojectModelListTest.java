/*
 * Tests the report that counts and sums awarded amounts per purchasing org, with one column group
 * per bid mode. The data has North with Open 100 and Invited 50, and South with Open 30 plus a
 * "draft" row of 70. East has Open 0. All rows except South's 70 have status "crs". Rows are read
 * through `row` and `number`, which turn each report row into text such as "North 2 150 | …". The
 * other report tests reuse both helpers. Results depend on `perm_grant` records: without one no
 * org is counted, and a grant at the root org lets every org in.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidPurprojectModelListTest {

    private DynamicObject north;
    private DynamicObject south;
    private DynamicObject open;
    private DynamicObject invited;
    private ReportView report;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        north = record("bos_org", "name", "North");
        south = record("bos_org", "name", "South");
        invited = record("bid_bidmode", "number", "003", "name", "Invited");
        open = record("bid_bidmode", "number", "002", "name", "Open");
        // North's share figures: count share 1 of 2 is 50 and amount share 100 of 150 is 66.67,
        // while Invited gets 50 and 33.33.
        record("bid_report_data", "org", north, "purmode", open, "toltalfinalprice", new BigDecimal("100"), "decisionstatus", "crs");
        record("bid_report_data", "org", north, "purmode", invited, "toltalfinalprice", new BigDecimal("50"), "decisionstatus", "crs");
        record("bid_report_data", "org", south, "purmode", open, "toltalfinalprice", new BigDecimal("30"), "decisionstatus", "crs");
        // This is the only "draft" row, and it is not counted: South shows 1 award of 30, not 2 of
        // 100.
        record("bid_report_data", "org", south, "purmode", open, "toltalfinalprice", new BigDecimal("70"), "decisionstatus", "draft");
        // An org whose total amount is 0 gets a null amount share, while its count share is still
        // 100.
        record("bid_report_data", "org", record("bos_org", "name", "East"), "purmode", open, "toltalfinalprice", BigDecimal.ZERO, "decisionstatus", "crs");
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("bid_purproject_model");
        report = open(parameter);
    }

    @Test
    void reportCountsAndSumsAwardsPerOrgWithAGroupPerMode() {
        grant(OrgUnitServiceHelper.getRootOrgId());
        report.search();

        // The total row sums the counted rows: 4 awards and 180, Open 3 of 4 is 75 and 130 of 180
        // is 72.22. A mode with no awards shows zeros for an org with an amount, as South does for
        // Invited.
        assertEquals(Arrays.asList("North 2 150 | 1 50 100 66.67 | 1 50 50 33.33", "South 1 30 | 1 100 30 100 | 0 0 0 0",
                "East 1 0 | 1 100 0 null | 0 0 0 null", "合计 4 180 | 3 75 130 72.22 | 1 25 50 27.78"), report.getRows().stream()
                .map(row -> row(row, open.getPkValue(), invited.getPkValue())).collect(Collectors.toList()));
        List<AbstractReportColumn> groups = report.getColumns();
        // Open (002) is listed before Invited (003) even though Invited was recorded first.
        assertEquals("Open Invited", groups.get(0).getCaption().getLocaleValue() + " " + groups.get(1).getCaption().getLocaleValue());
        List<String> keys = ((ReportColumnGroup) groups.get(0)).getChildren().stream().map(AbstractReportColumn::getFieldKey)
                .collect(Collectors.toList());
        // Each group's child columns are keyed by a fixed prefix followed by the mode's pk.
        assertEquals(Arrays.asList("tendernumber_", "tenderperiod_", "sumzhongmoney_", "sumproperiod_").stream()
                .map(prefix -> prefix + open.getPkValue()).collect(Collectors.toList()), keys);
    }

    @Test
    void orgAndModeFiltersNarrowRowsAndColumns() {
        grant(OrgUnitServiceHelper.getRootOrgId());
        // The org filter is an "in" list of pks, and the mode filter compares the mode name with
        // "=".
        report.getQueryParam().getFilter().getFilterItems().add(new FilterItemInfo("orgfilter.id", Arrays.asList(north.getPkValue()), "in"));
        report.getQueryParam().getFilter().getFilterItems().add(new FilterItemInfo("bidmode.name", "Invited", "="));
        report.search();

        // Only North's Invited award of 50 remains, and the total row repeats it. Only one column
        // group survives the mode filter.
        assertEquals(Arrays.asList("North 1 50", "合计 1 50"), rows());
        assertEquals(1, report.getColumns().size());
        assertEquals("Invited", report.getColumns().get(0).getCaption().getLocaleValue());
    }

    @Test
    void withoutAllOrgsOnlyPermittedOrgsAreCounted() {
        report.search();
        assertTrue(rows().isEmpty());
        grant((Long) south.getPkValue());
        report.search();

        // A grant at South alone yields South's single counted award of 30 plus the total row.
        assertEquals(Arrays.asList("South 1 30", "合计 1 30"), rows());
    }

    private static void grant(Long org) {
        // Records a grant for the current user at the given org on `bid_purmenoy_purttype`. The
        // same entity is used by the mode report as well as the type report.
        record("perm_grant", "user", RequestContext.get().getCurrUserId(), "org", org,
                "entity", "bid_purmenoy_purttype", "permitem", "47150e89000000ac");
    }

    private List<String> rows() {
        // Calls `row` with no group ids, so each string holds only the org, count and amount.
        return report.getRows().stream().map(BidPurprojectModelListTest::row).collect(Collectors.toList());
    }

    /** Org, count and amount, then per group: count, count share, amount, amount share. */
    static String row(Map<String, Object> row, Object... groupIds) {
        StringBuilder text = new StringBuilder(row.get("orgname") + " " + row.get("totalnumber") + " " + number(row.get("toltalfinalprice")));
        for (Object id : groupIds) {
            text.append(" |");
            for (String prefix : Arrays.asList("tendernumber_", "tenderperiod_", "sumzhongmoney_", "sumproperiod_")) {
                text.append(' ').append(number(row.get(prefix + id)));
            }
        }
        return text.toString();
    }

    static String number(Object value) {
        // Strips trailing zeros from a `BigDecimal`, so 150.00 prints as "150". Any other value
        // goes through `String.valueOf`, so null prints as "null".
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }
}
