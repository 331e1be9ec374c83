/*
 * Tests the chart form that rebuilds report rows passed as JSON in the custom parameter "rowData".
 * The rows are one org row and a total row whose `orgname` is 合计. The chart defines 15 columns,
 * keeps only the org row, and shows the mode's multilingual name as its zh_CN value.
 */
package kd.scm.bid.formplugin.report.efficiencydetail;

import static kd.scm.bid.formplugin.TestHost.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.qing.QingData;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

class BidEfficiencyPurModeQingDataTest {

    @Test
    void chartTakesTheRowsInTheUsersLanguageButTheTotal() {
        Map<String, Object> name = new LinkedHashMap<>();
        // The name map carries two languages, and the expected value shows that the chart used the
        // zh_CN entry.
        name.put("zh_CN", "公开招标");
        name.put("en_US", "Open tender");
        Map<String, Object> purmode = new LinkedHashMap<>();
        purmode.put("name", name);
        Map<String, Object> north = new LinkedHashMap<>();
        north.put("orgname", "North");
        north.put("purmode", purmode);
        north.put("avgperiod", 12);
        Map<String, Object> total = new LinkedHashMap<>();
        // The total row has only `orgname` and is left out of the chart data, which is why a
        // single row remains.
        total.put("orgname", "合计");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_efficiencypurmode_chart");
        parameter.setCustomParam("rowData", JSON.toJSONString(Arrays.asList(north, total)));
        FormView chart = open(parameter);

        assertEquals(15, chart.getQingMeta().getColumns().size());
        QingData data = chart.getQingData(0, 100);
        List<Object[]> rows = data.getRows();
        assertEquals(1, rows.size());
        // Each cell is found through `getDataindex`, which maps a column key to its position in
        // the row array.
        assertEquals("North 公开招标 12", rows.get(0)[data.getDataindex().get("orgname")] + " "
                + rows.get(0)[data.getDataindex().get("purmode")] + " " + rows.get(0)[data.getDataindex().get("avgperiod")]);
        // A start row of 101 lies past the single row, and the chart then returns null rows rather
        // than an empty list.
        assertNull(chart.getQingData(101, 100).getRows());
    }
}
