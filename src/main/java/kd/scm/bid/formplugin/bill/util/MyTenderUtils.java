/*
 * Pushes a bid decision's per-section recommendation results onto supplier tender documents, then
 * works out each document's overall status from its section rows. toUpdateMyTender loads the
 * tender documents of the project whose status is in an allowed set. It indexes their section rows
 * by supplier id plus section name and marks each matched row DECIDED or UNDECIDED from the
 * decision's isrecommended flag. It then rolls the row counts up into the header status and saves
 * every loaded document in one update call. The app id only chooses whether ten_mytender or
 * resp_mytender is queried.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MyTenderStatusUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 决标结果同步更新投标文件及其标包状态的工具类
 */
public class MyTenderUtils {
    /**
     * 根据决标结果更新投标文件及其各标包的状态
     * @param bidProject 招标项目
     * @param bidDecision 决标单
     * @param isWin 是否中标之后产生的更新方法
     * @param getAppId 应用标识
     */
    @SdkDeprecated
    public void toUpdateMyTender(DynamicObject bidProject,DynamicObject bidDecision,Object sectionId,
        DynamicObjectCollection supplierEntryColl,boolean isWin,String getAppId)
    {
        // 可参与更新的投标文件状态：决标之前的有效状态
        HashSet<MyTenderStatus> previousValidStatus = MyTenderStatusUtil.getPreviousValidStatus(MyTenderStatus.DECIDED);
        // Win updates also accept documents already DECIDED or SIGNED, so a later result can
        // overwrite them. Non-win updates accept UNDECIDED instead. Both branches add
        // SECTIONAL_SIGNED, and SECTIONAL_DECIDED is added after them, on top of whatever
        // getPreviousValidStatus returns for DECIDED.
        if(isWin){
            previousValidStatus.add(MyTenderStatus.DECIDED);
            previousValidStatus.add(MyTenderStatus.SIGNED);
            previousValidStatus.add(MyTenderStatus.SECTIONAL_SIGNED);//其他包签约中的包可能取消中标
        }else{
            previousValidStatus.add(MyTenderStatus.UNDECIDED);
            previousValidStatus.add(MyTenderStatus.SECTIONAL_SIGNED);//可能是其他包签约中的包第一次决标、或签约取消
        }
        previousValidStatus.add(MyTenderStatus.SECTIONAL_DECIDED);

        // 取出所有的投标文件看；传入的待更新的entry是该项目在拟标包中的供应商
        String selectFields = "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,tenderstatus";
        DynamicObject[] myTenderArr = null;
        // The same fields and filters apply to both entities; any app id other than "bid" reads
        // resp_mytender.
        if("bid".equals(getAppId)){
            // 招标应用查询ten_mytender中的投标文件
            myTenderArr = BusinessDataServiceHelper.load("ten_mytender", selectFields,
                    new QFilter[] { new QFilter("bidproject", "in", bidProject.getPkValue()),
                            new QFilter("tenderstatus", "in", previousValidStatus)});
        } else {
            myTenderArr = BusinessDataServiceHelper.load("resp_mytender", selectFields,
                    new QFilter[] { new QFilter("bidproject", "in", bidProject.getPkValue()),
                            new QFilter("tenderstatus", "in", previousValidStatus)});
        }

        // 排除掉不是待更新的投标人文件 得到待更新的数据
        if (myTenderArr.length > 0) {
            // Documents are matched a second time against the decision's own project, not
            // bidProject, and both primary keys are cast to Long for the compareTo check.
            Long bidProjectID = (Long)bidDecision.getDynamicObject("bidproject").getPkValue();

            // Only these matched documents feed the row index below; the status roll-up later
            // still walks every loaded document.
            ArrayList<DynamicObject> targetMyTenderArr = new ArrayList<>();
            for (DynamicObject aMyTender : myTenderArr) {
                if((bidProjectID).compareTo(
                        (Long)aMyTender.getDynamicObject("bidproject").getPkValue())==0
                        ){
                    targetMyTenderArr.add(aMyTender);
                }
            }

            // The key is the supplier primary key concatenated as a string with the section name;
            // for example, supplier 1001 and section "A" give "1001A". A later row with the same
            // key replaces the earlier one.
            HashMap<String, DynamicObject> myTenderEntryMap = new HashMap<>();// supplier+section映射到投标文件的entry上
            for (DynamicObject aMyTender : targetMyTenderArr) {
                for (DynamicObject aMyTenderEntry : aMyTender.getDynamicObjectCollection("entry")) {

                    myTenderEntryMap.put(aMyTender.getDynamicObject("supplier").getPkValue()
                            + aMyTenderEntry.getString("sectionname"), aMyTenderEntry);
                }
            }

            // Suppliers from the caller's entry collection; decision rows for any other supplier
            // are ignored, so their tender rows keep their status.
            HashSet<Object> allSupplierIdSet = new HashSet<>();
            for (DynamicObject supplierEntry : supplierEntryColl) {
                allSupplierIdSet.add(supplierEntry.getDynamicObject("supplier").getPkValue());
            }

            HashSet<Object> supplierIdSet = new HashSet<>();// 同步了决标结果的supplier，不在其中的供应商entry置为“未决标”
            for (DynamicObject bidSectionEntry : bidDecision.getDynamicObjectCollection("bidsection")) {
                DynamicObjectCollection curSupplierEntryColl = bidSectionEntry
                        .getDynamicObjectCollection("supplierentry");

                for (DynamicObject supplierEntry : curSupplierEntryColl) {
                    if(allSupplierIdSet.contains(supplierEntry.getDynamicObject("supplier").getPkValue())){
                        DynamicObject myTenderEntry = myTenderEntryMap.get(supplierEntry.getDynamicObject("supplier")
                                .getPkValue() + bidSectionEntry.getString("sectionname"));

                        // A decision row with no matching tender row is skipped and its supplier
                        // is not recorded, so it cannot trigger the UNDECIDED fallback below.
                        if(myTenderEntry!=null){
                            if (supplierEntry.getBoolean("isrecommended")) {
                                myTenderEntry.set("sectionstatus", MyTenderStatus.DECIDED);
                            } else {
                                myTenderEntry.set("sectionstatus", MyTenderStatus.UNDECIDED);
                            }
                            // 同步了决标结果的supplier，不在其中的供应商entry置为“未决标”
                            supplierIdSet.add(supplierEntry.getDynamicObject("supplier").getPkValue());
                        }
                    }
                }
            }

            /**
             * 投标文件(供应商)本体状态的更新根据Entry中的各标包状态而更新
             * 对每一份投标文件
             */
            for (DynamicObject myTender : myTenderArr) {
                // Signed and sectionally signed documents keep their header status, though their
                // section rows may have been changed above and are still saved.
                if (myTender.getString("tenderstatus").equals(MyTenderStatus.SIGNED.getValue())
                        || myTender.getString("tenderstatus").equals(MyTenderStatus.SECTIONAL_SIGNED.getValue()))
                {
                    continue;// 当前投标供应商不更新状态
                }
                else
                {// 逐个统计各标包的状态；标包在此处从投标文件层面只区分是否中标。
                    DynamicObjectCollection myTenderEntryColl = myTender.getDynamicObjectCollection("entry");

                    int decidedCount = 0;
                    for (DynamicObject myTenderEntry : myTenderEntryColl) {
                        // The stored section status must equal an enum constant's name for valueOf
                        // to succeed.
                        MyTenderStatus myTenderEntryStatus = MyTenderStatus
                                .valueOf(myTenderEntry.getString("sectionstatus"));
                        if (myTenderEntryStatus == MyTenderStatus.DECIDED) {
                            decidedCount++;
                        }
                    }

                    // Example with 3 rows: 3 DECIDED gives DECIDED, 1 gives SECTIONAL_DECIDED, and
                    // 0 gives UNDECIDED only if the supplier had a matched decision row; otherwise
                    // the header is left as it was. A document with no rows has a count of 0 equal
                    // to a size of 0 and becomes DECIDED.
                    if (decidedCount == myTenderEntryColl.size()) {
                        myTender.set("tenderstatus", MyTenderStatus.DECIDED);
                    } else if (decidedCount > 0 && decidedCount < myTenderEntryColl.size()) {
                        myTender.set("tenderstatus", MyTenderStatus.SECTIONAL_DECIDED);
                    } else if (supplierIdSet.contains(myTender.getDynamicObject("supplier").getPkValue())
                            && decidedCount == 0) {
                        myTender.set("tenderstatus", MyTenderStatus.UNDECIDED);
                    }
                }
            }
            // One batch update saves row and header changes for all loaded documents, including
            // the signed ones skipped above.
            SaveServiceHelper.update(myTenderArr);
        }
    }
}
