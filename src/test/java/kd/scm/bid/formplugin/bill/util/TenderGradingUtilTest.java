/*
 * Checks how TenderGradingUtil builds the tender grading grid and its dynamic fields from a stored
 * bid opening. The single test saves an opening with one technical expert, one commercial expert
 * and a currency of amount precision 2. It then builds the grid control and checks the column
 * groups and the price scale. Finally it registers fields on a fresh bid_tendergrading type and
 * inspects its tendergrading entry.
 */
package kd.scm.bid.formplugin.bill.util;

import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class TenderGradingUtilTest {

    @Test
    @SuppressWarnings("unchecked")
    void theReviewGridHasAColumnPerExpertOfEachKindAndPricesAtTheCurrencysScale() {
        TestHost.emptyStore();
        DynamicObject tech = record("bid_proficient", "name", "Tech expert");
        DynamicObject bus = record("bid_proficient", "name", "Business expert");
        // The precision of 2 is the value later expected as the scale of the tender price column.
        DynamicObject bidOpen = record("bid_bidopen", "currency", record("bd_currency", "name", "CNY", "amtprecision", 2));
        row(bidOpen, "bidopen_proficient", "proficient", tech, "proficient_technical", true, "proficient_commercial", false);
        row(bidOpen, "bidopen_proficient", "proficient", bus, "proficient_technical", false, "proficient_commercial", true);
        SaveServiceHelper.save(new DynamicObject[]{bidOpen});

        Map<String, Object> grid = new TenderGradingUtil().createTenderGradingAp((Long) bidOpen.getPkValue(), "bid").createControl();
        List<Map<String, Object>> columns = (List<Map<String, Object>>) grid.get("columns");
        // Indexing columns by key lets the test find each group without depending on column order.
        Map<String, Map<String, Object>> byKey = columns.stream().collect(Collectors.toMap(c -> (String) c.get("key"), c -> c));
        // Each group holds one column per expert of its kind, keyed by a prefix plus the expert's
        // primary key.
        assertEquals("[proficient_tech_" + tech.getPkValue() + "]", keys(byKey.get("techevalresultcollect")));
        assertEquals("[proficient_bus_" + bus.getPkValue() + "]", keys(byKey.get("busevalresultcollect")));
        assertEquals(2, ((Map<String, Object>) byKey.get("supplier_tenderprice").get("field")).get("scale"));

        MainEntityType type = new MainEntityType("bid_tendergrading");
        // The entry is added by hand so that the registered fields have an entry the test can read
        // them back from.
        type.getAllEntities().put("tendergrading", new EntryType("tendergrading"));
        new TenderGradingUtil().registerDynamicProps(type, (Long) bidOpen.getPkValue(), "bid");
        EntityType entry = type.getAllEntities().get("tendergrading");
        // A proficient_bus_ field exists for the technical expert's id as well, even though the
        // grid lists only the commercial expert under the business group. Its combo maps the value
        // "0" to the name shown.
        ComboProp expert = (ComboProp) entry.findField("proficient_bus_" + tech.getPkValue());
        assertEquals("不合格", expert.getItemByName("0"));
        assertNotNull(entry.findField("techevalresult"));
        // No expert has id 0, so no field is registered under that id.
        assertNull(entry.findField("proficient_tech_0"));
        // The key is the prefix, then the id, an underscore and the suffix: "proficient_tech_" + 5
        // + "_" + "9".
        assertEquals("proficient_tech_5_9", TenderGradingUtil.getEvalResultKey("proficient_tech_", 5L, "9"));
    }

    @SuppressWarnings("unchecked")
    private static String keys(Map<String, Object> group) {
        return ((List<Map<String, Object>>) group.get("columns")).stream().map(c -> (String) c.get("key")).collect(Collectors.toList()).toString();
    }
}
