/*
 * Opens the entry-field picker on the bid evaluation entity. It checks the fields listed for an
 * entry, the rows returned on confirm, the fixed list for the score-detail entry, and the tips
 * shown with no entry or no selection. Fields already chosen arrive in entryFieldExist as a JSON
 * array of keys.
 */
package kd.scm.bid.formplugin.basedata;

import static kd.scm.bid.formplugin.TestHost.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class EntityEntryFieldF7PluginTest {

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
    }

    @Test
    void listsTheEntryFieldsLeftAndReturnsTheChosenOnes() {
        // supplier is passed as already chosen and is expected to be missing from the list.
        FormView picker = picker("bidevaluationentry", "[\"supplier\"]");
        assertEquals(Arrays.asList("technicalscore", "commercialscore"), fieldKeys(picker));

        EntryGrid grid = picker.getControl("fieldEntry");
        // Row 1 is commercialscore, so the returned list holds that one field with its key and
        // caption.
        grid.selectRows(1);
        picker.clickToolbarItem("bar_confirm");
        assertTrue(picker.isClosed());
        @SuppressWarnings("unchecked")
        List<DynamicObject> chosen = (List<DynamicObject>) picker.getReturnData();
        assertEquals("commercialscore", chosen.get(0).getString("fieldkey"));
        assertEquals("商务得分", chosen.get(0).getString("fieldname"));
    }

    @Test
    void scoreDetailEntryAddsTheScoreDetailFieldsEveryTime() {
        List<String> expected = Arrays.asList("proficient", "section", "supplier", "technical", "commercial",
                "technicalscore", "commercialscore");
        // The text "null" and an absent param both give the full list, supplier included.
        assertEquals(expected, fieldKeys(picker("bidevalscoredetail", "null")));
        assertEquals(expected, fieldKeys(picker("bidevalscoredetail", null)));
    }

    @Test
    void withoutAnEntryOrASelectionItOnlyTips() {
        // With no entry key, the picker shows a tip and lists nothing.
        FormView picker = picker(null, null);
        assertEquals("请先选择分类，在进行字段选择。", picker.getNotifications().get(0));
        assertTrue(fieldKeys(picker).isEmpty());

        picker = picker("bidsection", null);
        // Confirming with nothing selected shows a tip, keeps the picker open and returns nothing.
        picker.clickToolbarItem("bar_confirm");
        assertEquals("请选择数据。", picker.getNotifications().get(0));
        assertFalse(picker.isClosed());
        assertNull(picker.getReturnData());
    }

    private static FormView picker(String entryKey, String entryFieldExist) {
        // entityKey, entryKey and entryFieldExist are passed as the custom params the picker
        // reads.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_entityentryfield");
        parameter.setCustomParam("entityKey", "bid_bidevaluation");
        parameter.setCustomParam("entryKey", entryKey);
        parameter.setCustomParam("entryFieldExist", entryFieldExist);
        return open(parameter);
    }

    private static List<String> fieldKeys(FormView picker) {
        // Keys are read from the model's fieldEntry rows in order, so the assertions check order
        // as well.
        return picker.getModel().getDataEntity(true).getDynamicObjectCollection("fieldEntry").stream()
                .map(row -> row.getString("fieldkey")).collect(Collectors.toList());
    }
}
