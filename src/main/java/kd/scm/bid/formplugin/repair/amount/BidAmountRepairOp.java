/*
 * Operation plugin that runs on the execute operation. It pushes the quantities and amounts edited
 * on a repair bill back to the bid project, and to every document edit, bid publish, bid open and
 * decision bill linked to that project. updateData first builds a table of AmountEntity values
 * from the repair bill, keyed by section name and row key. It then passes the table to five update
 * methods in turn; each writes the matching values onto the nested rows of its bills and saves
 * them. The row key is the row's content text followed by its material's primary key, built the
 * same way in every method so lookups line up.
 */
package kd.scm.bid.formplugin.repair.amount;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description：投标金额数据修复
 */
public class BidAmountRepairOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the execute operation repairs data; each selected repair bill is handled in turn.
        if ("execute".equals(e.getOperationKey())) {
            Arrays.stream(e.getDataEntities()).forEach(dataEntity -> updateData(dataEntity));
        }

    }

    public void updateData(DynamicObject dataEntity){
        DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
        // The app prefix comes from the project reference's entity type: a name starting with rebm
        // selects the rebm forms, and any other name selects the bid forms. The prefix decides the
        // form ids of all five targets, such as rebm_project or bid_decision.
        String appId = "bid";
        if(bidproject.getDataEntityType().getName().startsWith("rebm")){
            appId = "rebm";
        }
        bidproject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(),  appId + "_project");
        // The table is built once from the repair bill before any target is touched, so every
        // update reads the same values.
        Table<String, String,AmountEntity> tableMap = getUpdateResultMap(dataEntity);
        // The project is updated first and also takes the header totals; of the later bills, only
        // the decision receives totals as well as row values.
        updateBidProject(bidproject,tableMap,dataEntity);
        updateBidDocumentEdit(bidproject,tableMap,appId);
        updateBidPublish(bidproject,tableMap,appId);
        updateBidOpen(bidproject,tableMap,appId);
        updateDecision(bidproject,tableMap,appId,dataEntity);
    }

    /**
     * Copies all four row values onto every bottomentry row of each decision for the project. It
     * also sets the decision's controlamount and exctaxcontrolamount from the repair bill's two
     * totals.
     */
    public void updateDecision(DynamicObject bidproject, Table<String, String,AmountEntity> tableMap,String appId,DynamicObject dataEntity){
        String formId = appId + "_decision";
        QFilter qFilter = new QFilter("bidproject", "=",bidproject.getPkValue());
        // The query reads only the id field. The matching bills are then loaded a second time by
        // primary key with their full entity type, which brings in the nested entry rows that are
        // edited and saved.
        DynamicObject[] objArr = BusinessDataServiceHelper.load(formId, "id", qFilter.toArray());
        if(objArr.length == 0){
            return;
        }
        Object[] objIdArr = Arrays.stream(objArr).map(item -> item.getPkValue()).toArray();
        objArr = BusinessDataServiceHelper.load(objIdArr, EntityMetadataCache.getDataEntityType(formId));
        Arrays.stream(objArr).forEach(item -> {
            DynamicObjectCollection bidsections = item.getDynamicObjectCollection("bottomsection");
            bidsections.forEach(row -> {
                String sectionname = row.getString("botsectionname");
                DynamicObjectCollection projectentry = row.getDynamicObjectCollection("bottomentry");
                projectentry.forEach(subRow -> {
                    String purentrycontent = subRow.getString("botpurentrycontent");
                    // A null content becomes empty so the key never starts with the text null. For
                    // example, content Pipe with material key 1001 gives Pipe1001, and with no
                    // material the key is just Pipe.
                    purentrycontent = purentrycontent == null ? "" : purentrycontent;
                    DynamicObject materialid = subRow.getDynamicObject("botmaterialid");
                    if(materialid != null){
                        purentrycontent = purentrycontent + materialid.getPkValue();
                    }

                    // The lookup uses the same section name and key that getUpdateResultMap
                    // stored, so the decision row receives the values of the repair-bill row it
                    // matches.
                    AmountEntity amountEntity = tableMap.get(sectionname,purentrycontent);
                    subRow.set("botqty",amountEntity.getQty());
                    subRow.set("botcontrolamount",amountEntity.getControlamount());
                    subRow.set("botcontrolvat",amountEntity.getControlvat());
                    subRow.set("botctrlamtexceptvat",amountEntity.getCtrlamtexceptvat());
                });
            });
            // The header totals come from the repair bill's header fields as they stand, not from
            // the rows just written.
            item.set("controlamount",dataEntity.get("totalcontrol"));
            item.set("exctaxcontrolamount",dataEntity.get("totalctrlexcvat"));
        });
        SaveServiceHelper.save(objArr);
    }

    /**
     * Walks the bottomsection and bottomentry rows of each bid open bill, as updateDecision does,
     * writing all four row values but no header totals.
     */
    public void updateBidOpen(DynamicObject bidproject, Table<String, String,AmountEntity> tableMap,String appId){
        String formId = appId + "_bidopen";
        QFilter qFilter = new QFilter("bidproject", "=",bidproject.getPkValue());
        DynamicObject[] objArr = BusinessDataServiceHelper.load(formId, "id", qFilter.toArray());
        if(objArr.length == 0){
            return;
        }
        Object[] objIdArr = Arrays.stream(objArr).map(item -> item.getPkValue()).toArray();
        objArr = BusinessDataServiceHelper.load(objIdArr, EntityMetadataCache.getDataEntityType(formId));
        Arrays.stream(objArr).forEach(item -> {
            DynamicObjectCollection bidsections = item.getDynamicObjectCollection("bottomsection");
            bidsections.forEach(row -> {
                String sectionname = row.getString("botsectionname");
                DynamicObjectCollection projectentry = row.getDynamicObjectCollection("bottomentry");
                projectentry.forEach(subRow -> {
                    String purentrycontent = subRow.getString("botpurentrycontent");
                    purentrycontent = purentrycontent == null ? "" : purentrycontent;
                    DynamicObject materialid = subRow.getDynamicObject("botmaterialid");
                    if(materialid != null){
                        purentrycontent = purentrycontent + materialid.getPkValue();
                    }

                    AmountEntity amountEntity = tableMap.get(sectionname,purentrycontent);
                    subRow.set("botqty",amountEntity.getQty());
                    subRow.set("botcontrolamount",amountEntity.getControlamount());
                    subRow.set("botcontrolvat",amountEntity.getControlvat());
                    subRow.set("botctrlamtexceptvat",amountEntity.getCtrlamtexceptvat());
                });
            });
        });
        SaveServiceHelper.save(objArr);
    }

    /**
     * Bid publish bills keep their sections in fakebidsection and their rows in projectdetail.
     * Only quantity and control amount are written to them; the VAT fields and totals are left
     * unchanged.
     */
    public void updateBidPublish(DynamicObject bidproject, Table<String, String,AmountEntity> tableMap,String appId){
        String formId = appId + "_bidpublish";
        QFilter qFilter = new QFilter("bidproject", "=",bidproject.getPkValue());
        DynamicObject[] objArr = BusinessDataServiceHelper.load(formId, "id", qFilter.toArray());
        if(objArr.length == 0){
            return;
        }
        Object[] objIdArr = Arrays.stream(objArr).map(item -> item.getPkValue()).toArray();
        objArr = BusinessDataServiceHelper.load(objIdArr, EntityMetadataCache.getDataEntityType(formId));
        Arrays.stream(objArr).forEach(item -> {
            DynamicObjectCollection bidsections = item.getDynamicObjectCollection("fakebidsection");
            bidsections.forEach(row -> {
                String sectionname = row.getString("fakebidsectionname");
                DynamicObjectCollection projectentry = row.getDynamicObjectCollection("projectdetail");
                projectentry.forEach(subRow -> {
                    String purentrycontent = subRow.getString("purentrycontent");
                    purentrycontent = purentrycontent == null ? "" : purentrycontent;
                    DynamicObject materialid = subRow.getDynamicObject("materialid");
                    if(materialid != null){
                        purentrycontent = purentrycontent + materialid.getPkValue();
                    }

                    AmountEntity amountEntity = tableMap.get(sectionname,purentrycontent);
                    subRow.set("qty",amountEntity.getQty());
                    subRow.set("controlamount",amountEntity.getControlamount());
                });
            });
        });
        SaveServiceHelper.save(objArr);
    }

    /**
     * Walks the biddocumententry sections and biddocdetail rows of each document edit bill for the
     * project, writing only quantity and control amount.
     */
    public void updateBidDocumentEdit(DynamicObject bidproject, Table<String, String,AmountEntity> tableMap,String appId){
        String formId = appId + "_biddocument_edit";
        QFilter qFilter = new QFilter("bidproject", "=",bidproject.getPkValue());
        DynamicObject[] documentArr = BusinessDataServiceHelper.load(formId, "id", qFilter.toArray());
        if(documentArr.length == 0){
            return;
        }
        Object[] documentIdArr = Arrays.stream(documentArr).map(item -> item.getPkValue()).toArray();
        documentArr = BusinessDataServiceHelper.load(documentIdArr, EntityMetadataCache.getDataEntityType(formId));
        Arrays.stream(documentArr).forEach(document -> {
            DynamicObjectCollection bidsections = document.getDynamicObjectCollection("biddocumententry");
            bidsections.forEach(row -> {
                String sectionname = row.getString("sectionname");
                DynamicObjectCollection projectentry = row.getDynamicObjectCollection("biddocdetail");
                projectentry.forEach(subRow -> {
                    String purentrycontent = subRow.getString("purentrycontent");
                    purentrycontent = purentrycontent == null ? "" : purentrycontent;
                    DynamicObject materialid = subRow.getDynamicObject("materialid");
                    if(materialid != null){
                        purentrycontent = purentrycontent + materialid.getPkValue();
                    }

                    AmountEntity amountEntity = tableMap.get(sectionname,purentrycontent);
                    subRow.set("qty",amountEntity.getQty());
                    subRow.set("controlamount",amountEntity.getControlamount());
                });
            });
        });
        SaveServiceHelper.save(documentArr);
    }


    /**
     * Maps the section name (the table's row key) and the content-plus-material key (its column
     * key) to a new AmountEntity holding that row's four values. An empty bidsection entry gives
     * an empty table.
     */
    public Table<String, String,AmountEntity> getUpdateResultMap(DynamicObject dataEntity){
        Table<String, String,AmountEntity> tableMap = HashBasedTable.create();
        DynamicObjectCollection newBidsections = dataEntity.getDynamicObjectCollection("bidsection");
        newBidsections.forEach(row -> {
            String sectionname = row.getString("sectionname");
            DynamicObjectCollection projectentry = row.getDynamicObjectCollection("projectentry");
            projectentry.forEach(subRow -> {
                String purentrycontent = subRow.getString("purentrycontent");
                purentrycontent = purentrycontent == null ? "" : purentrycontent;
                DynamicObject materialid = subRow.getDynamicObject("materialid");
                if(materialid != null){
                    purentrycontent = purentrycontent + materialid.getPkValue();
                }
                AmountEntity amountEntity = new AmountEntity();
                amountEntity.setQty(subRow.getBigDecimal("qty"));
                amountEntity.setControlamount(subRow.getBigDecimal("controlamount"));
                amountEntity.setControlvat(subRow.getBigDecimal("controlvat"));
                amountEntity.setCtrlamtexceptvat(subRow.getBigDecimal("ctrlamtexceptvat"));
                // If two rows share the same section and key, only the later row's values stay in
                // the table, since put replaces the existing cell.
                tableMap.put(sectionname,purentrycontent,amountEntity);
            });
        });
        return tableMap;
    }

    /**
     * Works on the project loaded in updateData: writes all four values onto each of its rows,
     * copies the repair bill's totals to the project header and saves it.
     */
    public void updateBidProject(DynamicObject bidproject, Table<String, String,AmountEntity> tableMap,DynamicObject dataEntity){
        DynamicObjectCollection bidsections = bidproject.getDynamicObjectCollection("bidsection");
        bidsections.forEach(row -> {
            String sectionname = row.getString("sectionname");
            DynamicObjectCollection projectentry = row.getDynamicObjectCollection("projectentry");
            projectentry.forEach(subRow -> {
                String purentrycontent = subRow.getString("purentrycontent");
                purentrycontent = purentrycontent == null ? "" : purentrycontent;
                DynamicObject materialid = subRow.getDynamicObject("materialid");
                if(materialid != null){
                    purentrycontent = purentrycontent + materialid.getPkValue();
                }

                AmountEntity amountEntity = tableMap.get(sectionname,purentrycontent);
                subRow.set("qty",amountEntity.getQty());
                subRow.set("controlamount",amountEntity.getControlamount());
                subRow.set("controlvat",amountEntity.getControlvat());
                subRow.set("ctrlamtexceptvat",amountEntity.getCtrlamtexceptvat());
            });
        });
        bidproject.set("totalcontrol",dataEntity.get("totalcontrol"));
        bidproject.set("totalctrlexcvat",dataEntity.get("totalctrlexcvat"));
        // The project is saved on its own, before any of the other bills are loaded.
        SaveServiceHelper.save(new DynamicObject[]{bidproject});
    }
}
