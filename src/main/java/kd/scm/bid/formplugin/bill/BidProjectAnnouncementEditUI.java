/*
 * Prepares a new announcement bill that was opened with a project id. It copies the announcement
 * type and org from the show parameters, sets the status fields to their starting values, and
 * takes the title and enrolment deadline from the project, which is loaded from the app's
 * "_project" entity.
 */
package kd.scm.bid.formplugin.bill;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 招标公告编辑：由立项列表新增（pkid、mainOrgId、parentType），带出立项的组织、名称和报名截止时间；
 * 公告正文随模板和报名截止时间更新
 */
public class BidProjectAnnouncementEditUI extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Object projectPk = parameter.getCustomParam("pkid");
        // Without the pkid parameter the new bill keeps its defaults and nothing is preset.
        if (projectPk == null) {
            return;
        }
        // The entity name depends on the serving app, so the same plugin reads the project form of
        // whichever app opened it.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectPk, getAppId() + "_project");
        getModel().setValue("bidproject", String.valueOf(projectPk));
        getModel().setValue("annotype", parameter.getCustomParam("parentType"));
        getModel().setValue("org", parameter.getCustomParam("mainOrgId"));
        getModel().setValue("billstatus", "A");
        getModel().setValue("publishstatus", "0");
        // If the id matches no project, the link, type and org are still set, but the title and
        // deadline stay empty.
        if (bidProject != null) {
            getModel().setValue("annotitle", bidProject.getString("name")
                    + ResManager.loadKDString("招标公告", "BidProjectAnnouncementEditUI_0", "scm-bid-formplugin"));
            // The deadline is written straight onto the data entity rather than through setValue,
            // so no property-change handling runs for it.
            getModel().getDataEntity().set("signendtime", bidProject.getDate("enrolldeadline"));
        }
    }

    /** 公告正文 */
    protected void setProjectAnnocument(Object projectPk, DynamicObject template, String content, Date signEndTime) {
        // Only the given content is written into the content field.
        getModel().setValue("content", content);
    }

    public String getAppId() {
        return getView().getFormShowParameter().getServiceAppId();
    }
}
