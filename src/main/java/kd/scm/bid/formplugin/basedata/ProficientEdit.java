/*
 * Controls the edit form for a proficient record. A record whose billstatus is under audit opens
 * read-only, and its bar_modify button is hidden. Before save or submit, majortypenames is rebuilt
 * from the majortype collection. The F7 lists for org and proficientname are filtered, and a new
 * record gets a default organization. Loading, reference checks and name building all go through
 * proficientService, created once per plugin instance.
 */
package kd.scm.bid.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.basedata.IProficientService;
import kd.scm.bid.business.basedata.serviceImpl.ProficientServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.DefaultOrgUtil;

public class ProficientEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * One service instance per plugin; it is used for the record lookup, the reference check and
     * building major type names.
     */
    protected IProficientService proficientService = new ProficientServiceImpl();

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        OperationStatus operationStatus = formShowParameter.getStatus();

        // Only opens in edit mode are checked, and a null pk id skips the lookup.
        if (OperationStatus.EDIT.equals(operationStatus)) {
            BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
            Long proficientId = (Long) billShowParameter.getPkId();
            if (proficientId != null) {
                String selectFields = "id, billstatus";
                // Only id and billstatus are loaded, which is enough to decide whether the form
                // must open read-only.
                DynamicObject proficient = proficientService.getProficient(proficientId, selectFields);
                String billStatus = proficient.getString("billstatus");
                // Switching the status to VIEW before the form opens makes an auditing record
                // read-only even when it was requested for editing.
                if (BillStatusEnum.AUDITING.getVal().equals(billStatus)) {
                    formShowParameter.setStatus(OperationStatus.VIEW);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel = this.getModel();

        String type = (String) dataModel.getValue("type");
        String billStatus = (String) dataModel.getValue("billstatus");

        //审核中 不能修改
        if (BillStatusEnum.AUDITING.getVal().equals(billStatus)) {
            // Hiding bar_modify matches the read-only status set in preOpenForm, so an auditing
            // record offers no way back into edit mode.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();

        // Both save and submit rebuild majortypenames, so the stored text matches the chosen major
        // types at that moment; other operations pass through unchanged.
        switch (operateKey) {
            //保存
            case "save":
                setMajorTypeNames();
                break;
            //提交
            case "submit":
                setMajorTypeNames();
                break;
        }

    }

    /**
     * Returns false and shows a tip when the service reports that the record id is referenced by
     * another bill; otherwise it returns true.
     */
    public boolean validateIsCanDelete() {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();

        Long proficientId = (Long) dataModel.getValue("id");
        //检查是否被单据引用
        boolean isRefByBill = proficientService.checkRefByBill(proficientId);
        if (isRefByBill) {
            view.showTipNotification(ResManager.loadKDString("数据已经被其他单据引用，不能删除。", "ProficientEdit_0", "scm-bid-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 生成专业类型名称
     */
    private void setMajorTypeNames() {
        IDataModel dataModel = this.getModel();

        //专业类型
        DynamicObjectCollection majorTypeColl = (DynamicObjectCollection) dataModel.getValue("majortype");
        // The service turns the whole majortype collection into one text value, which setValue
        // writes back into the model.
        String majorTypeNames = proficientService.getMajorTypeNames(majorTypeColl);
        dataModel.setValue("majortypenames", majorTypeNames);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both basedata fields send their F7 opening to beforeF7Select on this instance, which
        // tells them apart by property name.
        BasedataEdit org = (BasedataEdit) this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit proficientname = (BasedataEdit) this.getView().getControl("proficientname");
        proficientname.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // The org list is limited to organizations where the current user holds the permission
        // item passed in getHasPermOrgs for this entity; a null result leaves the list unfiltered.
        if (StringUtils.equals(fieldKey, "org")) {
            List<Long> pos = getHasPermOrgs();
            if (pos == null) {
                return;
            }
            QFilter qFilter = new QFilter("id", "in", pos);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("proficientname".equals(fieldKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String type = dataEntity.getString("type");
            List<Long> filterparm = new ArrayList<>();
            filterparm.add(1869613648826100736L);
            // When type is externalExperts, only users whose usertypes contain the listed id are
            // offered. Any other type, including null, offers only users whose usertypes lack that
            // id.
            if ("externalExperts".equals(type)) {
                QFilter qFilter = new QFilter("usertypes.fbasedataid.id", "in", filterparm);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                QFilter qFilter = new QFilter("usertypes.fbasedataid.id", "not in", filterparm);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    private List<Long> getHasPermOrgs() {
        // The user id from the request context is text and is parsed as a long; a non-numeric
        // value would throw here.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, this.getView().getEntityId(), "47156aff000000ac");
        return hasPermOrgs;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject org = this.getModel().getDataEntity(true).getDynamicObject("org");
        // A default is looked up only when no org is set yet, so an org already present on the new
        // record is kept.
        if (org == null) {
            //新增默认主项目组织
            String appId = this.getView().getFormShowParameter().getServiceAppId();
            String formId = FormTypeConstants.getFormConstant("project", this.getClass());
            // The default is resolved from the app id of the show parameter, the fixed code "02"
            // and the project form id; the result is written through setValue.
            DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", formId);
            Long orgId = DefaultOrgUtil.getEditUIDefaultOrg(defaultOrgReg);
            this.getModel().setValue("org", orgId);
        }
    }
}
