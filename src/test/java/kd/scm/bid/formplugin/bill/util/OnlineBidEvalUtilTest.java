/*
 * Checks that OnlineBidEvalUtil writes an expert's item scores and a supplier's technical,
 * commercial and total scores onto a stored online evaluation bill, and that it accepts scores up
 * to 100. setUp saves one bill whose single section has one technical item, one commercial item
 * and one supplier. grid renders the score grid as a JSON string keyed by that section's id. Both
 * util methods take that map together with the app id "bid". A second save is expected to replace
 * the earlier item details, not add to them.
 */
package kd.scm.bid.formplugin.bill.util;

import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class OnlineBidEvalUtilTest {

    private DynamicObject acme;
    private DynamicObject eval;
    private DynamicObject section;

    @BeforeEach
    void setUp() {
        // Clears the in-memory store so each test sees only the records built here.
        TestHost.emptyStore();
        acme = record("bd_supplier", "name", "Acme", "number", "S01");
        eval = record("bid_onlinebideval", "billno", "O-1");
        section = row(eval, "bidsection", "sectionname", "A");
        row(section, "evalitementry", "evalitem", 1L, "itemtype", "TECHNICAL");
        // Item 2 is the one whose score the test later reads back as the commercial score.
        row(section, "evalitementry", "evalitem", 2L, "itemtype", "BUSSINESS");
        row(section, "supplierentry", "supplier", acme);
        SaveServiceHelper.save(new DynamicObject[]{eval});
    }

    /** The grid: technical item, its subtotal, commercial item, its subtotal, the total. */
    private Map<Long, String> grid(String technicalScore) {
        // The supplier id goes into the JSON as a bare number. The column names carry the suffix
        // s01, which is the supplier number S01 in lower case.
        String id = String.valueOf(acme.getPkValue());
        // Only the two item rows carry evalitemid, so five rows yield two score details. The
        // technical score fills both the item row and its subtotal row. The commercial score stays
        // at 30 and the total at 90 whatever is passed, so grid("65.00") still reports a total of
        // 90.
        String json = "[{\"evalitemid\": 1, \"supplierid_s01\": " + id + ", \"suppscore_s01\": " + technicalScore + "},"
                + "{\"supplierid_s01\": " + id + ", \"suppscore_s01\": " + technicalScore + "},"
                + "{\"evalitemid\": 2, \"supplierid_s01\": " + id + ", \"suppscore_s01\": 30.00},"
                + "{\"supplierid_s01\": " + id + ", \"suppscore_s01\": 30.00},"
                + "{\"supplierid_s01\": " + id + ", \"suppscore_s01\": 90.00}]";
        // The map is keyed by the section's primary key, which is how the util finds the section
        // to write to.
        return Collections.singletonMap((Long) section.getPkValue(), json);
    }

    @Test
    void theExpertsItemScoresAndTheSuppliersTotalsAreSaved() {
        // This first save uses a technical score of 60.
        new OnlineBidEvalUtil().saveOnlineBidEvalScoreData(grid("60.00"), "bid");
        DynamicObject saved = stored("bid_onlinebideval", eval.getPkValue()).getDynamicObjectCollection("bidsection").get(0);
        assertEquals(2, saved.getDynamicObjectCollection("scoredetail").size());
        // compareTo is used instead of equals because BigDecimal.equals treats 30 and 30.00 as
        // unequal. Detail index 1 is the commercial item.
        assertEquals(0, new BigDecimal("30").compareTo(saved.getDynamicObjectCollection("scoredetail").get(1).getBigDecimal("score")));
        DynamicObject total = saved.getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(0, new BigDecimal("60").compareTo(total.getBigDecimal("technicalscore")));
        assertEquals(0, new BigDecimal("30").compareTo(total.getBigDecimal("commercialscore")));
        // 90 is the value taken from the grid's total row, and it also equals 60 + 30.
        assertEquals(0, new BigDecimal("90").compareTo(total.getBigDecimal("totalscore")));

        // Saving again with 65 must leave the detail count at 2 and change the first detail. This
        // shows the earlier details are replaced rather than appended.
        new OnlineBidEvalUtil().saveOnlineBidEvalScoreData(grid("65.00"), "bid");
        saved = stored("bid_onlinebideval", eval.getPkValue()).getDynamicObjectCollection("bidsection").get(0);
        assertEquals(2, saved.getDynamicObjectCollection("scoredetail").size());
        assertEquals(0, new BigDecimal("65").compareTo(saved.getDynamicObjectCollection("scoredetail").get(0).getBigDecimal("score")));
    }

    @Test
    void aScoreAboveAHundredIsRefused() {
        // The bound is inclusive: 100.00 passes and 100.01 is refused. The commercial score of 30
        // and the total of 90 are the same in both grids.
        assertTrue(new OnlineBidEvalUtil().checkScopeOnlineBidEvalScoreData(grid("100.00"), "bid"));
        assertFalse(new OnlineBidEvalUtil().checkScopeOnlineBidEvalScoreData(grid("100.01"), "bid"));
    }
}
