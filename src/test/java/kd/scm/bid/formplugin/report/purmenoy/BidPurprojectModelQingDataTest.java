package kd.scm.bid.formplugin.report.purmenoy;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class BidPurprojectModelQingDataTest {

    @Test
    void chartHasAFieldSetPerModeAndTheReportRowsButTheTotal() {
        TestHost.emptyStore();
        record("bid_bidmode", "number", "001", "name", "Default");
        DynamicObject open = record("bid_bidmode", "number", "002", "name", "Open");
        Map<String, Object> north = new LinkedHashMap<>();
        north.put("orgname", "North");
        north.put("totalnumber", 2);
        north.put("totalprice", 150);
        north.put("tendernumber_" + open.getPkValue(), 1);
        north.put("org", 7);
        Map<String, Object> total = new LinkedHashMap<>();
        total.put("orgname", "合计");
        total.put("totalnumber", 2);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_purprojectmodel_chart");
        parameter.setCustomParam("appId", "bid");
        parameter.setCustomParam("rowData", JSON.toJSONString(Arrays.asList(north, total)));
        FormView chart = open(parameter);

        QingMeta meta = chart.getQingMeta();
        assertEquals(Arrays.asList("采购组织", "招标总次数", "累计中标总金额", "Open_招标总次数", "Open_次数占比（%）", "Open_累计中标总金额",
                "Open_金额占比（%）"), meta.getColumns().stream().map(f -> f.getName().getLocaleValue()).collect(Collectors.toList()));

        QingData data = chart.getQingData(0, 100);
        List<Object[]> rows = data.getRows();
        assertEquals(1, rows.size());
        Map<String, Integer> index = data.getDataindex();
        assertEquals("North 2 150 1", rows.get(0)[index.get("orgname")] + " " + rows.get(0)[index.get("totalnumber")] + " "
                + rows.get(0)[index.get("totalprice")] + " " + rows.get(0)[index.get("tendernumber_" + open.getPkValue())]);
    }
}
