/*
 * Runs the repair operations on the saved repair bills. Each bill's bid_entry rows supply the bid
 * project ids. del_unit and update_unit clear or set the base unit on detail rows of the projects
 * themselves and of nine kinds of related bills. set_his and cancel_his set or clear is_qty_change
 * on the projects. Unit repairs send the ids in batches of 200 through updateData, which calls
 * each per-bill updater in turn. Each updater loads only the entries and fields it walks,
 * overwrites the unit on every row it reaches, and saves its own array.
 */
package kd.scm.bid.formplugin.repair.bidqty;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BidQtyChangeRepairOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // An operation key other than the four listed falls through, and the operation does
        // nothing here.
        if (e.getOperationKey().equals("del_unit")) {
            Arrays.stream(dataEntities).forEach(dataEntity -> delUnit(dataEntity));
        } else if (e.getOperationKey().equals("update_unit")) {
            Arrays.stream(dataEntities).forEach(dataEntity -> updateUnit(dataEntity));
        } else if (e.getOperationKey().equals("set_his")) {
            Arrays.stream(dataEntities).forEach(dataEntity -> updateHis(dataEntity, Boolean.TRUE));
        } else if (e.getOperationKey().equals("cancel_his")) {
            Arrays.stream(dataEntities).forEach(dataEntity -> updateHis(dataEntity, Boolean.FALSE));
        }
    }
    
    /**
     * @Description 更新量变标识
     */
    public void updateHis(DynamicObject dataEntity, boolean isHis) {
        DynamicObjectCollection bidEntry = dataEntity.getDynamicObjectCollection("bid_entry");
        // Ids are taken from the bidproject reference on each grid row, in row order; duplicate
        // rows give duplicate ids in the filter.
        List<Object> bidProjectIdList = bidEntry.stream().map(item -> item.getDynamicObject("bidproject").getPkValue()).collect(Collectors.toList());
        // Unlike the unit repairs, this path neither checks for an empty list nor splits it into
        // batches, so all ids go into one IN filter.
        QFilter qFilter = new QFilter("id", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("is_qty_change");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_project", joiner.toString(), qFilter.toArray());
        // Every loaded project gets the same value: true for set_his and false for cancel_his.
        Arrays.stream(objectArr).forEach(obj -> obj.set("is_qty_change", isHis));
        SaveServiceHelper.save(objectArr);
    }
    
    /**
     * @Description 更新基本单位
     */
    public void updateUnit(DynamicObject dataEntity) {
        DynamicObjectCollection bidEntry = dataEntity.getDynamicObjectCollection("bid_entry");
        List<Object> bidProjectIdList = bidEntry.stream().map(item -> item.getDynamicObject("bidproject").getPkValue()).collect(Collectors.toList());
        // An empty grid returns here before any query or save is issued.
        if (bidProjectIdList.isEmpty()) {
            return;
        }
        // The unit comes from the repair bill's own header field and is written unchanged to every
        // row. If it is empty, the result matches delUnit.
        DynamicObject unit = dataEntity.getDynamicObject("unit");
        // Lists.partition cuts the list into consecutive slices of at most 200. For example, 450
        // ids become slices of 200, 200 and 50, so each call to updateData filters on no more than
        // 200 ids.
        Lists.partition(bidProjectIdList, 200).forEach(idList -> updateData(idList, unit));
    }

    /**
     * @Description 删除基本单位
     */
    public void delUnit(DynamicObject dataEntity) {
        DynamicObjectCollection bidEntry = dataEntity.getDynamicObjectCollection("bid_entry");
        List<Object> bidProjectIdList = bidEntry.stream().map(item -> item.getDynamicObject("bidproject").getPkValue()).collect(Collectors.toList());
        if (bidProjectIdList.isEmpty()) {
            return;
        }
        // Passing null as the unit makes every updater blank the base unit fields instead of
        // setting them.
        Lists.partition(bidProjectIdList, 200).forEach(idList -> updateData(idList, null));
    }

    /**
     * Each updater filters by these ids and loads, changes and saves its own bill type
     * independently. Only updateBidProject matches on id; all the others match on their bidproject
     * field.
     */
    public void updateData(List<Object> bidProjectIdList, Object unit) {
        // bid_project
        updateBidProject(bidProjectIdList, unit);
        // bid_biddocument_edit
        updateBidDoc(bidProjectIdList, unit);
        // bid_bottom_make
        updateBidBottom(bidProjectIdList, unit);
        // bid_bidpublish
        updateBidPublish(bidProjectIdList, unit);
        // bid_bidopen
        updateBidOpen(bidProjectIdList, unit);
        // ten_mytender
        updateTenMytender(bidProjectIdList, unit);
        // ten_online_bid_detail
        updateTenOnlineDetail(bidProjectIdList, unit);
        // bid_questionclarify
        updateBidQuestionclarify(bidProjectIdList, unit);
        // bid_bustalk
        updateBidBustalk(bidProjectIdList, unit);
        // 决策
        updateBidDecision(bidProjectIdList, unit);
    }

    public void updateBidDecision(List<Object> bidProjectIdList, Object unit) {
        // A decision bill carries unit fields in three places: the final and back supplier details
        // under each bid section, and the entries under each bottom section.
        QFilter qFilter = new QFilter("bidproject", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("bidsection");
        joiner.add("supfinaldetail");
        // The selector list names every entry along each path (section, detail, field), so the
        // nested collections are loaded and can be walked below.
        joiner.add("lbaseunit");
        joiner.add("supbackdetail");
        joiner.add("baseunit");
        joiner.add("bottomsection");
        joiner.add("bottomentry");
        joiner.add("botbaseunit");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_decision", joiner.toString(), qFilter.toArray());
        Arrays.stream(objectArr).forEach(obj -> {
            DynamicObjectCollection sections = obj.getDynamicObjectCollection("bidsection");
            sections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("supfinaldetail");
                details.forEach(row -> row.set("lbaseunit", unit));
                DynamicObjectCollection backDetails = section.getDynamicObjectCollection("supbackdetail");
                backDetails.forEach(row -> row.set("baseunit", unit));
            });
            DynamicObjectCollection bottomSections = obj.getDynamicObjectCollection("bottomsection");
            bottomSections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("bottomentry");
                details.forEach(row -> row.set("botbaseunit", unit));
            });
        });
        // Saving the whole array writes back every loaded decision, including any whose detail
        // collections were empty.
        SaveServiceHelper.save(objectArr);
    }
    
    public void updateBidBustalk(List<Object> bidProjectIdList, Object unit) {
        // Supplier detail rows nested under each bid section hold the baseunit that is overwritten
        // here.
        QFilter qFilter = new QFilter("bidproject", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("bidsection");
        joiner.add("supplierdetail");
        joiner.add("baseunit");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_bustalk", joiner.toString(), qFilter.toArray());
        Arrays.stream(objectArr).forEach(obj -> {
            DynamicObjectCollection sections = obj.getDynamicObjectCollection("bidsection");
            sections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("supplierdetail");
                details.forEach(row -> row.set("baseunit", unit));
            });
        });
        SaveServiceHelper.save(objectArr);
    }
    
    public void updateBidQuestionclarify(List<Object> bidProjectIdList, Object unit) {
        // Same layout as the business talk bill: the supplierdetail rows under each bidsection
        // each get the new baseunit.
        QFilter qFilter = new QFilter("bidproject", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("bidsection");
        joiner.add("supplierdetail");
        joiner.add("baseunit");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_questionclarify", joiner.toString(), qFilter.toArray());
        Arrays.stream(objectArr).forEach(obj -> {
            DynamicObjectCollection sections = obj.getDynamicObjectCollection("bidsection");
            sections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("supplierdetail");
                details.forEach(row -> row.set("baseunit", unit));
            });
        });
        SaveServiceHelper.save(objectArr);
    }
    
    public void updateTenOnlineDetail(List<Object> bidProjectIdList, Object unit) {
        // The supplierdetail rows here sit directly on the header with no section level in
        // between, so a single loop over them is enough.
        QFilter qFilter = new QFilter("bidproject", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("supplierdetail");
        joiner.add("baseunit");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("ten_online_bid_detail", joiner.toString(), qFilter.toArray());
        Arrays.stream(objectArr).forEach(obj -> {
            DynamicObjectCollection details = obj.getDynamicObjectCollection("supplierdetail");
            details.forEach(row -> row.set("baseunit", unit));
        });
        SaveServiceHelper.save(objectArr);
    }
    
    public void updateTenMytender(List<Object> bidProjectIdList, Object unit) {
        // The outer entry is named "entry" here rather than bidsection, but it is walked the same
        // way down to supplierdetail.
        QFilter qFilter = new QFilter("bidproject", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("entry");
        joiner.add("supplierdetail");
        joiner.add("baseunit");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("ten_mytender", joiner.toString(), qFilter.toArray());
        Arrays.stream(objectArr).forEach(obj -> {
            DynamicObjectCollection sections = obj.getDynamicObjectCollection("entry");
            sections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("supplierdetail");
                details.forEach(row -> row.set("baseunit", unit));
            });
        });
        SaveServiceHelper.save(objectArr);
    }
    
    public void updateBidOpen(List<Object> bidProjectIdList, Object unit) {
        // Like the decision bill, an opening bill keeps units in both the supplier details of each
        // bid section and the entries of each bottom section, so both paths are updated before
        // saving.
        QFilter qFilter = new QFilter("bidproject", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("bidsection");
        joiner.add("supplierdetail");
        joiner.add("baseunit");
        joiner.add("bottomsection");
        joiner.add("bottomentry");
        joiner.add("botbaseunit");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_bidopen", joiner.toString(), qFilter.toArray());
        Arrays.stream(objectArr).forEach(obj -> {
            DynamicObjectCollection sections = obj.getDynamicObjectCollection("bidsection");
            sections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("supplierdetail");
                details.forEach(row -> row.set("baseunit", unit));
            });
            DynamicObjectCollection bottomSections = obj.getDynamicObjectCollection("bottomsection");
            bottomSections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("bottomentry");
                details.forEach(row -> row.set("botbaseunit", unit));
            });
        });
        SaveServiceHelper.save(objectArr);
    }
    
    public void updateBidPublish(List<Object> bidProjectIdList, Object unit) {
        // The publish bill reaches its detail rows through fakebidsection and projectdetail, not
        // bidsection.
        QFilter qFilter = new QFilter("bidproject", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("fakebidsection");
        joiner.add("projectdetail");
        joiner.add("baseunit");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_bidpublish", joiner.toString(), qFilter.toArray());
        Arrays.stream(objectArr).forEach(obj -> {
            DynamicObjectCollection sections = obj.getDynamicObjectCollection("fakebidsection");
            sections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("projectdetail");
                details.forEach(row -> row.set("baseunit", unit));
            });
        });
        SaveServiceHelper.save(objectArr);
    }
    
    public void updateBidBottom(List<Object> bidProjectIdList, Object unit) {
        // The bottom-price bill follows the same section-to-projectentry path as the project
        // itself.
        QFilter qFilter = new QFilter("bidproject", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("bidsection");
        joiner.add("projectentry");
        joiner.add("baseunit");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_bottom_make", joiner.toString(), qFilter.toArray());
        Arrays.stream(objectArr).forEach(obj -> {
            DynamicObjectCollection sections = obj.getDynamicObjectCollection("bidsection");
            sections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("projectentry");
                details.forEach(row -> row.set("baseunit", unit));
            });
        });
        SaveServiceHelper.save(objectArr);
    }
    
    public void updateBidDoc(List<Object> bidProjectIdList, Object unit) {
        // The bid document reaches its baseunit through biddocumententry and then biddocdetail.
        QFilter qFilter = new QFilter("bidproject", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("biddocumententry");
        joiner.add("biddocdetail");
        joiner.add("baseunit");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_biddocument_edit", joiner.toString(), qFilter.toArray());
        Arrays.stream(objectArr).forEach(obj -> {
            DynamicObjectCollection sections = obj.getDynamicObjectCollection("biddocumententry");
            sections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("biddocdetail");
                details.forEach(row -> row.set("baseunit", unit));
            });
        });
        SaveServiceHelper.save(objectArr);
    }
    
    public void updateBidProject(List<Object> bidProjectIdList, Object unit) {
        // The projects themselves are matched on their own id, not on a bidproject reference,
        // because the ids in the list are their keys.
        QFilter qFilter = new QFilter("id", "in", bidProjectIdList);
        StringJoiner joiner = new StringJoiner(",");
        joiner.add("bidsection");
        joiner.add("projectentry");
        joiner.add("baseunit");
        DynamicObject[] objectArr = BusinessDataServiceHelper.load("bid_project", joiner.toString(), qFilter.toArray());
        Arrays.stream(objectArr).forEach(obj -> {
            DynamicObjectCollection sections = obj.getDynamicObjectCollection("bidsection");
            sections.forEach(section -> {
                DynamicObjectCollection details = section.getDynamicObjectCollection("projectentry");
                details.forEach(row -> row.set("baseunit", unit));
            });
        });
        SaveServiceHelper.save(objectArr);
    }
}
