/*
 * Tests the multi-supplier question letter, bid_multiquestclarify. newLetter opens the
 * bid_openquerycla list, clicks the evaluation's bidproject_name link and returns the letter that
 * opens in ADDNEW. setUp stores an enabled bid_parameter at the root org, a role record for user
 * 1001, an org and two suppliers, a UNIONOPEN MULTI project, and an opening at O with section S1.
 * In S1, Alpha is a valid tenderer and Beta is flagged invalid. The evaluation at D points at the
 * opening through bidopenid, which is where the letter copies its sections from. The tests then
 * pick suppliers and drive save, send, submit, audit, refresh and a list operation.
 */
package kd.scm.bid.formplugin.bill.clarify;

import static kd.scm.bid.formplugin.TestHost.grant;
import static kd.scm.bid.formplugin.TestHost.open;
import static kd.scm.bid.formplugin.TestHost.record;
import static kd.scm.bid.formplugin.TestHost.row;
import static kd.scm.bid.formplugin.TestHost.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.formplugin.TestHost;

/**
 * The question letter: started from the question/clarify list over evaluations, suppliers picked per
 * section, then the send and save checks.
 */
class MultipleChoiceQuestionClarifyEditTest {

    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject alpha;
    private DynamicObject beta;
    private DynamicObject evaluation;

    @BeforeEach
    void setUp() {
        TestHost.emptyStore();
        // Each test needs the parameter enabled at the root org and the role for user 1001, and
        // both must be rebuilt after emptyStore.
        record("bid_parameter", "org", OrgUnitHelper.ROOT_ORG_ID, "enable", true);
        record("perm_userrole", "user", 1001L, "role", "/FFXFSRKI73+");
        org = record("bos_org", "name", "Org A");
        alpha = record("bd_supplier", "name", "Alpha");
        beta = record("bd_supplier", "name", "Beta");
        project = record("bid_project", "billno", "ZB001", "org", org, "bidopentype", "UNIONOPEN", "doctype", "MULTI");
        DynamicObject opening = record("bid_bidopen", "opentype", "MULTI", "billstatus", "O", "bidproject", project);
        // The rows are added after record stored the opening, so the opening is saved again with
        // its section and supplier rows.
        DynamicObject section = row(opening, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", alpha, "supplier_istender", true, "supplier_isinvalid", false);
        row(section, "supplierentry", "supplier", beta, "supplier_istender", true, "supplier_isinvalid", true);
        SaveServiceHelper.save(new DynamicObject[]{opening});
        // The evaluation starts at D, the status the send test needs in the end; bidopenid is what
        // links it to the opening's sections.
        evaluation = record("bid_bidevaluation", "bidproject", project, "evaltype", "MULTI", "billstatus", "D",
                "bidopenid", opening.getPkValue());
    }

    /** The user clicks the project of the evaluation in the question/clarify list: a new letter opens. */
    private FormView newLetter() {
        ListView list = open(ShowFormHelper.createShowListForm("bid_openquerycla", false));
        list.clickHyperLink("bidproject_name", evaluation.getPkValue());
        return list.getShownForm();
    }

    @Test
    void aNewLetterTakesTheOpeningSectionsAndOffersOnlyValidTenderers() {
        FormView letter = newLetter();
        assertEquals("bid_multiquestclarify", letter.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.ADDNEW, letter.getFormShowParameter().getStatus());
        assertEquals(org.getPkValue(), ((DynamicObject) letter.getModel().getValue("org")).getPkValue());
        // Compared as strings, so the assertion holds whether the model keeps the id as a number
        // or as text.
        assertEquals(evaluation.getPkValue().toString(), String.valueOf((Object) letter.getModel().getValue("bidevaluationid")));
        DynamicObjectCollection sections = letter.getModel().getEntryEntity("bidsection");
        // Exactly the one opening section S1 is copied into the new letter.
        assertEquals(1, sections.size());
        assertEquals("S1", sections.get(0).getString("sectionname"));

        // The picker lists only Alpha, because Beta's supplierentry row has supplier_isinvalid
        // true.
        letter.invokeOperation("suppliernew");
        ListView picker = letter.getShownForm();
        assertEquals("bd_supplier", picker.getBillFormId());
        assertEquals(1, picker.getRows().size());
        assertEquals("Alpha", picker.getRows().get(0).getString("name"));
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(alpha.getPkValue()));
        // Returning the chosen row and closing the picker writes Alpha into clarifysupplier on the
        // first supplierentry row of S1.
        picker.returnDataToParent(chosen);
        picker.close();
        DynamicObjectCollection suppliers = sections.get(0).getDynamicObjectCollection("supplierentry");
        assertEquals(alpha.getPkValue(), suppliers.get(0).getDynamicObject("clarifysupplier").getPkValue());

        // the supplier now on the letter is not offered again
        int shown = letter.getNotifications().size();
        // With Alpha already on the letter, the second call adds exactly one notification.
        letter.invokeOperation("suppliernew");
        assertEquals(shown + 1, letter.getNotifications().size());
    }

