/*
 * Checks the common list filter. A bill list hides rows whose billstatus is "NOT_SHOW" and rows
 * tagged with another app's entity type, while a base data list keeps "NOT_SHOW" rows. The bid
 * mode column of the filter panel offers only this app's modes. Every list is opened through list,
 * which passes a blank bidproject.
 */
package kd.scm.bid.formplugin.bill.util;

import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.scm.bid.formplugin.TestHost;

class CommonFilterPluginTest {

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
    }

    private static ListView list(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        // The cancel list is opened from a project; a blank one lists the cancels of all projects.
        parameter.setCustomParam("bidproject", "");
        return open(parameter);
    }

    private static List<String> names(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    @Test
    void aBillListHidesNotShowRowsAndTheOtherAppsRows() {
        // Of the three cancels, only "Shown" has neither a "NOT_SHOW" status nor the
        // "rebm_projectcancel" entity type.
        record("bid_projectcancel", "name", "Shown", "billstatus", "C");
        record("bid_projectcancel", "name", "Hidden", "billstatus", "NOT_SHOW");
        record("bid_projectcancel", "name", "Estate", "billstatus", "C", "entitytypeid", "rebm_projectcancel");
        assertEquals("[Shown]", names(list("bid_projectcancel").getRows()).toString());
    }

    @Test
    void baseDataListsKeepNotShowRows() {
        // The same "NOT_SHOW" status that hides a bill row is kept on this base data list.
        record("bid_proficienttype", "name", "Civil", "billstatus", "NOT_SHOW");
        assertEquals("[Civil]", names(list("bid_proficienttype").getRows()).toString());
    }

    @Test
    void theBidModeColumnOfTheFilterPanelOffersOnlyTheAppsModes() {
        record("bid_bidmode", "name", "Open tender");
        record("bid_bidmode", "name", "Estate tender", "entitytypeid", "rebm_bidmode");
        // The filter panel's items for bidmode.name drop the mode tagged "rebm_bidmode", as the F7
        // picker does.
        assertEquals("[Open tender]", names(list("bid_project").getFilterColumnItems("bidmode.name")).toString());
    }
}
