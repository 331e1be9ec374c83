/*
 * Turns cached per-section score grids from the online expert evaluation screen into flat score
 * records, then either saves them through IOnlineBidEvalService or checks their range. Both public
 * entry points start with two empty lists and fill them with setListData. The first list gets one
 * record per supplier per evaluation item, and the second gets one totals record per supplier per
 * section. Total-row positions and supplier column keys come from OnlineBidEvalScoreUtil for each
 * section in the cache. The columns are read as supplierid_ keys each followed by suppscore_ keys.
 */
package kd.scm.bid.formplugin.bill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;

/**
 *  线上专家评标工作界面数据处理类
 */
public class OnlineBidEvalUtil {
    /**
     * Created per instance and used only when saving; it is protected, so subclasses can replace
     * it.
     */
    protected IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();
    
    /**
     * 保存供应商评分明细单的值。
     * @param cacheOnlineBidEvalScoreData
     */
    public void saveOnlineBidEvalScoreData(Map<Long,String> cacheOnlineBidEvalScoreData,String appId){
        List<HashMap<String, Object>> onlineBidEvalScoreList = new ArrayList<>();
        List<HashMap<String, Object>> entryDataList = new ArrayList<>();
        //获取全部评标数据
        setListData(onlineBidEvalScoreList, entryDataList, cacheOnlineBidEvalScoreData,appId);
        //更新评标数据
        onlineBidEvalService.saveSupplierScoreDetail(onlineBidEvalScoreList, entryDataList);
    }
    
    /**
     * 校验供应商评分明细单范围的值。
     * @param cacheOnlineBidEvalScoreData
     * @return
     */
    public boolean checkScopeOnlineBidEvalScoreData(Map<Long,String> cacheOnlineBidEvalScoreData,String appId){
        List<HashMap<String, Object>> onlineBidEvalScoreList = new ArrayList<>();
        List<HashMap<String, Object>> entryDataList = new ArrayList<>();
        //获取全部评标数据
        setListData(onlineBidEvalScoreList, entryDataList, cacheOnlineBidEvalScoreData,appId);
        // 校验评分数据
        return checkData(onlineBidEvalScoreList,  entryDataList);
    }
    
