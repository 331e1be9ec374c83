/*
 * On a newly added bid project, fills three groups of fields before the form binds its data: the
 * dark-bid flags, the privatization reply flag and the single-open flag. Each value comes from a
 * system parameter looked up by the form's service app id and the id of the bill's org. Each
 * initializer checks the ADDNEW status itself, so a bill that already exists keeps its saved
 * values. The three initializers read no field that another one writes, so their order does not
 * change the result.
 */
package kd.scm.bid.formplugin.bill.dark;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * description:暗标设置界面
 *
 */
public class BidProjectDarkEdit extends AbstractBillPlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //初始化暗标
        initDark();
        //初始化隐私答疑
        initPrivatizationReply();
        //初始化单独开标参数
        initSingleOpen();
    }

    /**
     * 初始化单独开标参数
     */
    public void initSingleOpen() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        if (showParameter.getStatus() == OperationStatus.ADDNEW) { //如果是添加状态
            String serviceAppId = showParameter.getServiceAppId();
            DynamicObject dataEntity = this.getModel().getDataEntity(true); //当前单据Entity数据包（含未保存的数据）
            DynamicObject org = (DynamicObject) dataEntity.get("org");
            // The bill's org must already be set when a new bill opens, because its id keys the
            // parameter lookup. The value is copied into the field as returned.
            Object isSingleOpen = SystemParamHelper.getSystemParameterValue(serviceAppId, org.getLong("id"), "is_single_open");
            this.getModel().setValue("is_single_open", isSingleOpen);
        }
    }

    /**
     * 初始化暗标
     */
    public void initDark() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getStatus() == OperationStatus.ADDNEW) {// 如果是添加状态
            //获取服务标识
            String serviceAppId = formShowParameter.getServiceAppId();
            //获取单据当前entity
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            //获取当前组织
            DynamicObject org = (DynamicObject) dataEntity.get("org");
            //获取招标方式
            DynamicObject bidMode = (DynamicObject) dataEntity.get("bidmode");
            // If the bill has no bid mode, or the mode is not an encrypted bid, none of the dark
            // fields are touched and they keep their defaults.
            if (bidMode != null) {
                boolean isEncBid = bidMode.getBoolean("is_enc_bid");
                if (isEncBid) {//如果招标方式为暗标
                    //获取预置暗标参数
                    Object darkflag = SystemParamHelper.getSystemParameterValue(serviceAppId, org.getLong("id"), "darkflag");
                    // The darkflag parameter is expected to come back as a Boolean, which this
                    // cast unboxes. The three detail parameters are read only when darkflag is
                    // true.
                    if ((boolean) darkflag) {//如果暗标参数为是
                        //设置暗标为是
                        getModel().setValue("is_dark", true);

                        Object darkopen = SystemParamHelper.getSystemParameterValue(serviceAppId, org.getLong("id"), "darkopen");
                        Object darkonlinebideval = SystemParamHelper.getSystemParameterValue(serviceAppId, org.getLong("id"), "darkonlinebideval");
                        // The parameter names do not match the field names one to one.
                        // darkbidevaluation fills is_dark_eval, and darkonlinebideval fills
                        // is_dark_online_eval.
                        Object darkbidevaluation = SystemParamHelper.getSystemParameterValue(serviceAppId, org.getLong("id"), "darkbidevaluation");
                        getModel().setValue("is_dark_open", darkopen);
                        getModel().setValue("is_dark_eval", darkbidevaluation);
                        getModel().setValue("is_dark_online_eval", darkonlinebideval);
                    }
                }
            }

        }
    }

    /**
     * 初始化隐私答疑
     */
    public void initPrivatizationReply() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        if (showParameter.getStatus() == OperationStatus.ADDNEW) { //如果是添加状态
            String serviceAppId = showParameter.getServiceAppId();
            DynamicObject dataEntity = this.getModel().getDataEntity(true); //当前单据Entity数据包（含未保存的数据）
            DynamicObject org = (DynamicObject) dataEntity.get("org");
            Object privatizationReplyFlag = SystemParamHelper.getSystemParameterValue(serviceAppId, org.getLong("id"), "privatizationreplyflag");
            this.getModel().setValue("privatizationreplyflag", privatizationReplyFlag);
        }
    }

}
