package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;

/**
 * 线上评标评分表格: the score grid of one section of an online evaluation. Its rows are the section's
 * technical items, the technical subtotal, the commercial items, the commercial subtotal and the total
 * (a subtotal only where its items exist); its columns a supplierid_/suppscore_ pair per supplier.
 */
public class OnlineBidEvalScoreUtil {

    /** The row index of each subtotal (technicalscore, commercialscore; -1 when absent) and of the total (totalscore). */
    public Map<String, Integer> getTotalRowIndex(Long sectionId, String appId) {
        int technical = 0;
        int commercial = 0;
        // One row per evaluation item of the section; a null item type is counted as neither kind.
        for (DynamicObject item : QueryServiceHelper.query(appId + "_onlinebideval", "bidsection.evalitementry.itemtype as itemtype",
                new QFilter[]{new QFilter("bidsection.id", "=", sectionId)})) {
            if (BidOpenTypeEnum.TECHNICAL.getValue().equals(item.getString("itemtype"))) {
                technical++;
            } else if (item.getString("itemtype") != null) {
                commercial++;
            }
        }
        Map<String, Integer> index = new HashMap<>(4);
        index.put("technicalscore", technical > 0 ? technical : -1);
        // With 3 technical and 2 commercial items, rows 0-2 are technical, 3 is its subtotal, 4-5
        // commercial, 6 its subtotal and 7 the total.
        int next = technical > 0 ? technical + 1 : 0;
        index.put("commercialscore", commercial > 0 ? next + commercial : -1);
        // With no items at all, the total is row 0 and both subtotals are -1.
        index.put("totalscore", commercial > 0 ? next + commercial + 1 : next);
        return index;
    }

    /** The column keys, supplierid_ then suppscore_ for each supplier of the section, suffixed by its number. */
    public List<String> getOnlineBidEvalSupplierColumnKeys(Object supplierFilter, Long sectionId, String appId) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject supplier : QueryServiceHelper.query(appId + "_onlinebideval",
                "bidsection.supplierentry.supplier.number as number", new QFilter[]{new QFilter("bidsection.id", "=", sectionId)})) {
            // Suppliers without a number get no columns.
            if (supplier.getString("number") != null) {
                // The number is lower-cased and its dots become underscores, so "S.001" gives
                // supplierid_s_001 and suppscore_s_001.
                String number = supplier.getString("number").toLowerCase().replace('.', '_');
                keys.add("supplierid_" + number);
                keys.add("suppscore_" + number);
            }
        }
        return keys;
    }
}
