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
        record("bid_report_data", "org", north, "purmode", open, "toltalfinalprice", new BigDecimal("100"), "decisionstatus", "crs");
        record("bid_report_data", "org", north, "purmode", invited, "toltalfinalprice", new BigDecimal("50"), "decisionstatus", "crs");
        record("bid_report_data", "org", south, "purmode", open, "toltalfinalprice", new BigDecimal("30"), "decisionstatus", "crs");
        record("bid_report_data", "org", south, "purmode", open, "toltalfinalprice", new BigDecimal("70"), "decisionstatus", "draft");
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("bid_purproject_model");
        report = open(parameter);
    }

    @Test
    void reportCountsAndSumsAwardsPerOrgWithAGroupPerMode() {
        grant(OrgUnitServiceHelper.getRootOrgId());
        report.search();

        assertEquals(Arrays.asList("North 2 150", "South 1 30", "null 0 0"), rows());
        List<AbstractReportColumn> groups = report.getColumns();
        assertEquals("Open Invited", groups.get(0).getCaption().getLocaleValue() + " " + groups.get(1).getCaption().getLocaleValue());
        List<String> keys = ((ReportColumnGroup) groups.get(0)).getChildren().stream().map(AbstractReportColumn::getFieldKey)
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("tendernumber_", "tenderperiod_", "sumzhongmoney_", "sumproperiod_").stream()
                .map(prefix -> prefix + open.getPkValue()).collect(Collectors.toList()), keys);
    }

    @Test
    void orgAndModeFiltersNarrowRowsAndColumns() {
        grant(OrgUnitServiceHelper.getRootOrgId());
        report.getQueryParam().getFilter().getFilterItems().add(new FilterItemInfo("orgfilter.id", Arrays.asList(north.getPkValue()), "in"));
        report.getQueryParam().getFilter().getFilterItems().add(new FilterItemInfo("bidmode.name", "Invited", "="));
        report.search();

        assertEquals(Arrays.asList("North 1 50", "null 0 0"), rows());
        assertEquals(1, report.getColumns().size());
        assertEquals("Invited", report.getColumns().get(0).getCaption().getLocaleValue());
    }

    @Test
    void withoutAllOrgsOnlyPermittedOrgsAreCounted() {
        report.search();
        assertTrue(rows().isEmpty());
        grant((Long) south.getPkValue());
        report.search();

        assertEquals(Arrays.asList("South 1 30", "null 0 0"), rows());
    }

    private static void grant(Long org) {
        record("perm_grant", "user", RequestContext.get().getCurrUserId(), "org", org,
                "entity", "bid_purmenoy_purttype", "permitem", "47150e89000000ac");
    }

    private List<String> rows() {
        return report.getRows().stream().map(BidPurprojectModelListTest::row).collect(Collectors.toList());
    }

    static String row(Map<String, Object> row) {
        return row.get("orgname") + " " + row.get("totalnumber") + " " + new BigDecimal(String.valueOf(row.get("toltalfinalprice"))).stripTrailingZeros().toPlainString();
    }
}
