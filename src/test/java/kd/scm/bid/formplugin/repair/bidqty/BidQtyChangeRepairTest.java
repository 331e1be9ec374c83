/*
 * Tests the two query buttons that fill the form's `bid_entry` rows with projects. One button
 * picks projects by creation time and bid type, the other picks those already flagged
 * `is_qty_change`. Three projects are recorded: Old and Old draft, created before the cutoff with
 * bid types "1" and "0", and New, created after it and already flagged.
 */
package kd.scm.bid.formplugin.repair.bidqty;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class BidQtyChangeRepairTest {

    @Test
    void queryButtonsListTheProjectsToRepairAndThoseFlagged() {
        TestHost.emptyStore();
        record("bid_project", "name", "Old", "bidtype", "1", "createtime", Timestamp.valueOf("2024-01-01 00:00:00"));
        record("bid_project", "name", "Old draft", "bidtype", "0", "createtime", Timestamp.valueOf("2024-01-01 00:00:00"));
        record("bid_project", "name", "New", "bidtype", "1", "createtime", Timestamp.valueOf("2024-06-01 00:00:00"), "is_qty_change", true);
        FormView form = open(bill("bid_qtychangerepair", OperationStatus.ADDNEW, null));

        form.getModel().setValue("bidcreatetime", Timestamp.valueOf("2024-03-01 00:00:00"));
        // Only Old is listed: Old draft has the same creation time but bid type "0", and New is
        // newer than the cutoff.
        form.clickToolbarItem("btn_query_ct");
        assertEquals("[Old]", projects(form));

        // "set_his" flags Old, the project now listed, so the flag query returns both flagged
        // projects in the order Old, New.
        form.invokeOperation("set_his");
        form.clickToolbarItem("btn_query_qty");
        assertEquals("[Old, New]", projects(form));
    }

    /**
     * Joins the project names of the `bid_entry` rows, in row order, into a list string.
     */
    private static String projects(FormView form) {
        return form.getModel().getDataEntity().getDynamicObjectCollection("bid_entry").stream()
                .map(row -> row.getString("bidproject.name")).collect(Collectors.toList()).toString();
    }
}
