/*
 * Keeps one special-permission record per imported permission role (perm_role), stored in an
 * app-scoped entity named from the service app id plus "_special_perm". Listing filters rows by
 * that entity name and, for each page, overlays each row's enable flag with the live value from
 * perm_role. Importing is a chain of callbacks joined by the IMPORT_ROLE id: the importrole
 * operation shows a confirm box, OK opens a modal perm_role picker, and closing the picker hands
 * the selected keys to saveOrUpdateData. saveOrUpdateData upserts the records, and the list is
 * then refreshed.
 */
package kd.scm.bid.formplugin.basedata.specialperm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.scm.bid.common.util.BidDynamicObjectUtil;

/**
 * 特权角色列表插件
 */
public class BidSpecialPermListPlugin extends AbstractListPlugin {

    /**
     * Serves three purposes: the operation key, the confirm-box callback id and the picker's
     * close-callback id. Each handler below matches on this value, so changing it in one place
     * breaks the chain.
     */
    private static final String IMPORT_ROLE = "importrole";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilterList = e.getQFilters();
        // 实体主键
        String entityName = this.getAppId() + "_special_perm";
        // saveOrUpdateData writes the same value into entitytypeid, so imported rows pass this
        // filter. For example, an app id of bid gives bid_special_perm.
        qFilterList.add(new QFilter("entitytypeid", "=", entityName));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int offset, int limit) {
                // The stored page is loaded first. A non-empty page then costs one extra query,
                // which reads enable for all of its roles by id.
                DynamicObjectCollection rows = super.getData(offset, limit);
                if (!rows.isEmpty()) {
                    // 默认值获取权限角色启用
                    List<String> roleIdList = rows.stream()
                            .map(item -> item.getString("permroleid")).collect(Collectors.toList());
                    DynamicObject[] permRoleArray = BusinessDataServiceHelper.load("perm_role", "enable",
                            new QFilter[]{new QFilter("id", "in", roleIdList)});
                    // When none of the roles on the page still exist, rows keep their stored
                    // enable and remark unchanged.
                    if (permRoleArray != null && permRoleArray.length > 0) {
                        Map<String, String> enableMap = Arrays.stream(permRoleArray)
                                .collect(Collectors.toMap(item -> item.getString("id"), item -> item.getString("enable")));
                        for (DynamicObject row : rows) {
                            String permRoleId = row.getString("permroleid");
                            // A row whose role is no longer in perm_role is shown as "0". The
                            // remark is overwritten for display only and is not saved here.
                            String enable = enableMap.getOrDefault(permRoleId, "0");
                            row.set("enable", enable);
                            row.set("remark", ResManager.loadKDString("该角色可查看招标管理授权组织下所有招标业务。", "BidSpecialPermListPlugin_1", "scm-bid-formplugin", new Object[0]));
                        }
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Assumes the operation source is a FormOperate. Any other operation key passes through
        // untouched.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (IMPORT_ROLE.equals(operateKey)) {
            // 引入角色
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(IMPORT_ROLE, this);
            String tip = ResManager.loadKDString("招标管理员只和人员关联，引入后，只要人员绑定了该角色，其授权组织下能查看所有招标业务，是否继续操作？", "BidSpecialPermListPlugin_0", "scm-bid-formplugin", new Object[0]);
            // The importrole operation is not cancelled here. The rest of the import runs only
            // after the confirm box closes.
            this.getView().showConfirm(null, tip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(id, IMPORT_ROLE)) {
            // Only a Yes result continues. Any other answer ends the import silently.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("perm_role", true);
                listShowParameter.setHasRight(true);
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilterList = listFilterParameter.getQFilters();
                // 排除指定的2个角色
                qFilterList.add(new QFilter("id", "not in", new String[]{"/V6OAY0JH+8R", "/IUL4BYKHET4"}));
                // Limits the picker's rows to one role group, on top of the two excluded ids
                // above.
                qFilterList.add(new QFilter("group", "=", "0M4H737GQUEF"));
                listShowParameter.setListFilterParameter(listFilterParameter);
                TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
                List<QFilter> treeQFilterList = treeFilterParameter.getQFilters();
                // Limits the picker's tree to the same group id as the row filter, so only that
                // group's node can be browsed.
                treeQFilterList.add(new QFilter("id", "=", "0M4H737GQUEF"));
                listShowParameter.setTreeFilterParameter(treeFilterParameter);
                // Sends the picker's selection back to closedCallBack under IMPORT_ROLE.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_ROLE));
                this.getView().showForm(listShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (IMPORT_ROLE.equals(actionId)) {
            String appId = this.getAppId();
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
            // Closing the picker without a selection gives null or an empty collection, and
            // nothing is saved.
            if (selectedRows == null || selectedRows.size() == 0) {
                return;
            }
            // Selections above 200 rows are rejected as a whole, so no partial import happens. For
            // example, 201 rows produces the tip and saves nothing.
            if (selectedRows.size() > 200) {
                this.getView().showTipNotification(ResManager.loadKDString("一次性引入不能超过200条数据。", "BidSpecialPermListPlugin_4", "scm-bid-formplugin", new Object[0]));
                return;
            }
            if (selectedRows == null || selectedRows.size() <= 0) {
                return;
            }
            List<Object> pkValueList = new ArrayList<>();
            for (ListSelectedRow listSelectedRow : selectedRows) {
                pkValueList.add(listSelectedRow.getPrimaryKeyValue());
            }
            // The success tip follows the save unconditionally. The refresh reruns the data
            // provider so the enable overlay is applied to the new rows.
            saveOrUpdateData(appId, pkValueList);
            this.getView().showSuccessNotification(ResManager.loadKDString("引入成功。", "BidSpecialPermListPlugin_5", "scm-bid-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Upserts by permroleid. A role that already has a record gets it reused and overwritten, and
     * a role without one gets a new object. Re-importing a role therefore refreshes its number,
     * name, group, bizdomain and enable.
     */
    public void saveOrUpdateData(String appId, List<Object> pkValueList) {
        // 实体主键
        String entityName = appId + "_special_perm";
        // 已经存在的DynamicObject
        DynamicObject[] bidSpecialPermArray = BusinessDataServiceHelper.load(entityName, BidDynamicObjectUtil.getSelectProperties(entityName), new QFilter[]{new QFilter("permroleid", "in", pkValueList)});
        Map<String, DynamicObject> bidSpecialPermMap = new HashMap<>();
        if (bidSpecialPermArray != null && bidSpecialPermArray.length > 0) {
            // Collectors.toMap throws IllegalStateException if two stored records share a
            // permroleid, so this relies on at most one record per role.
            bidSpecialPermMap = Arrays.stream(bidSpecialPermArray).collect(Collectors.toMap(item -> item.getString("permroleid"), item -> item));
        }
        // 加载选中的权限角色
        DynamicObject[] permRoleArray = BusinessDataServiceHelper.load("perm_role", BidDynamicObjectUtil.getSelectProperties("perm_role"), new QFilter[]{new QFilter("id", "in", pkValueList)});
        // 构建DynamicObject
        DynamicObject bidSpecialPerm = null;
        // 待保存的特权角色
        List<DynamicObject> saveBidSpecialPermList = new ArrayList<>(16);
        // Iterates over the roles actually found. A selected key that no longer exists in
        // perm_role is skipped without notice.
        for (DynamicObject permRole : permRoleArray) {
            String permRoleId = permRole.getString("id");
            bidSpecialPerm = bidSpecialPermMap.getOrDefault(permRoleId, BusinessDataServiceHelper.newDynamicObject(entityName));
            bidSpecialPerm.set("permroleid", permRole.get("id"));
            bidSpecialPerm.set("number", permRole.getString("number"));
            bidSpecialPerm.set("name", permRole.getString("name"));
            bidSpecialPerm.set("group", permRole.get("group"));
            bidSpecialPerm.set("bizdomain", permRole.get("bizdomain"));
            bidSpecialPerm.set("enable", permRole.get("enable"));
            // Setting entitytypeid is what makes the record visible under setFilter.
            bidSpecialPerm.set("entitytypeid", entityName);
            bidSpecialPerm.set("remark", ResManager.loadKDString("该角色可查看招标管理授权组织下所有招标业务。", "BidSpecialPermListPlugin_1", "scm-bid-formplugin", new Object[0]));
            saveBidSpecialPermList.add(bidSpecialPerm);
        }
        // 批量保存
        SaveServiceHelper.save(saveBidSpecialPermList.toArray(new DynamicObject[0]));
    }

    /**
     * The same app id feeds both the list filter and the import, so both address the same entity.
     */
    protected String getAppId() {
        return this.getView().getFormShowParameter().getServiceAppId();
    }
}
