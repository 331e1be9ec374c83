/*
 * Keeps the hidden-bid settings on this form in step with the user's choices. Before binding, it
 * fills two marker fields, darksteplabletext and darkdiyname, from the darkflag switch, the three
 * step checkboxes and the custom alphabet and number fields. After binding, it shows darknameflag
 * only when at least two steps are chosen. propertyChanged sends each edited field to the matching
 * recalculation, and afterCreateNewData gives the custom fields a localized default. Each marker
 * is set to one of three fixed strings: empty, "not null" or "darkflag is false".
 */
package kd.scm.bid.formplugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class BidParameter extends AbstractFormPlugin{

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //暗标默认参数设置
        propertyChangedDarkFlag();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility is set after binding so that it reflects the loaded checkbox values;
        // beforeBindData only fills the marker fields.
        setVisibleDarkName();
    }

    /**
     * Turns each of the three step flags into 0 or 1 and adds them up. For example, darkopen and
     * darkbidevaluation on with darkonlinebideval off gives 1+0+1 = 2, so darknameflag is shown;
     * one step or none hides it.
     */
    void setVisibleDarkName(){
        DynamicObject model = this.getModel().getDataEntity(true);
        boolean darkOpenFlag = model.getBoolean("darkopen");
        boolean darkOnlineBidEvalFlag = model.getBoolean("darkonlinebideval");
        boolean darkBidEvaluationFlag = model.getBoolean("darkbidevaluation");

        int darkOpen = darkOpenFlag?1:0;
        int darkOnlineBidEval=darkOnlineBidEvalFlag?1:0;
        int darkBidEvaluation=darkBidEvaluationFlag?1:0;
        int selSum = darkOpen+darkOnlineBidEval+darkBidEvaluation;
        if(selSum>=2) {
            this.getView().setVisible(true, new String[]{"darknameflag"});
        }else {
            this.getView().setVisible(false, new String[]{"darknameflag"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is read, and the field key comes from the
        // property rather than from the change.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        String fieldKey = e.getProperty().getName();

        // An unchanged non-null value stops here; a null new value always goes on, even when the
        // old value was also null.
        if ( (newVal!=null) && (newVal.equals(oldVal)) ){
            return;
        }

        // A change to any of the three step checkboxes updates both the step marker and whether
        // darknameflag is shown, so the two stay consistent.
        if ("darkopen".equals(fieldKey) || "darkonlinebideval".equals(fieldKey)
                || "darkbidevaluation".equals(fieldKey)) {

            //暗标流程步骤选择参数设置
            propertyChangedDarkStep();
            //暗化名称开关选择参数设置
            setVisibleDarkName();

        } else if ("darkflag".equals(fieldKey)) {

            //暗标默认参数设置
            propertyChangedDarkFlag();

        } else if ("darkdiynumber".equals(fieldKey) || "darkdiyalphabet".equals(fieldKey)
                    || "darkmarktype".equals(fieldKey)) {

            //设置自定义参数设置
            propertyChangedDarkDiyName();
        }
    }

    /**
     * 暗标流程步骤选择参数设置
     */
    void propertyChangedDarkStep() {
        DynamicObject model = this.getModel().getDataEntity(true);
        boolean darkOpenFlag = model.getBoolean("darkopen");
        boolean darkOnlineBidEvalFlag = model.getBoolean("darkonlinebideval");
        boolean darkBidEvaluationFlag = model.getBoolean("darkbidevaluation");

        // The step marker is empty only when no step is chosen; any chosen step sets it to "not
        // null".
        if (!darkOpenFlag && !darkOnlineBidEvalFlag
                && !darkBidEvaluationFlag) {
            model.set("darksteplabletext","");
        } else {
            model.set("darksteplabletext","not null");
        }
        this.getView().updateView("darksteplabletext");
    }

    /**
     * 暗标默认参数设置
     */
    void propertyChangedDarkFlag() {
        DynamicObject model = this.getModel().getDataEntity(true);
        boolean darkFlag = model.getBoolean("darkflag");
        // With darkflag off, both markers get the fixed text "darkflag is false" whatever the step
        // and custom fields hold.
        if (!darkFlag) {
            this.getModel().getDataEntity(true).set("darksteplabletext","darkflag is false");
            this.getView().updateView("darksteplabletext");
            //设置自定义编号
            this.getModel().getDataEntity(true).set("darkdiyname", "darkflag is false");
            this.getView().updateView("darkdiyname");

        } else {
            // With darkflag on, each marker is first cleared and then recomputed. The step marker
            // comes from the three checkboxes and the name marker from the custom alphabet and
            // number fields.
            this.getModel().getDataEntity(true).set("darksteplabletext","");
            this.getView().updateView("darksteplabletext");
            this.propertyChangedDarkStep();

            //设置自定义编号
            this.getModel().getDataEntity(true).set("darkdiyname","");
            this.getView().updateView("darkdiyname");

            this.propertyChangedDarkDiyName();
        }

    }

    /**
     * 设置自定义参数设置
     */
    void propertyChangedDarkDiyName(){
        DynamicObject model = this.getModel().getDataEntity(true);
        String darkDiyAlphabet = model.getString("darkdiyalphabet");
        String darkDiyNumber = model.getString("darkdiynumber");
        // darkdiyname becomes "not null" only when both darkdiyalphabet and darkdiynumber are
        // non-blank; if either is blank it is emptied.
        if(!StringUtils.isBlank(darkDiyAlphabet) && !StringUtils.isBlank(darkDiyNumber)) {
            this.getModel().getDataEntity(true).set("darkdiyname","not null");
        }else{
            this.getModel().getDataEntity(true).set("darkdiyname","");
        }
        this.getView().updateView("darkdiyname");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject model = this.getModel().getDataEntity(true);
        String darkDiyAlphabet = model.getString("darkdiyalphabet");
        String darkDiyNumber = model.getString("darkdiynumber");
        // The localized word for supplier is the default for both custom fields.
        String supplierDesciption = ResManager.loadKDString("供应商", "BidParameter_1", "scm-bid-formplugin",
                new Object[0]);

        // A field is set to the default when it is blank or already holds that default; any other
        // value the user entered is kept.
        if(StringUtils.isBlank(darkDiyAlphabet) || supplierDesciption.equals(darkDiyAlphabet)) {
            this.getModel().setValue("darkdiyalphabet",supplierDesciption);
        }
        if(StringUtils.isBlank(darkDiyNumber) || supplierDesciption.equals(darkDiyNumber)) {
            this.getModel().setValue("darkdiynumber",supplierDesciption);
        }
    }



}
