/*
 * Tests the bid-publish repair form. Picking a notice copies its section and supplier rows into
 * the repair bill. Auditing writes the edited tender strategies back to the stored notice. The
 * notice has Acme with strategy low and status 1, and Other with strategy high and no status.
 */
package kd.scm.bid.formplugin.repair;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidPublishDataRepairTest {

    @Test
    void pickedNoticeIsCopiedAndItsStrategiesWrittenBackOnAudit() {
        TestHost.emptyStore();
        DynamicObject notice = record("bid_bidpublish", "billno", "N1");
        DynamicObject section = row(notice, "bidsection", "sectionname", "A");
        row(section, "supplierentry", "supplier", record("bd_supplier", "name", "Acme"), "tenderstrategy", "low", "tenderstatus", "1");
        row(section, "supplierentry", "supplier", record("bd_supplier", "name", "Other"), "tenderstrategy", "high");
        SaveServiceHelper.save(new DynamicObject[]{notice});

        FormView form = open(bill("bid_bidpublishrepair", OperationStatus.ADDNEW, null));
        // Choosing the notice fills the repair bill's own section and supplier rows from it.
        form.getModel().setValue("bidpublish", notice.getPkValue());
        DynamicObjectCollection rows = form.getModel().getDataEntity().getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry");
        assertEquals("Acme low 1", rows.get(0).getString("supplier.name") + " " + rows.get(0).getString("tenderstrategy")
                + " " + rows.get(0).getString("tenderstatus"));

        // Row 0's strategy is edited and row 1 is deleted before audit.
        form.getModel().setValue("tenderstrategy", "medium", 0);
        form.getModel().deleteEntryRow("supplierentry", 1);
        form.invokeOperation("audit");

        DynamicObjectCollection stored = stored("bid_bidpublish", notice.getPkValue()).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry");
        assertEquals("medium", stored.get(0).getString("tenderstrategy"));
        // The row deleted from the repair bill still exists on the notice, but its strategy has
        // been cleared.
        assertNull(stored.get(1).getString("tenderstrategy"));
    }
}
