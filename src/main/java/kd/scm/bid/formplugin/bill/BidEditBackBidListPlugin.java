/*
 * Abstract base for list forms that handles the two re-return-bid toolbar items. Each item
 * requires exactly one selected row of the billlistap list, which is then passed to a subclass
 * hook that opens the re-return form or its records.
 */
package kd.scm.bid.formplugin.bill;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 重新回标列表页面：工具栏"重新回标"、"重新回标记录"作用于选中的一行
 */
public abstract class BidEditBackBidListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Other items return here before the selection is read, so they never trigger the one-row
        // tip.
        if (!"rebackbid".equals(itemKey) && !"rebackbidlist".equals(itemKey)) {
            return;
        }
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        // Zero rows or several rows both end in the same tip, and no hook is called.
        if (selectedRows == null || selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条数据进行操作。", "BidEditBackBidListPlugin_0",
                    "scm-bid-formplugin", new Object[0]));
            return;
        }
        if ("rebackbid".equals(itemKey)) {
            openBackBidEdit(selectedRows.get(0));
        } else {
            openBackBidList(selectedRows.get(0));
        }
    }

    /** 打开重新回标列表 */
    public abstract void openBackBidList(ListSelectedRow selectedRow);

    /** 打开重新回标编辑界面 */
    public abstract void openBackBidEdit(ListSelectedRow selectedRow);

    /** 列表所属应用 */
    public abstract String getAppId();
}
