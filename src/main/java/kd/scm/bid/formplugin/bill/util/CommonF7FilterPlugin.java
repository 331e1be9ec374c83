/*
 * Attaches itself as the before- and after-selection listener to a fixed set of basedata pickers
 * on a bill form, then narrows each picker's list when it opens. When the form registers
 * listeners, each key that resolves to a BasedataEdit control gets both listeners. Before a picker
 * opens, most keys get a filter built by CommonFilterGenerator from the form's entity id and app
 * id, purtype also excludes one fixed id, and projectpartner is handed to the shared helper. After
 * a projectpartner pick the helper runs again and the supplierentry view is refreshed.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @description: 批量过滤当前组织F7
 */

public class CommonF7FilterPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Shared by the projectpartner before and after handlers, which pass this plugin in on every
     * call.
     */
    private PartnerUserDealHelper helper = new PartnerUserDealHelper();

    public void registerListener(EventObject e) {
        super.registerListener(e);

        //根据招标模式过滤
        this.registerF7Listener("bidmode");

        //采购类型过滤
        this.registerF7Listener("purtype");

        //根据定价模式过滤
        this.registerF7Listener("bidvaluation");

        //根据采购项目类型过滤
        this.registerF7Listener("purentryproject");

        //根据评标定标方式过滤
        this.registerF7Listener("evaluatedecideway");

        //根据专业分类过滤
        this.registerF7Listener("majortype");

        //根据父级分类过滤
        this.registerF7Listener("parent");

        //根据合作伙伴
        this.registerF7Listener("projectpartner");

    }

    private  void registerF7Listener(String f7Name){
        Control control = this.getView().getControl(f7Name);
        // Keys absent from the form, or bound to a control that is not a BasedataEdit, are
        // skipped, so listing a key the form lacks has no effect.
        if (control != null && BasedataEdit.class.isInstance(control)) {
            BasedataEdit basedataEdit = (BasedataEdit) control;
            basedataEdit.addBeforeF7SelectListener(this);
            basedataEdit.addAfterF7SelectListener(this);
        }
    }

    /**
     * F7基础资料 打开之前事件处理
     * @param paramBeforeF7SelectEvent BeforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        // Seven of the eight registered keys get the common filter; projectpartner is not in this
        // list.
        if (StringUtils.equals(fieldKey, "bidmode") || StringUtils.equals(fieldKey, "bidvaluation")
                || StringUtils.equals(fieldKey, "evaluatedecideway") || StringUtils.equals(fieldKey, "majortype")
                || StringUtils.equals(fieldKey, "purtype") || StringUtils.equals(fieldKey, "purentryproject")
                || StringUtils.equals(fieldKey, "parent")) {
            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            String formId = this.getView().getEntityId();
            String appId = this.getModel().getDataEntityType().getAppId();
            // A blank entity id leaves this picker without the common filter.
            if (StringUtils.isNotBlank(formId)) {
                showParameter.getListFilterParameter().setFilter(CommonFilterGenerator.genCommonFilter(formId, appId));
            }

        }

        // purtype also passed the shared block above, so it gets both the common filter and this
        // custom filter excluding one fixed id.
        if(StringUtils.equals(fieldKey, "purtype")) {
            QFilter  filter=new QFilter("id","not in", 1010818617006240768L);
            paramBeforeF7SelectEvent.addCustomQFilter(filter);
        }
        //根据招标组织过滤合作伙伴
        if (StringUtils.equals(fieldKey, "projectpartner")) {
            helper.dealBeforeF7Select(this, paramBeforeF7SelectEvent);
        }


    }



    /**
     * F7基础资料 关闭之后事件处理
     * @param afterF7SelectEvent AfterF7SelectEvent
     */
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // The field key comes from the control that fired the event, not from the event's property
        // as in beforeF7Select.
        BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
        String fieldKey = source.getFieldKey();
        if (StringUtils.equals(fieldKey, "projectpartner")) {
            helper.dealAfterF7Select(this, afterF7SelectEvent);
            // Redraws the supplierentry entry once the helper has finished.
            this.getView().updateView("supplierentry");
        }
    }


}
