package kd.scm.bid.formplugin.report.purmenoy;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.QingData;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class BidPurprojectTypeQingDataTest {

    @Test
    void chartHasAFieldSetPerLeafTypeAndTheRowsCells() {
        TestHost.emptyStore();
        DynamicObject works = record("bid_purtype", "number", "002", "name", "Works", "isleaf", "1");
        record("bid_purtype", "number", "001", "name", "Default", "isleaf", "1");
        record("bid_purtype", "number", "003", "name", "All", "isleaf", "0");
        Map<String, Object> north = new LinkedHashMap<>();
        north.put("orgname", "North");
        north.put("sumzhongmoney_" + works.getPkValue(), 150);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_purprojecttype_chart");
        parameter.setCustomParam("appId", "bid");
        parameter.setCustomParam("rowData", JSON.toJSONString(Arrays.asList(north)));
        FormView chart = open(parameter);

        assertEquals("[orgname, totalnumber, totalprice, tendernumber_, tenderperiod_, sumzhongmoney_, sumproperiod_]",
                chart.getQingMeta().getColumns().stream().map(f -> f.getKey().replace(String.valueOf(works.getPkValue()), ""))
                        .collect(Collectors.toList()).toString());
        QingData data = chart.getQingData(0, 100);
        assertEquals(150, data.getRows().get(0)[data.getDataindex().get("sumzhongmoney_" + works.getPkValue())]);
    }
}
