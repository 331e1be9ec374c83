package kd.scm.bid.formplugin.repair.amount;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.formplugin.TestHost;

class BidAmountRepairOpTest {

    @Test
    void executeWritesTheEditedAmountsToTheProjectAndItsDocuments() {
        TestHost.emptyStore();
        DynamicObject material = record("bd_material", "name", "Pipe");
        // The header totals 100 and 87 equal the single line's amounts, so the later edit must
        // carry through to 200 and 174.
        DynamicObject project = record("bid_project", "totalcontrol", new BigDecimal("100"), "totalctrlexcvat", new BigDecimal("87"));
        row(row(project, "bidsection", "sectionname", "A"), "projectentry", "purentrycontent", "pipe", "materialid", material,
                "qty", BigDecimal.ONE, "controlamount", new BigDecimal("100"), "controlvat", new BigDecimal("13"),
                "ctrlamtexceptvat", new BigDecimal("87"));
        SaveServiceHelper.save(new DynamicObject[]{project});
        DynamicObject publish = record("bid_bidpublish", "bidproject", project);
        row(row(publish, "fakebidsection", "fakebidsectionname", "A"), "projectdetail", "purentrycontent", "pipe", "materialid", material,
                "qty", BigDecimal.ONE, "controlamount", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{publish});
        // The bottom line has no amounts yet, so after "execute" its 200 and 174 and the
        // decision's header `controlamount` of 200 can only come from the edit.
        DynamicObject decision = record("bid_decision", "bidproject", project);
        row(row(decision, "bottomsection", "botsectionname", "A"), "bottomentry", "botpurentrycontent", "pipe", "botmaterialid", material);
        SaveServiceHelper.save(new DynamicObject[]{decision});

        FormView form = open(bill("bid_amountrepair", OperationStatus.ADDNEW, null));
        form.getModel().setValue("bidproject", project.getPkValue());
        // Reads the first line of the first section from the form's own data entity, which shows
        // that picking the project loaded its lines.
        DynamicObject line = form.getModel().getDataEntity().getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("projectentry").get(0);
        assertEquals("pipe 100", line.getString("purentrycontent") + " " + line.getString("controlamount"));
        // Row index 0 is the only line: qty goes from 1 to 2, `controlamount` from 100 to 200 and
        // `ctrlamtexceptvat` from 87 to 174.
        form.getModel().setValue("qty", new BigDecimal("2"), 0);
        form.getModel().setValue("controlamount", new BigDecimal("200"), 0);
        form.getModel().setValue("ctrlamtexceptvat", new BigDecimal("174"), 0);
        // The totals follow the edit before anything is saved; with one line they equal that line,
        // 200 and 174.
        assertEquals("200 174", form.getModel().getValue("totalcontrol") + " " + form.getModel().getValue("totalctrlexcvat"));
        form.invokeOperation("execute");

        DynamicObject storedProject = stored("bid_project", project.getPkValue());
        assertEquals("200 174", storedProject.getString("totalcontrol") + " " + storedProject.getString("totalctrlexcvat"));
        assertEquals("2 200", amounts(storedProject, "bidsection", "projectentry", "qty", "controlamount"));
        // The publish line is checked for qty and amount only, and both must become 2 and 200.
        assertEquals("2 200", amounts(stored("bid_bidpublish", publish.getPkValue()), "fakebidsection", "projectdetail", "qty", "controlamount"));
        DynamicObject storedDecision = stored("bid_decision", decision.getPkValue());
        assertEquals("200 174", amounts(storedDecision, "bottomsection", "bottomentry", "botcontrolamount", "botctrlamtexceptvat"));
        assertEquals("200", storedDecision.getString("controlamount"));
    }

    /**
     * Reads the first row of the first entry's sub-entry and joins two fields with a space. It
     * throws if either collection is empty.
     */
    private static String amounts(DynamicObject bill, String entry, String subEntry, String first, String second) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).get(0).getDynamicObjectCollection(subEntry).get(0);
        return row.getString(first) + " " + row.getString(second);
    }
}