    @Test
    void saveAndSendNeedASupplierRowAndNoOpenElimination() {
        FormView letter = newLetter();
        // Saving with no supplier row stores no letter at all.
        letter.invokeOperation("save");
        assertEquals(0, BusinessDataServiceHelper.load("bid_multiquestclarify", "id", null).length);
        letter.getModel().getEntryEntity("bidsection").get(0).getDynamicObjectCollection("supplierentry").addNew()
                .set("clarifysupplier", alpha);
        // An elimination bill at B on the project keeps send from succeeding, so the letter stays
        // in ADDNEW.
        DynamicObject elimination = record("bid_supplierinvalid", "bidproject", project, "billstatus", "B");
        letter.invokeOperation("send");
        assertEquals(OperationStatus.ADDNEW, letter.getFormShowParameter().getStatus());
        // The elimination is now at C, but the evaluation at B still blocks send.
        elimination.set("billstatus", "C");
        evaluation.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{elimination, evaluation});
        letter.invokeOperation("send");
        assertEquals(OperationStatus.ADDNEW, letter.getFormShowParameter().getStatus());
        // Only with the elimination at C and the evaluation back at D does send switch the letter
        // to VIEW and raise at least two notifications.
        evaluation.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[]{evaluation});
        letter.invokeOperation("send");
        assertEquals(OperationStatus.VIEW, letter.getFormShowParameter().getStatus());
        assertTrue(letter.getNotifications().size() >= 2);
    }

    @Test
    void aSavedLetterStaysEditableAndOnceAuditedItsDeadlineCanBeChanged() {
        FormView letter = newLetter();
        letter.getModel().getEntryEntity("bidsection").get(0).getDynamicObjectCollection("supplierentry").addNew()
                .set("clarifysupplier", alpha);
        // A toolbar save leaves the letter editable, with both bar_save and submit still visible.
        letter.clickToolbarItem("bar_save");
        assertTrue(letter.isVisible("bar_save"));
        assertTrue(letter.isVisible("submit"));
        letter.invokeOperation("submit");
        letter.invokeOperation("audit");

        ListShowParameter parameter = ShowFormHelper.createShowListForm("bid_multiquestclarify", false);
        parameter.setCustomParam("bidProjectId", project.getPkValue());
        parameter.setCustomParam("evaltype", "MULTI");
        ListView list = open(parameter);
        // The grant is stored after the list opened but before the operation, and modifyendtiem
        // still honours it.
        grant("QXX0297", org.getPkValue(), "bid_multiquestclarify");
        list.select(letter.getModel().getDataEntity().getPkValue());
        // The operation opens the bid_queryendtime form on the selected letter.
        list.invokeOperation("modifyendtiem");
        assertEquals("bid_queryendtime", list.getShownForm().getFormShowParameter().getFormId());
    }

    @Test
    void aNewLetterSavedRefreshedAndSavedAgainKeepsItsOneSectionAndIsUnpublishedOnceAudited() {
        FormView letter = newLetter();
        letter.getModel().getEntryEntity("bidsection").get(0).getDynamicObjectCollection("supplierentry").addNew()
                .set("clarifysupplier", alpha);
        // The first save turns the ADDNEW letter into EDIT.
        letter.clickToolbarItem("bar_save");
        assertEquals(OperationStatus.EDIT, letter.getFormShowParameter().getStatus());
        // Refreshing and saving again must not copy the opening's section a second time: the model
        // and the store each keep one section with one supplier row.
        letter.invokeOperation("refresh");
        letter.clickToolbarItem("bar_save");
        assertEquals(1, letter.getModel().getEntryEntity("bidsection").size());
        DynamicObjectCollection sections = stored("bid_multiquestclarify",
                letter.getModel().getDataEntity().getPkValue()).getDynamicObjectCollection("bidsection");
        assertEquals(1, sections.size());
        assertEquals(1, sections.get(0).getDynamicObjectCollection("supplierentry").size());

        letter.invokeOperation("submit");
        letter.invokeOperation("audit");
        // After audit the stored publicstatis is B, sendpromeble is enabled and unsend is hidden.
        assertEquals("B", stored("bid_multiquestclarify", letter.getModel().getDataEntity().getPkValue()).getString("publicstatis"));
        assertTrue(letter.isEnabled("sendpromeble"));
        assertFalse(letter.isVisible("unsend"));
    }
}
