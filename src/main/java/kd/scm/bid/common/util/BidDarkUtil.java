/*
 * Reads a bid opening's dark-bid record from the app's "_biddark" form and turns its section and
 * supplier rows into dark-name lookups. getDarkRecord finds the record by its bidopen field and
 * loads it whole. getSupplierDarkName walks either the online or the evaluation entries, and
 * getDarkTable flattens the result into a Guava table keyed by section name and supplier id. The
 * evaluation getters read the evaluation entries, and getOpenDarkByOpenId reads the online ones.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;

/**
 * 暗标：开标单的暗标记录（<app>_biddark）给各标段供应商的暗标名称
 */
public class BidDarkUtil {

    /**
     * 评标是否为暗标评审：参数启用暗标评标、开标单有暗标记录，且评审的不是商务标
     */
    public static boolean isDarkEvaluation(String appId, Object bidOpenId, String evalType) {
        // Checks the type first and the system parameter second, and looks up the dark record only
        // when both pass.
        return !BidOpenTypeEnum.BUSSINESS.getValue().equals(evalType)
                && SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "darkbidevaluation")
                && getDarkRecord(appId, bidOpenId) != null;
    }

    /**
     * 评标的暗标名称：标段名称 × 供应商 pk → 暗标名称
     */
    public static Table<String, Object, String> getEvaluationDark(String appId, Long bidOpenId) {
        return getDarkTable(getDarkRecord(appId, bidOpenId), false);
    }

    /**
     * 标段名称 → 供应商 id 与暗标名称：在线评标暗标时取在线评标的名称，否则取评标的名称
     */
    public static HashMap<String, List<HashMap<Long, String>>> getSupplierDarkName(DynamicObject bidDark, boolean onlineDark) {
        // All five field names switch together on onlineDark, so both entry sets are read through
        // the same section, supplier-row, supplier and dark-name shape.
        String sectionEntry = onlineDark ? "bidonlinesection" : "evaluationsection";
        String sectionName = onlineDark ? "onlinesectionname" : "evaluasectionname";
        String supplierEntry = onlineDark ? "onlinesupplierentry" : "evaluasupplierentry";
        String supplierField = onlineDark ? "onlinesupplier" : "evaluationsupplier";
        String darkNameField = onlineDark ? "onlinedarkname" : "evaluationdarkname";
        HashMap<String, List<HashMap<Long, String>>> darkNames = new HashMap<>();
        for (DynamicObject section : bidDark.getDynamicObjectCollection(sectionEntry)) {
            // Sections with the same name share one list, so their suppliers are merged; each
            // supplier becomes its own one-entry map.
            List<HashMap<Long, String>> suppliers = darkNames.computeIfAbsent(section.getString(sectionName), k -> new ArrayList<>());
            for (DynamicObject row : section.getDynamicObjectCollection(supplierEntry)) {
                DynamicObject supplier = row.getDynamicObject(supplierField);
                // Rows with no supplier are dropped; a null dark name is kept here and filtered
                // out later by getDarkTable.
                if (supplier != null) {
                    HashMap<Long, String> supplierDarkName = new HashMap<>();
                    supplierDarkName.put(Long.valueOf(supplier.getPkValue().toString()), row.getString(darkNameField));
                    suppliers.add(supplierDarkName);
                }
            }
        }
        return darkNames;
    }

    private static DynamicObject getDarkRecord(String appId, Object bidOpenId) {
        // Queries only the id, then loads the full record with its entries by that pk; if no
        // record is found, the result is null.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(appId + "_biddark", "id", new QFilter[]{new QFilter("bidopen", "=", bidOpenId)});
        return record == null ? null : BusinessDataServiceHelper.loadSingle(record.getPkValue(), appId + "_biddark");
    }

    /**
     * 评标单的暗标名称：按评标单的开标单取评标的暗标名称
     */
    public static Table<String, Object, String> getEvaluationDarkByEvaluationId(String appId, Long bidEvaluationId) {
        DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(bidEvaluationId, appId + "_bidevaluation");
        // A missing evaluation, or one with no bid opening, gives an empty table rather than null.
        if (evaluation == null || evaluation.get("bidopenid") == null) {
            return HashBasedTable.create();
        }
        return getEvaluationDark(appId, evaluation.getLong("bidopenid"));
    }

    /**
     * 开标的暗标名称：标段名称 × 供应商 pk → 开标时的暗标名称
     */
    public static Table<String, Object, String> getOpenDarkByOpenId(String appId, Long openId) {
        return getDarkTable(getDarkRecord(appId, openId), true);
    }

    /** getSupplierDarkName as a table, without the suppliers that have no dark name; empty without a record. */
    private static Table<String, Object, String> getDarkTable(DynamicObject dark, boolean onlineDark) {
        Table<String, Object, String> darkTable = HashBasedTable.create();
        if (dark != null) {
            for (Map.Entry<String, List<HashMap<Long, String>>> section : getSupplierDarkName(dark, onlineDark).entrySet()) {
                for (HashMap<Long, String> supplier : section.getValue()) {
                    // Null dark names are skipped because HashBasedTable rejects null values; a
                    // repeated section and supplier pair keeps the last name put.
                    supplier.forEach((supplierId, darkName) -> {
                        if (darkName != null) {
                            darkTable.put(section.getKey(), supplierId, darkName);
                        }
                    });
                }
            }
        }
        return darkTable;
    }
}
