package kd.scm.bid.formplugin.basedata;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.scm.bid.business.basedata.IProficientTypeService;
import kd.scm.bid.business.basedata.serviceImpl.ProficientTypeServiceImpl;
import kd.scm.bid.common.enums.Enable;

/**
 * Proficient type plugin. Enabled types open view-only and cannot be saved.
 */
public class ProficientTypeEditUI extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String OPERATION_SAVE = "bar_save";
    private IProficientTypeService service = new ProficientTypeServiceImpl();

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();
        if(OperationStatus.EDIT.equals(operationStatus)){
            // An enabled type opened for edit is switched to view; a record that is not found
            // counts as not enabled.
            String id = ((BillShowParameter) formShowParameter).getPkId().toString();
            DynamicObject obj = service.getProficientType(id,"id,enable");
            boolean enable = false;
            if(obj != null)
                enable = obj.getBoolean("enable");
            if(enable){
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl("parent");
        // 监听父类别F7
        fieldEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //新增默认当前组织
        long orgId = RequestContext.get().getOrgId();
        // A new type defaults to the current org.
        this.getModel().setItemValueByID("org",orgId,0);

        // A new type takes enable from its parent when a parent is already set; otherwise the
        // default stays.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (parent == null) {
            return;
        }
        this.getModel().setValue("enable", parent.get("enable"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IDataModel model = this.getModel();
        //保存的时候
        if(evt.getItemKey().equals(OPERATION_SAVE)) {
            String enable = (String) model.getValue("enable");
            String id = model.getValue("id").toString();
            // Saving an enabled type is cancelled with a tip. Records whose id is still "0" are
            // exempt.
            if (Enable.ENABLE.getVal().equals(enable) && !"0".equals(id)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已启用，不能编辑。", "ProficientTypeEditUI_0", "scm-bid-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }

    }
}
