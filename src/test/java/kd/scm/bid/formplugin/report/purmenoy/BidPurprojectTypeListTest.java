/*
 * Tests the report that groups awards per purchasing org under one column group per purchase type,
 * then filters by type and currency. Works (002) and Goods (003) are leaf types with data. Default
 * (001) is a leaf without data, and All is not a leaf; neither gets a column. All awards are in
 * Yen, whose `amtprecision` is 0, and after filtering the amount column takes that as its scale.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidPurprojectTypeListTest {

    @Test
    void reportGroupsLeafTypesAndFiltersByTypeWithTheCurrencyScale() {
        TestHost.emptyStore();
        DynamicObject north = record("bos_org", "name", "North");
        DynamicObject south = record("bos_org", "name", "South");
        DynamicObject works = record("bid_purtype", "number", "002", "name", "Works", "isleaf", true);
        DynamicObject goods = record("bid_purtype", "number", "003", "name", "Goods", "isleaf", true);
        record("bid_purtype", "number", "001", "name", "Default", "isleaf", true);
        record("bid_purtype", "number", "004", "name", "All", "isleaf", false);
        // With `amtprecision` 0 the amount column's scale becomes 0, while the share values still
        // show two decimals, such as 71.43.
        DynamicObject yen = record("bd_currency", "name", "Yen", "amtprecision", 0);
        record("bid_report_data", "org", north, "purtype", works, "currency", yen, "toltalfinalprice", new BigDecimal("100"), "decisionstatus", "crs");
        record("bid_report_data", "org", north, "purtype", goods, "currency", yen, "toltalfinalprice", new BigDecimal("40"), "decisionstatus", "crs");
        record("bid_report_data", "org", south, "purtype", works, "currency", yen, "toltalfinalprice", new BigDecimal("60"), "decisionstatus", "crs");
        record("perm_grant", "user", RequestContext.get().getCurrUserId(), "org", OrgUnitServiceHelper.getRootOrgId(),
                "entity", "bid_purmenoy_purttype", "permitem", "47150e89000000ac");
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("bid_purmenoy_purttype");
        ReportView report = open(parameter);

        report.search();
        assertEquals("[Works, Goods]", report.getColumns().stream().map(c -> c.getCaption().getLocaleValue()).collect(Collectors.toList()).toString());
        // North: Works 100 of 140 is 71.43 and Goods 40 of 140 is 28.57. The total row has Works 2
        // of 3 awards, 66.67, and 160 of 200, 80.
        assertEquals(Arrays.asList("North 2 140 | 1 50 100 71.43 | 1 50 40 28.57", "South 1 60 | 1 100 60 100 | 0 0 0 0",
                "合计 3 200 | 2 66.67 160 80 | 1 33.33 40 20"), report.getRows().stream()
                .map(row -> BidPurprojectModelListTest.row(row, works.getPkValue(), goods.getPkValue())).collect(Collectors.toList()));

        // The type filter is an "in" list of purchase-type pks, and the currency filter compares a
        // single pk with "=".
        report.getQueryParam().getFilter().getFilterItems().add(new FilterItemInfo("bidpurtype.id", Arrays.asList(goods.getPkValue()), "in"));
        report.getQueryParam().getFilter().getFilterItems().add(new FilterItemInfo("currencycolum.id", yen.getPkValue(), "="));
        report.search();
        // Only North's Goods award of 40 passes both filters, and South, which has no Goods, drops
        // out.
        assertEquals(Arrays.asList("North 1 40", "合计 1 40"), report.getRows().stream().map(BidPurprojectModelListTest::row).collect(Collectors.toList()));
        assertEquals(1, report.getColumns().size());
        // Child index 2 of the group is the amount column, keyed by `sumzhongmoney_` plus the type
        // pk.
        AbstractReportColumn amount = ((ReportColumnGroup) report.getColumns().get(0)).getChildren().get(2);
        assertEquals("sumzhongmoney_" + goods.getPkValue() + " 0", amount.getFieldKey() + " " + ((ReportColumn) amount).getScale());
    }
}
