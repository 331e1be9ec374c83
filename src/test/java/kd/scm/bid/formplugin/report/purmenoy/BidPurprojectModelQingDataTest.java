/*
 * Tests the chart built from the mode report's rows. It runs the report, serialises its rows into
 * "rowData" and opens the chart form, then checks the field names and the single org row. Default
 * (001) has no report data, and the 11 values compared show it gets no field set. The result is
 * three org fields plus four for Open and four for Invited.
 */
package kd.scm.bid.formplugin.report.purmenoy;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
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

class BidPurprojectModelQingDataTest {

    @Test
    void chartHasAFieldSetPerModeAndTheReportRowsButTheTotal() {
        TestHost.emptyStore();
        DynamicObject north = record("bos_org", "name", "North");
        record("bid_bidmode", "number", "001", "name", "Default");
        DynamicObject open = record("bid_bidmode", "number", "002", "name", "Open");
        DynamicObject invited = record("bid_bidmode", "number", "003", "name", "Invited");
        // North's totals are 2 awards and 200, with Open at 1 award (50%) and 150 (75%), and
        // Invited at 1 award (50%) and 50 (25%).
        record("bid_report_data", "org", north, "purmode", open, "toltalfinalprice", new BigDecimal("150"), "decisionstatus", "crs");
        record("bid_report_data", "org", north, "purmode", invited, "toltalfinalprice", new BigDecimal("50"), "decisionstatus", "crs");
        record("perm_grant", "user", RequestContext.get().getCurrUserId(), "org", OrgUnitServiceHelper.getRootOrgId(),
                "entity", "bid_purmenoy_purttype", "permitem", "47150e89000000ac");
        ReportShowParameter reportParameter = new ReportShowParameter();
        reportParameter.setFormId("bid_purproject_model");
        ReportView report = open(reportParameter);
        report.search();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_purprojectmodel_chart");
        parameter.setCustomParam("appId", "bid");
        parameter.setCustomParam("rowData", JSON.toJSONString(report.getRows()));
        FormView chart = open(parameter);

        QingMeta meta = chart.getQingMeta();
        // Each mode field's name is the mode name, an underscore and a fixed label, and the labels
        // are compared literally. Only the first seven fields are checked here.
        assertEquals(Arrays.asList("采购组织", "招标总次数", "累计中标总金额", "Open_招标总次数", "Open_次数占比（%）", "Open_累计中标总金额",
                "Open_金额占比（%）"), meta.getColumns().stream().limit(7).map(f -> f.getName().getLocaleValue()).collect(Collectors.toList()));

        QingData data = chart.getQingData(0, 100);
        // The report's total row does not reach the chart, so North is the only data row.
        assertEquals(1, data.getRows().size());
        Object[] row = data.getRows().get(0);
        // Walks every chart field in order and looks up its cell by key, so the joined text also
        // fixes the field order.
        assertEquals("North 2 200 1 50 150 75 1 50 50 25", meta.getColumns().stream()
                .map(f -> BidPurprojectModelListTest.number(row[data.getDataindex().get(f.getKey())])).collect(Collectors.joining(" ")));
    }
}
