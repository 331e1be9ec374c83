/*
 * Checks that a multi-section question letter in a dark evaluation offers the opening's suppliers
 * under their dark names, and that picking one adds a letter supplier row holding both the dark
 * name and the real supplier. The stored records form a chain linked by pks: parameter, project,
 * bid opening with one tendering supplier, dark-name record, evaluation, then letter. The test
 * then drives the letter form, its supplierdarknew operation, and the picker it shows.
 */
package kd.scm.bid.formplugin.bill.clarify.dark;

import static kd.scm.bid.formplugin.TestHost.bill;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.formplugin.TestHost;

/**
 * The anonymous supplier picker, opened from a question letter of a dark evaluation. Pks beyond the int
 * range, as the platform's are, keep their Long type through the custom params.
 */
class ClarifySupplierDarkSelectEditPluginTest {

    @Test
    void theLetterPicksASupplierByItsDarkNameAndKeepsBoth() {
        // Starts from an empty store so that records left by other tests cannot add rows to the
        // picker.
        TestHost.emptyStore();
        // The parameter belongs to the root org and switches on enable and darkbidevaluation, the
        // setting this scenario runs under.
        record("bid_parameter", "org", OrgUnitHelper.ROOT_ORG_ID, "enable", true, "darkbidevaluation", true);
        DynamicObject org = record("bos_org", "name", "Org A");
        DynamicObject alpha = record("bd_supplier", "id", 5000000001L, "name", "Alpha");
        DynamicObject project = record("bid_project", "billno", "ZB001", "org", org, "bidopentype", "UNIONOPEN");
        DynamicObject opening = record("bid_bidopen", "id", 5000000002L, "opentype", "MULTI", "billstatus", "O", "bidproject", project);
        // Alpha is a tendering, valid supplier in section S1 of the opening, and it is the only
        // candidate, so the picker offers exactly one row.
        row(row(opening, "bidsection", "sectionname", "S1"), "supplierentry", "supplier", alpha,
                "supplier_istender", true, "supplier_isinvalid", false);
        SaveServiceHelper.save(new DynamicObject[]{opening});
        // The dark record points at the opening and maps Alpha in section S1 to the dark name
        // Bidder 1; the section name matches the opening's and the letter's.
        DynamicObject dark = record("bid_biddark", "bidopen", opening);
        row(row(dark, "evaluationsection", "evaluasectionname", "S1"), "evaluasupplierentry",
                "evaluationsupplier", alpha, "evaluationdarkname", "Bidder 1");
        SaveServiceHelper.save(new DynamicObject[]{dark});
        // The evaluation refers to the opening by pk, and the letter refers to both by pk, which
        // gives the path from the letter to the dark names.
        DynamicObject evaluation = record("bid_bidevaluation", "id", 5000000003L, "bidproject", project, "evaltype", "MULTI",
                "billstatus", "D", "bidopenid", opening.getPkValue());
        DynamicObject letter = record("bid_multiquestclarify", "bidproject", project, "org", org, "clarifytype", "MULTI",
                "opentype", "MULTI", "billstatus", "SAVED", "bidevaluationid", evaluation.getPkValue(), "bidopenid", opening.getPkValue());
        row(letter, "bidsection", "sectionname", "S1");
        SaveServiceHelper.save(new DynamicObject[]{letter});

        FormView form = open(bill("bid_multiquestclarify", OperationStatus.EDIT, letter.getPkValue()));
        // The operation shows the picker as a child form, which getShownForm returns.
        form.invokeOperation("supplierdarknew");
        FormView picker = form.getShownForm();
        DynamicObjectCollection offered = picker.getModel().getEntryEntity("darksupentry");
        assertEquals(1, offered.size());
        assertEquals("Bidder 1", offered.get(0).getString("supplierdarkname"));

        // Selecting row 0 and confirming writes the choice back into the first supplier row of the
        // letter's first section.
        picker.<EntryGrid>getControl("darksupentry").selectRows(0);
        picker.invokeOperation("ok");
        DynamicObject added = form.getModel().getEntryEntity("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("Bidder 1", added.getString("clarifysupdarkname"));
        // The real supplier's pk lies above the int range, and it is compared unchanged.
        assertEquals(alpha.getPkValue(), added.getDynamicObject("clarifysupplier").getPkValue());
    }
}
