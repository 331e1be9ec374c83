/*
 * Tests the chart built from the purchase-type report's rows. It runs the report, passes its rows
 * as JSON in "rowData" and opens the chart, then checks the field keys and North's cells. Here
 * `isleaf` is given as the strings "1" and "0". Default (001) has a row of 50 and is counted in
 * North's totals of 2 and 200, yet gets no field set; only Works has one.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidPurprojectTypeQingDataTest {

    @Test
    void chartHasAFieldSetPerLeafTypeAndTheReportRowsCells() {
        TestHost.emptyStore();
        DynamicObject north = record("bos_org", "name", "North");
        DynamicObject works = record("bid_purtype", "number", "002", "name", "Works", "isleaf", "1");
        DynamicObject other = record("bid_purtype", "number", "001", "name", "Default", "isleaf", "1");
        record("bid_purtype", "number", "003", "name", "All", "isleaf", "0");
        record("bid_report_data", "org", north, "purtype", works, "toltalfinalprice", new BigDecimal("150"), "decisionstatus", "crs");
        record("bid_report_data", "org", north, "purtype", other, "toltalfinalprice", new BigDecimal("50"), "decisionstatus", "crs");
        record("perm_grant", "user", RequestContext.get().getCurrUserId(), "org", OrgUnitServiceHelper.getRootOrgId(),
                "entity", "bid_purmenoy_purttype", "permitem", "47150e89000000ac");
        ReportShowParameter reportParameter = new ReportShowParameter();
        reportParameter.setFormId("bid_purmenoy_purttype");
        ReportView report = open(reportParameter);
        report.search();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_purprojecttype_chart");
        parameter.setCustomParam("appId", "bid");
        parameter.setCustomParam("rowData", JSON.toJSONString(report.getRows()));
        FormView chart = open(parameter);

        QingMeta meta = chart.getQingMeta();
        // Removing the Works pk from each key shows the chart's fields. These are three org
        // fields, using `totalprice` where the report uses `toltalfinalprice`, and four fields for
        // Works.
        assertEquals("[orgname, totalnumber, totalprice, tendernumber_, tenderperiod_, sumzhongmoney_, sumproperiod_]",
                meta.getColumns().stream().map(f -> f.getKey().replace(String.valueOf(works.getPkValue()), ""))
                        .collect(Collectors.toList()).toString());
        QingData data = chart.getQingData(0, 100);
        // The data index holds a `dataIndexLength` entry equal to the number of chart fields.
        assertEquals(meta.getColumns().size(), data.getDataindex().get("dataIndexLength"));
        Object[] row = data.getRows().get(0);
        // Works has 1 of 2 awards, 50, and 150 of 200, 75.
        assertEquals("North 2 200 1 50 150 75", meta.getColumns().stream()
                .map(f -> BidPurprojectModelListTest.number(row[data.getDataindex().get(f.getKey())])).collect(Collectors.joining(" ")));
    }
}