    /**
     * 组织界面的评分数据为业务数据。
     * @param onlineBidEvalScoreList
     * @param entryDataList
     * @param cacheOnlineBidEvalScoreData
     */
    public void setListData(List<HashMap<String, Object>> onlineBidEvalScoreList, List<HashMap<String, Object>> entryDataList, Map<Long,String> cacheOnlineBidEvalScoreData ,String appId) {
        // Each cache entry maps a section id to a JSON array of grid rows, read back as a list of
        // ordered maps.
        OnlineBidEvalScoreUtil onlineBidEvalScoreUtil = new OnlineBidEvalScoreUtil();
        for (Map.Entry<Long, String> cacheOnlineBidEvalScore: cacheOnlineBidEvalScoreData.entrySet()) {
            //评标标段ID
            Long sectionId = cacheOnlineBidEvalScore.getKey();
            //合计行索引
            Map<String, Integer> totalRowIndexMap = onlineBidEvalScoreUtil.getTotalRowIndex(sectionId, appId);
            //技术标总分行索引
            int technicalTotalScoreIndex = totalRowIndexMap.get("technicalscore").intValue();
            //商务标总分行索引
            int commercialTotalScoreIndex = totalRowIndexMap.get("commercialscore").intValue();
            //总分行索引
            int scoreIndex = totalRowIndexMap.get("totalscore").intValue();
            // 供应商数据
            List<String> supplierColumnKeyList = onlineBidEvalScoreUtil.getOnlineBidEvalSupplierColumnKeys(null, sectionId, appId);
            //缓存的评分明细数据
            String cacheOnlineBidEvalScoreCollStr = cacheOnlineBidEvalScore.getValue();
            //评分明细数据
            List<LinkedHashMap<String, Object>>  onlineBidEvalScoreDataList = 
                    (List<LinkedHashMap<String, Object>>) SerializationUtils.fromJsonString(cacheOnlineBidEvalScoreCollStr,Object.class);
            // 有效评分数据
            if(onlineBidEvalScoreDataList != null && onlineBidEvalScoreDataList.size() > 0) {
                // Item rows are the rows before the overall total row. For example, with the
                // technical total at 3, the commercial total at 6 and the overall total at 7, rows
                // 0–2 and 4–5 become item records and rows 3 and 6 are skipped.
                for (int i = 0; i <scoreIndex; i++) {
                    // 跳过技术标总分和商务标总分
                    if(i == technicalTotalScoreIndex  || i == commercialTotalScoreIndex) {
                        continue;
                    }
                    LinkedHashMap<String, Object>  rowData = onlineBidEvalScoreDataList.get(i);
                    //评标项ID
                    Long evalItemId = (Long)rowData.get("evalitemid");
                    // 明细评分数据
                    HashMap<String, Object> data = new HashMap<>(16);
                    // Column keys are read in order: each supplierid_ key opens a new record in
                    // the result list, and the next suppscore_ key puts its score into that
                    // record.
                    for (int j = 0; j < supplierColumnKeyList.size(); j++) {
                        String columnKey = supplierColumnKeyList.get(j);
                        if(columnKey.startsWith("supplierid_")) {
                            data = new HashMap<String, Object> ();
                            onlineBidEvalScoreList.add(data);
                            // 标段
                            data.put("section", sectionId);
                            // 评标项ID
                            data.put("evalitemid", evalItemId);
                            // 供应商ID
                            data.put("supplierid_", rowData.get(columnKey));
                        }else if(columnKey.startsWith("suppscore_")) {
                            // 供应商评标分数
                            data.put("suppscore_", rowData.get(columnKey));
                        }
                    }
                }
                // 总分明细数据
                LinkedHashMap<String, Object>  technicalTotalRowData = null;
                // A subtotal row is read only when its index is greater than zero; otherwise the
                // totals records carry no technical or commercial score.
                if(technicalTotalScoreIndex > 0) {
                    technicalTotalRowData = onlineBidEvalScoreDataList.get(technicalTotalScoreIndex);
                }
                LinkedHashMap<String, Object>  commercialTotalRowData = null;
                if(commercialTotalScoreIndex > 0) {
                    commercialTotalRowData = onlineBidEvalScoreDataList.get(commercialTotalScoreIndex);
                }
                // The overall total row is always read, so the grid must have more than scoreIndex
                // rows.
                LinkedHashMap<String, Object>  totalRowData = onlineBidEvalScoreDataList.get(scoreIndex);
                HashMap<String, Object> data = new HashMap<>(16);
                // Same key pairing as above, but over the total rows: the supplier id comes from
                // the overall row, and each suppscore_ column supplies up to three scores from the
                // three total rows.
                for (int i = 0; i < supplierColumnKeyList.size(); i++) {
                    String columnKey = supplierColumnKeyList.get(i);
                    if(columnKey.startsWith("supplierid_")) {
                        data = new HashMap<String, Object> ();
                        entryDataList.add(data);
                        // 标段
                        data.put("section", sectionId);
                        // 供应商ID
                        data.put("supplierid_", totalRowData.get(columnKey));
                    }else if(columnKey.startsWith("suppscore_")) {
                        // 供应商技术标标评标分数
                        if(technicalTotalRowData != null) {
                            data.put("technicalscore", technicalTotalRowData.get(columnKey));
                        }
                        // 供应商商务标标评标分数
                        if(commercialTotalRowData != null) {
                            data.put("commercialscore", commercialTotalRowData.get(columnKey));
                        }
                        // 供应商总标评标分数
                        data.put("totalscore", totalRowData.get(columnKey));
                    }
                }                    
            }
        }
    }
    
    /**
     * 校验评分数据。
     * @param onlineBidEvalScoreList
     * @param entryDataList
     * @return
     */
    public boolean checkData(List<HashMap<String, Object>> onlineBidEvalScoreList, List<HashMap<String, Object>> entryDataList) {
        // 校验评分数据
        for (int i = 0; i < onlineBidEvalScoreList.size(); i++) {
            HashMap<String, Object> dataMap = onlineBidEvalScoreList.get(i);
            // A missing score passes. A present score must be a BigDecimal from 0 to 100
            // inclusive; for example, 100 passes and 100.5 or -1 fails. The first failure returns
            // false at once.
            Object suppScore = dataMap.get("suppscore_");
            if (suppScore != null) {
                BigDecimal sorce = (BigDecimal)suppScore;
                if(sorce.compareTo(new BigDecimal(0)) < 0 || sorce.compareTo(new BigDecimal(100)) > 0) {
                    return false;
                }
            }
        }
        return true;
    }    
}
