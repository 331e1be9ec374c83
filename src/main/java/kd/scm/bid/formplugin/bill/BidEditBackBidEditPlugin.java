/*
 * Abstract base for edit forms that handles the two re-return-bid toolbar items. It hands the
 * current bill's data entity to subclass hooks, which open either the re-return form or its record
 * list.
 */
package kd.scm.bid.formplugin.bill;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;

/**
 * 重新回标编辑页面：工具栏"重新回标"打开重新回标单，"重新回标记录"打开其列表
 */
public abstract class BidEditBackBidEditPlugin extends AbstractBillPlugIn {

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The framework's own handling runs first. Item keys other than the two below get only
        // that handling.
        super.itemClick(evt);
        if ("rebackbid".equals(evt.getItemKey())) {
            openBackBidEdit(this.getModel().getDataEntity(true));
        } else if ("rebackbidlist".equals(evt.getItemKey())) {
            openBackBidList(this.getModel().getDataEntity(true));
        }
    }

    /** 打开重新回标列表 */
    public abstract void openBackBidList(DynamicObject dataEntity);

    /** 打开重新回标编辑界面 */
    public abstract void openBackBidEdit(DynamicObject dataEntity);

    /** 单据所属应用 */
    public abstract String getAppId();
}
