/*
 * Opens the final-detail picker over a stored decision bill and checks which supfinaldetail rows
 * it lists and what confirming it returns. setUp stores a decision with section S1 holding Cable
 * and Pipe rows, and section S2 holding another Cable row. picker() passes the decision, the S1
 * section id and a joined list of detail ids, so only the named rows of S1 are expected to appear.
 */
package kd.scm.bid.formplugin.bill;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidSupFinalDetailFormPluginTest {

    private DynamicObject decision;
    private DynamicObject section;
    private DynamicObject unit;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        unit = record("bd_measureunits", "name", "m");
        decision = record("bid_decision", "billstatus", "D");
        section = row(decision, "bidsection", "sectionname", "S1");
        // Only this row carries a unit and a tax rate; the first test checks that both are carried
        // over.
        row(section, "supfinaldetail", "lpurentrycontent", "Cable", "lbaseunit", unit, "ltaxrate", new BigDecimal("0.13"));
        row(section, "supfinaldetail", "lpurentrycontent", "Pipe");
        row(row(decision, "bidsection", "sectionname", "S2"), "supfinaldetail", "lpurentrycontent", "Cable");
        SaveServiceHelper.save(new DynamicObject[]{decision});
        // section is read back from the saved decision so that it and its rows are the objects
        // whose keys picker() and the tests pass on.
        section = decision.getDynamicObjectCollection("bidsection").get(0);
    }

    /**
     * sectionId is sent as a string while decisionId keeps its own type; isMaterialpur true and
     * isratebidding false fix which kind of evaluation the picker treats this as.
     */
    private FormView picker(Object... detailIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_supfinaldetail");
        parameter.setCustomParam("decisionId", decision.getPkValue());
        parameter.setCustomParam("sectionId", section.getPkValue().toString());
        StringBuilder ids = new StringBuilder();
        for (Object id : detailIds) {
            // Ids are joined with "###" and no leading separator: ids 11 and 12 give "11###12",
            // and no ids give an empty string.
            ids.append(ids.length() == 0 ? "" : "###").append(id);
        }
        parameter.setCustomParam("detailEntryIds", ids.toString());
        parameter.setCustomParam("isMaterialpur", true);
        parameter.setCustomParam("isratebidding", false);
        return open(parameter);
    }

    @Test
    void pickerListsTheNamedRowsOfTheSectionWithTheirUnitAndRateInPercent() {
        DynamicObject cable = section.getDynamicObjectCollection("supfinaldetail").get(0);
        // Only Cable's id is named, so one row is expected even though S1 has two and S2 one. Its
        // 0.13 rate is shown as 13, and purdetailid points back at the source row.
        FormView picker = picker(cable.getPkValue());
        assertEquals(1, picker.getModel().getEntryRowCount("entryentity"));
        DynamicObject shown = picker.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(unit.getPkValue(), shown.getDynamicObject("baseunit").getPkValue());
        assertEquals(0, new BigDecimal("13").compareTo(shown.getBigDecimal("taxrate")));
        assertEquals(cable.getPkValue(), shown.get("purdetailid"));
    }

    @Test
    void confirmingWithoutARowChosenReturnsNothing() {
        // The Pipe row is listed but never selected, so btnok shows the "select one row" message
        // (请选择一条数据操作) and no data is returned to the caller.
        FormView picker = picker(section.getDynamicObjectCollection("supfinaldetail").get(1).getPkValue());
        picker.invokeOperation("btnok");
        assertEquals("请选择一条数据操作。", picker.getNotifications().get(0));
        assertNull(picker.getReturnData());
    }
}
