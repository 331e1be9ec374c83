/*
 * Controls the fee and deposit section of a bid project bill: the options the chargingstage combo
 * offers, and how the deposit amount, the two charging-mode checkboxes (isdeposit and
 * issupplierget) and the per-section and per-supplier deposit columns are enabled, shown and
 * zeroed. afterBindData first rebuilds the combo from the bid mode (setDesiByChargingstage then
 * makeCombByFlag) and then sets field states from the stored values. propertyChanged reapplies the
 * same rules when the user edits. Both paths share setChargeEnable and cleanEntryOfDeposit, which
 * write straight to the data entity and push the changes with updateView. The two checkboxes
 * exclude each other: checking one unchecks and disables the other.
 */
package kd.scm.bid.formplugin.bidproject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款信息设置插件
 *
 * @see AbstractBillPlugIn
 */
public class PlaymentSet extends AbstractBillPlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean falseFlag = false;
        boolean trueFlag = true;
        DynamicObject dataEntity = getView().getModel().getDataEntity(trueFlag);
        // charge is read before setDesiByChargingstage, which can rewrite chargingstage. The
        // branches below use the value read here.
        String charge = dataEntity.getString("chargingstage");
        String billstatus = dataEntity.getString("billstatus");

        setDesiByChargingstage();
        // 收费阶段
        if (StringUtils.equals(charge, "notstage")) {
            // 收取阶段：不收取, 所有字段都为：false；非启用时将值清空
            getView().setVisible(false, "secdeposit", "suppliersecdeposit");
            getView().setEnable(false, "isdeposit", "deposit");
            // An empty target becomes "default", which zeroes every section's secdeposit and every
            // supplier's suppliersecdeposit and hides both columns.
            cleanEntryOfDeposit("", falseFlag, falseFlag);
            getView().setEnable(falseFlag, "isdeposit", "issupplierget", "deposit");
        } else {
            // 供应商领取招标文件
            boolean dayFlag = false;
            getView().setVisible(true, "issupplierget");
            if (dataEntity.getBoolean("isdeposit")) {
                // 收取方式：按标段收取保证金
                cleanEntryOfDeposit("target", trueFlag, falseFlag);
                getView().setEnable(falseFlag, "issupplierget");
            } else if (dataEntity.getBoolean("issupplierget")) {
                // 收取方式：按标包文件售价收取
                cleanEntryOfDeposit("target", falseFlag, trueFlag);
                getView().setEnable(falseFlag, "isdeposit");
            } else {
                cleanEntryOfDeposit("", falseFlag, falseFlag);
                // With neither mode checked, the checkboxes are editable only while billstatus is
                // "A".
                if (StringUtils.equals(billstatus, "A")) {
                    getView().setEnable(trueFlag, "isdeposit", "issupplierget");
                } else {
                    getView().setEnable(falseFlag, "isdeposit", "issupplierget");
                }
                // dayFlag becomes true only when neither mode is checked. That makes the header
                // deposit editable below.
                dayFlag = true;
            }
            // 两种收取方式均未勾选时，保证金可编辑
            getView().setEnable(dayFlag, "deposit");
            // 获取是否有标段
            boolean isMulti = getView().getModel().getDataEntity(trueFlag).getBoolean("enablemultisection");
            // 当无标段时，去掉”按标段收取保证金“多选框
            getView().setVisible(isMulti, "isdeposit");
        }
    }

    /**
     * BidModeHelper.hasPublicOrOpen returns flags keyed bidpublish and bidopen. bidpublish adds
     * the backproject and backbook stages, and bidopen adds openproject. A null or empty map
     * leaves only notstage.
     */
    public void setDesiByChargingstage() {
        // 获取单据对象
        DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
        // 获取招标方式对象
        DynamicObject bidModel = dataEntity.getDynamicObject("bidmode");

        Map<String, Boolean> stringBooleanMap = BidModeHelper.hasPublicOrOpen(bidModel);
        if (stringBooleanMap != null && stringBooleanMap.size() != 0) {
            if (stringBooleanMap.get("bidpublish")) {
                if (stringBooleanMap.get("bidopen")) {
                    this.makeCombByFlag(true, true, true);
                } else {
                    // For example, bidpublish true and bidopen false gives the combo notstage,
                    // backproject, backbook.
                    this.makeCombByFlag(true, true, false);
                }
            } else if (stringBooleanMap.get("bidopen")) {
                this.makeCombByFlag(false, false, true);
            } else {
                this.makeCombByFlag(false, false, false);
            }
        } else {
            this.makeCombByFlag(false, false, false);
        }
    }

    public List<ComboItem> makeCombByFlag(boolean backprojectFlag, boolean backbookFlag, boolean openprojectFlag) {
        List<ComboItem> list = new ArrayList<>(8);
        // index counts the items added after notstage. tempIndex records where the current
        // chargingstage sits, and stays 0 (notstage) when that value is not offered.
        int index = 0;
        int tempIndex = 0;
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        String charge = dataEntity.getString("chargingstage");

        ComboItem item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("不收取", "PlaymentSet_0", "scm-bid-formplugin", new Object[0])));
        item1.setValue("notstage");
        list.add(item1);

        if (backprojectFlag) {
            ComboItem item2 = new ComboItem();
            item2.setCaption(new LocaleString(ResManager.loadKDString("投标", "PlaymentSet_1", "scm-bid-formplugin", new Object[0])));
            item2.setValue("backproject");
            list.add(item2);
            index++;
            if (StringUtils.equals(charge, "backproject")) {
                tempIndex = index;
            }
        }

        if (backbookFlag) {
            ComboItem item3 = new ComboItem();
            item3.setCaption(new LocaleString(ResManager.loadKDString("投标+标书下载", "PlaymentSet_2", "scm-bid-formplugin", new Object[0])));
            item3.setValue("backbook");
            list.add(item3);
            index++;
            if (StringUtils.equals(charge, "backbook")) {
                tempIndex = index;
            }
        }

        if (openprojectFlag) {
            ComboItem item4 = new ComboItem();
            item4.setCaption(new LocaleString(ResManager.loadKDString("开标", "PlaymentSet_3", "scm-bid-formplugin", new Object[0])));
            item4.setValue("openproject");
            list.add(item4);
            // Worked example: with flags (false,false,true) the list is [notstage, openproject]. A
            // stored openproject gives tempIndex 1 and is kept, while a stored backbook leaves
            // tempIndex 0 and is reset to notstage.
            index++;
            if (StringUtils.equals(charge, "openproject")) {
                tempIndex = index;
            }
        }
        ComboEdit mce = (ComboEdit) this.getView().getControl("chargingstage");
        if (list != null && list.size() > 0) {
            mce.setComboItems(list);
            // Writes the selected item back into chargingstage, so a stage the bid mode no longer
            // allows falls back to notstage. setDesiByChargingstage ignores the returned list.
            this.getView().getModel().getDataEntity(true).set("chargingstage", list.get(tempIndex).getValue());
        }
        return list;
    }

    @SdkDeprecated
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String ctrlName = e.getProperty().getName();
        // Only the first entry of the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // Stops when a non-null value has not actually changed.
        if (newValue != null && newValue.equals(oldValue)) {
            return;
        }
        boolean falseFlag = false;
        boolean trueFlag = true;
        // 按标包收取标书费用
        if (StringUtils.equals(ctrlName, "issupplierget")) {
            boolean aBoolean = getView().getModel().getDataEntity(trueFlag).getBoolean("issupplierget");
            if (aBoolean) {
                // Worked example with (false,false,false,true): isdeposit is unchecked and
                // disabled, deposit is zeroed and disabled, all entry deposits are zeroed, and
                // only the supplier column is shown.
                setChargeEnable(falseFlag, falseFlag, falseFlag, trueFlag);
            } else {
                // 获取是否有标段
                boolean isMulti = getView().getModel().getDataEntity(trueFlag).getBoolean("enablemultisection");
                // When the box is unchecked, a multi-section bill regains the deposit, isdeposit
                // and the section column, while a single-section bill regains only the header
                // deposit.
                if (isMulti) {
                    setChargeEnable(trueFlag, trueFlag, trueFlag, falseFlag);
                } else {
                    setChargeEnable(trueFlag, falseFlag, falseFlag, falseFlag);
                }
            }
        } else if (StringUtils.equals(ctrlName, "isdeposit")) {
            // Unboxes the new checkbox value.
            boolean newFlag = (boolean) newValue;
            getView().getModel().getDataEntity(trueFlag).set("issupplierget", false);
            getView().getModel().getDataEntity(trueFlag).set("deposit", 0);
            // Checking isdeposit disables issupplierget and the header deposit. Unchecking
            // re-enables both. In either case both are cleared first.
            getView().setEnable(!newFlag, "issupplierget", "deposit");
            if (newFlag) {
                getView().getModel().getDataEntity(trueFlag).set("issupplierget", falseFlag);
                getView().setEnable(false, "issupplierget");
                getView().updateView("issupplierget");
            }
            // Zeroes all section and supplier amounts. The section column is shown only while
            // isdeposit is checked, and the supplier column is always hidden.
            cleanEntryOfDeposit("", newFlag, falseFlag);
        } else if (StringUtils.equals(ctrlName, "chargingstage")) {
            // 只要收费阶段改变；
            if (newValue != null && StringUtils.equals(newValue.toString(), "notstage")) {
                // 保证金字段全部禁用，改成false；同时清空相关收费信息
                setChargeEnable(falseFlag, falseFlag, falseFlag, falseFlag);
                // notstage disables issupplierget. Any other stage re-enables it below.
                getView().getModel().getDataEntity(trueFlag).set("issupplierget", false);
                getView().setEnable(falseFlag, "issupplierget");
            } else {
                // 获取是否有标段
                boolean isMulti = getView().getModel().getDataEntity(true).getBoolean("enablemultisection");
                // Uses the same multi-section rule as the issupplierget branch.
                if (isMulti) {
                    setChargeEnable(trueFlag, trueFlag, trueFlag, falseFlag);
                } else {
                    setChargeEnable(trueFlag, falseFlag, falseFlag, falseFlag);
                }
                getView().setEnable(true, "issupplierget");
            }
            // Every stage change unchecks issupplierget, and setChargeEnable has already unchecked
            // isdeposit, so both modes start cleared.
            getView().getModel().getDataEntity(true).set("issupplierget", falseFlag);
            getView().updateView("issupplierget");
        }
    }

    /**
     * 设置字段的可用性
     *
     * @param deposit 保证金字段
     * @param isDeposit 按标段收取保证金
     * @param isP 标段保证金字段可见性
     * @param isRe 供应商保证金字段可见性
     */
    protected void setChargeEnable(boolean deposit, boolean isDeposit, boolean isP, boolean isRe) {
        // Passes an empty target, which makes cleanEntryOfDeposit zero both the section and the
        // supplier entries.
        setChargeEnable(deposit, isDeposit, "", isP, isRe);
    }

    protected void setChargeEnable(boolean deposit, boolean isDeposit, String target, boolean isP, boolean isRe) {
        // 多选框可用性
        getView().setEnable(isDeposit, "isdeposit");
        // Unchecks isdeposit no matter what isDeposit says. The flag only controls whether the box
        // is editable.
        getView().getModel().getDataEntity(true).set("isdeposit", false);
        // 非启用将保证金清空
        if (!deposit) {
            // The header deposit is zeroed only when it is being disabled. An enabled deposit
            // keeps its amount.
            getView().getModel().getDataEntity(true).set("deposit", 0);
        }
        getView().setEnable(deposit, "deposit");
        // 清空标段保证金金额
        cleanEntryOfDeposit(target, isP, isRe);
        // 界面最新数据推送前端
        getView().updateView("deposit");
        getView().updateView("isdeposit");
    }

    /**
     * 清空明细中的保证金字段金额，并设置相关字段的可见性
     *
     * @param target 目标是哪个分录
     * @param isPuerdet 标段分录-保证金字段可见性
     * @param isRecos 供应商子分录-保证金字段可见性
     */
    protected void cleanEntryOfDeposit(String target, boolean isPuerdet, boolean isRecos) {
        // Blank or null targets become "default", which clears both entries. "purdet" clears only
        // bidsection, and "recosupplier" clears only the supplier rows. Any other value clears
        // nothing but still applies the visibility below.
        String t = target;
        if (StringUtils.isBlank(t)) {
            t = "default";
        }
        if (StringUtils.equals("default", t) || StringUtils.equals("purdet", t)) {
            DynamicObjectCollection sectionCollect = getView().getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
            Iterator<DynamicObject> sectionIter = sectionCollect.iterator();
            while (sectionIter.hasNext()) {
                DynamicObject section = sectionIter.next();
                // 标段保证金清空
                section.set("secdeposit", 0);
            }
        }

        if (StringUtils.equals("default", t) || StringUtils.equals("recosupplier", t)) {
            // Supplier deposits sit in the nested supplierentry of each bidrollsection row, so
            // both levels are walked.
            DynamicObjectCollection sectionCollect = getView().getModel().getDataEntity(true).getDynamicObjectCollection("bidrollsection");
            Iterator<DynamicObject> sectionIter = sectionCollect.iterator();
            while (sectionIter.hasNext()) {
                DynamicObject section = sectionIter.next();
                DynamicObjectCollection supplierColl = section.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierIter = supplierColl.iterator();
                while (supplierIter.hasNext()) {
                    DynamicObject row = supplierIter.next();
                    // 供应商保证金清空
                    row.set("suppliersecdeposit", 0);
                }
            }
        }

        // 可见性控制
        getView().setVisible(isPuerdet, "secdeposit");
        getView().setVisible(isRecos, "suppliersecdeposit");
        // Both entries are pushed to the client even when the target cleared neither, so
        // visibility changes still reach the page.
        getView().updateView("bidsection");
        getView().updateView("supplierentry");
    }
}
