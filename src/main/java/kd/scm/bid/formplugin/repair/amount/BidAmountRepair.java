/*
 * Form plugin for the amount repair bill, with two jobs. Choosing a bid project copies that
 * project's totals into the form, along with its sections and their row amounts. Editing a row's
 * control amount, control VAT or amount excluding VAT recomputes the two header totals.
 * propertyChanged picks between initData and calcAmount by the changed field's name, and both work
 * on the same model data: initData fills the bidsection entry and its nested projectentry rows,
 * and calcAmount reads those rows back.
 */
package kd.scm.bid.formplugin.repair.amount;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BidAmountRepair extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "bidproject":
                initData();
                break;
            // Only these amount fields trigger the totals recalculation. Other row edits
            // leave the header totals as they were.
            case "controlamount":
            case "controlvat":
            case "ctrlamtexceptvat":
                calcAmount();
                break;
        }
    }

    /**
     * Rebuilds both totals from scratch on every call by summing all rows of all sections, so an
     * edited row is never counted twice. Control VAT is not summed. For example, one section with
     * rows 100 and 50 and another with a row of 30 gives totalcontrol 180. With no sections, both
     * totals become zero.
     */
    public void calcAmount(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection newSections = dataEntity.getDynamicObjectCollection("bidsection");
        BigDecimal totalcontrol = BigDecimal.ZERO;
        BigDecimal totalctrlexcvat = BigDecimal.ZERO;
        for (int i = 0; i < newSections.size(); i++) {
            DynamicObjectCollection projectEntrys = newSections.get(i).getDynamicObjectCollection("projectentry");
            for (int j = 0; j < projectEntrys.size(); j++) {
                totalcontrol = totalcontrol.add(projectEntrys.get(j).getBigDecimal("controlamount"));
                totalctrlexcvat = totalctrlexcvat.add(projectEntrys.get(j).getBigDecimal("ctrlamtexceptvat"));
            }
        }
        this.getModel().setValue("totalcontrol",totalcontrol);
        this.getModel().setValue("totalctrlexcvat",totalctrlexcvat);
    }


    public void initData(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
        // The form's app id picks the project entity, so the same form serves more than one app. A
        // cleared bidproject field loads nothing.
        if (bidproject == null) {
            return;
        }
        // The reference on the form is only a starting point; loading the full project brings in
        // its totals and nested entries.
        bidproject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), formShowParameter.getServiceAppId() + "_project");
        dataEntity.set("totalcontrol",bidproject.get("totalcontrol"));
        dataEntity.set("totalctrlexcvat",bidproject.get("totalctrlexcvat"));
        DynamicObjectCollection newSections = dataEntity.getDynamicObjectCollection("bidsection");
        // Clearing first replaces the rows of a previously chosen project instead of appending to
        // them.
        newSections.clear();
        DynamicObjectCollection bidsections = bidproject.getDynamicObjectCollection("bidsection");
        bidsections.forEach(bidsection -> {
            DynamicObject newSection = newSections.addNew();
            newSection.set("sectionname",bidsection.getString("sectionname"));
            DynamicObjectCollection newProjectEntrys = newSection.getDynamicObjectCollection("projectentry");
            newProjectEntrys.clear();
            DynamicObjectCollection projectEntrys = bidsection.getDynamicObjectCollection("projectentry");
            projectEntrys.forEach(subRow -> {
                DynamicObject newSubRow = newProjectEntrys.addNew();
                newSubRow.set("purentrycontent",subRow.getString("purentrycontent"));
                newSubRow.set("materialid", subRow.get("materialid"));
                newSubRow.set("qty", subRow.get("qty"));
                newSubRow.set("controlamount", subRow.get("controlamount"));
                newSubRow.set("controlvat", subRow.get("controlvat"));
                newSubRow.set("ctrlamtexceptvat", subRow.get("ctrlamtexceptvat"));
            });
        });
        // The values were set straight on the data entity, so the panel is refreshed to show the
        // copied rows.
        this.getView().updateView("flexpanelap");
    }

}
