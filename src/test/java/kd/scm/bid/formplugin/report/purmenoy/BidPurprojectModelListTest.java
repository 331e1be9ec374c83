package kd.scm.bid.formplugin.report.purmenoy;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidPurprojectModelListTest {

    @Test
    void scratch() {
        TestHost.emptyStore();
        DynamicObject north = record("bos_org", "name", "North");
        DynamicObject south = record("bos_org", "name", "South");
        DynamicObject open = record("bid_bidmode", "number", "002", "name", "Open");
        DynamicObject invited = record("bid_bidmode", "number", "003", "name", "Invited");
        record("bid_report_data", "org", north, "purmode", open, "toltalfinalprice", new BigDecimal("100"), "decisionstatus", "crs");
        record("bid_report_data", "org", north, "purmode", invited, "toltalfinalprice", new BigDecimal("50"), "decisionstatus", "crs");
        record("bid_report_data", "org", south, "purmode", open, "toltalfinalprice", new BigDecimal("30"), "decisionstatus", "crs");
        record("perm_grant", "user", RequestContext.get().getCurrUserId(), "org", OrgUnitServiceHelper.getRootOrgId(),
                "entity", "bid_purmenoy_purttype", "permitem", "47150e89000000ac");
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("bid_purproject_model");
        ReportView report = open(parameter);
        report.search();
        System.out.println(report.getRows());
        report.getColumns().forEach(c -> System.out.println(c.getFieldKey() + " " + c.getCaption().getLocaleValue()));
    }
}
