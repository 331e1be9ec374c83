/*
 * Builds a price clarification bill from a bid evaluation bill. It also turns cached expert
 * grading JSON into flat rows, which are either saved or range-checked, and decides whether an
 * evaluation counts as a business bid. saveSupplierScoreDetail and checkScopeBidEvalScoreData both
 * build their rows through setListData, so the check sees exactly the rows the save would persist.
 * Loading and saving go through the bidEvaluationService instance field.
 */
package kd.scm.bid.formplugin.bill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.ScoreMethod;

/**
 *@Description 招评标评标表单common通用Util
 */
public class BidEvaluationUtil {
	/**
	 * 服务类
	 */
	protected IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();
	
    /**
     * @Description 根据评标单生成价格澄清单
     * @param bidEvaluationId 评标单ID
     * @return Long 价格澄清单保存成功后的ID 
     */
    public Long createPriceClarify(Long bidEvaluationId) {
    	// 价格澄清单数据
    	MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bid_priceclarify");
    	// The new bill is built from the bid_priceclarify metadata and linked to the evaluation
    	// only by its id. Its org comes from the current request context, not from the evaluation
    	// bill.
    	DynamicObject priceClarify = new DynamicObject(mainEntityType);
    	priceClarify.set("bidevaluation", bidEvaluationId);   	
    	RequestContext requestContext = RequestContext.get();   	
    	Long orgId = requestContext.getOrgId();
    	priceClarify.set("org", orgId);
    	    	
    	// 标段数据和关联的供应商
    	EntityType sectionEntityType = mainEntityType.getAllEntities().get("bidsection");
    	// Both child entity types are taken from the price clarify metadata, so the rows created
    	// below fit its nested entries; the supplier detail entry sits inside each bidsection row,
    	// as set further down.
    	EntityType entryEntityType = mainEntityType.getAllEntities().get("bid_pricclarsuppdetail");
    	
    	// 评标单标段
    	DynamicObjectCollection sectionColl = new DynamicObjectCollection();
    	// Each section of the loaded evaluation produces one clarify section, which copies that
    	// section's seq and sectionname.
    	DynamicObject bidEvaluation = bidEvaluationService.getBidEvaluation(bidEvaluationId);
    	DynamicObjectCollection bidEvaluationsectionColl = bidEvaluation.getDynamicObjectCollection("bidsection");
    	for (int i = 0; i < bidEvaluationsectionColl.size(); i++) {
    		DynamicObject bidEvaluationsection = bidEvaluationsectionColl.get(i);
			DynamicObject section = new DynamicObject(sectionEntityType);
			section.set("seq", bidEvaluationsection.get("seq"));
			section.set("sectionname", bidEvaluationsection.get("sectionname"));
						
			// 评标单投标供应商
			String selectFields = "id,entryseq,section,supplier.id,contact,contactphone";
			// Supplier rows are fetched per evaluation section by its id, reading only the listed
			// fields; supplier.id is read as a long and stored as the supplier reference.
			DynamicObjectCollection bidEvaluationEntryColl = bidEvaluationService.listBidEvalEntryBySections(
					bidEvaluationsection.getLong("id"), selectFields);
			// 填充到标段关联的供应商，汇率为0
			DynamicObjectCollection priceClarifyEntryColl = new DynamicObjectCollection();
			for (int j = 0; j < bidEvaluationEntryColl.size(); j++) {
				DynamicObject bidEvaluationEntry = bidEvaluationEntryColl.get(j);
				DynamicObject priceClarifyEntry = new DynamicObject(entryEntityType); 
				priceClarifyEntry.set("seq", bidEvaluationEntry.get("entryseq"));
				priceClarifyEntry.set("supplier", bidEvaluationEntry.getLong("supplier.id"));
				priceClarifyEntry.set("contact", bidEvaluationEntry.getString("contact"));
				priceClarifyEntry.set("contactphone", bidEvaluationEntry.getString("contactphone"));
				priceClarifyEntry.set("rate", 0);
				priceClarifyEntryColl.add(priceClarifyEntry);
			}
			
			section.set("bid_pricclarsuppdetail", priceClarifyEntryColl);
			sectionColl.add(section);
    	}
    	
    	priceClarify.set("bidsection", sectionColl);   	
    	
    	// The returned id is whatever the service save yields for the assembled bill.
    	return bidEvaluationService.savePriceClarify(priceClarify);
    }
    
    /**
     * @Description 保存评标评分明细数据
     * @param cacheExpertGradingData map<标段id,评审指标的json字符串>
     * @param scoremethod 评分方式
     * @param evaltype 开标类型
     */
    public void saveSupplierScoreDetail(Map<Long, String> cacheExpertGradingData, String scoremethod, String evaltype) {
    	// Two output lists: one row per judge and supplier for detail scores, and one row per
    	// supplier for section totals.
    	List<HashMap<String, Object>> scoreDetailDataList= new ArrayList<>();
    	List<HashMap<String, Object>> entryDataList= new ArrayList<>();
    	
    	setListData(cacheExpertGradingData,scoremethod,evaltype,scoreDetailDataList,entryDataList);
    	
    	//调用service进行保存处理
    	bidEvaluationService.saveSupplierScoreDetail(scoreDetailDataList, entryDataList);
    }
    
    /**
     * 设置保存数据的列表：评委评分明细和合计行数据
     * 特殊评分法且为技术标时，合计行取技术分，否则取商务分
     */
    public void setListData( Map<Long, String> cacheExpertGradingData,String scoremethod, String evaltype, List<HashMap<String, Object>> scoreDetailDataList,
            List<HashMap<String, Object>> entryDataList){
       // Keys in the map are section ids; each value is the JSON of that section's grading grid.
       ExpertGradingUtil expertGradingUtil = new ExpertGradingUtil();
        for (Map.Entry<Long, String> cacheExpertGrading : cacheExpertGradingData.entrySet()) {
            
            Long sectionId = cacheExpertGrading.getKey(); // 标段id
            // 根据标段id获取评审指标的供应商列标识
            List<String> supplierColumnKeyList = expertGradingUtil.getExpertGradingSupplierColumnKeys(sectionId);
            String cacheExpertGradingCollStr = cacheExpertGrading.getValue(); // 评审指标JSON对象字符串
            // The JSON is read as a generic object and cast to a list of column-to-value maps, one
            // per grid row. A null or empty list skips the section entirely.
            List<LinkedHashMap<String, Object>> bidEvalScoreDetailList =
                    (List<LinkedHashMap<String, Object>>)SerializationUtils.fromJsonString(cacheExpertGradingCollStr,
                            Object.class); // 评审指标实体对象集合
            if (bidEvalScoreDetailList != null && bidEvalScoreDetailList.size() > 0) {
                // The loop stops one short, so a list of n rows yields detail rows from n-1 grid
                // rows; a single-row list yields only the total rows.
                for (int i = 0; i < bidEvalScoreDetailList.size() - 1; i++) {// 最后一条是填充用的合计行，不需要取值
                    
                    LinkedHashMap<String, Object> rowData = bidEvalScoreDetailList.get(i);
                    Object proficientId = rowData.get("proficientid"); // 评委id
                    // proficientid is compared as a string, so both numeric 0 and "0" count as no
                    // judge and the row is skipped.
                    if(null == proficientId || "0".equals(proficientId.toString())) {// 没有评委的行直接跳过
                    	continue;
                    }
                    HashMap<String, Object> data = new HashMap<>(16);
                    
                    for (int j = 0; j < supplierColumnKeyList.size(); j++) {
                        String columnKey = supplierColumnKeyList.get(j);
                        if (columnKey.startsWith("supplierid_")) { // 供应商字段
                            // Each supplier column gets a fresh map that is added to the list
                            // before it is filled, so the puts that follow land in the listed row.
                            // Values are stored under unsuffixed keys, so one map holds exactly
                            // one supplier.
                            data = new HashMap<>();
                            scoreDetailDataList.add(data);
                            // 标段id
                            data.put("section", sectionId);
                            // 评委id
                            data.put("proficientid", proficientId);
                            // 投标供应商id
                            data.put("supplierid_", rowData.get(columnKey));
                            
                        } else if (columnKey.startsWith("technical_")) { // 技术部分评分
                            // 其他分值
                            data.put("technical_", rowData.get(columnKey));
                        } else if (columnKey.startsWith("commercial_")) {// 商务部分评分
                            // 其他分值
                            data.put("commercial_", rowData.get(columnKey));
                       
                        }
                    }
                }
                
                
                // 获取合计行数据
                LinkedHashMap<String, Object> totalRowData = bidEvalScoreDetailList.get(bidEvalScoreDetailList.size() - 1);
                // The last grid row holds the per-supplier totals and becomes one entry row per
                // supplier column, with the same pairing as the detail rows.
                HashMap<String, Object> data = new HashMap<>(16);
                boolean isSpe = ScoreMethod.SPECIAL.getVal().equals(scoremethod); // 特殊评分法
                boolean istec =  BidOpenTypeEnum.TECHNICAL.getValue().equals(evaltype); // 技术标
                // When flag is true (special scoring on a technical bid), the technical_ total is
                // stored under the commercial_ key and commercial columns are ignored. Otherwise
                // only commercial_ is taken. Example: special scoring, technical bid, technical_2
                // = 80 gives that supplier's entry commercial_ = 80.
                boolean flag = isSpe && istec;
                for (int i = 0; i < supplierColumnKeyList.size(); i++) {
                    String columnKey = supplierColumnKeyList.get(i);
                    if (columnKey.startsWith("supplierid_")) { // 供应商字段
                        data = new HashMap<>();
                        entryDataList.add(data);
                        // 标段id
                        data.put("section", sectionId);
                        // 投标供应商id
                        data.put("supplierid_", totalRowData.get(columnKey));
                        
                    }else if(flag && columnKey.startsWith("technical_")) {// 特殊评分法-技术分
                        data.put("commercial_", totalRowData.get(columnKey));
                        
                    }else if(!flag && columnKey.startsWith("commercial_")) {// 商务分
                        data.put("commercial_", totalRowData.get(columnKey));
                        
                    }
                }
            }
            
        }
    }
    
    /**
     * @Description 判断是否是商务标
     * @return true:商务标,false:非商务标
     */
    public static boolean getIsBussiness(String evalMethod, String evaltype, DynamicObject bidEvaluation) {
		
		// evaltype is read only after evalMethod matches the DX code, so it must be non-null in
		// that case. The result is true only when the method is DX, evaltype is BUSSINESS and the
		// project doctype is also BUSSINESS. The bidproject reference must be present.
		if (StringUtils.equals(evalMethod, BidEvalMethodEnum.DX.getCode()) && evaltype.equals("BUSSINESS")) {
			DynamicObject bidprojectInfo = bidEvaluation.getDynamicObject("bidproject");
			String doctype = bidprojectInfo.getString("doctype");
			// A null or empty doctype falls through to false.
			if (doctype != null && !doctype.equals("")) {
				if (doctype.equals("BUSSINESS"))
					return true;
			}
		}
		return false;
	}
    
    /**
     * @Description 判断是否存在越界数据
     */
    public boolean checkScopeBidEvalScoreData(Map<Long, String> cacheExpertGradingData, String scoremethod, String evaltype) {
    	List<HashMap<String, Object>> scoreDetailDataList= new ArrayList<>();
    	List<HashMap<String, Object>> entryDataList= new ArrayList<>();
    	
    	setListData(cacheExpertGradingData,scoremethod,evaltype,scoreDetailDataList,entryDataList);
        for(int i=0;i<scoreDetailDataList.size();i++) {
            HashMap<String, Object> dataMap = scoreDetailDataList.get(i);
    		Object commercialScore = dataMap.get("commercial_");
    		Object technicalScore = dataMap.get("technical_");  
    		// Both bounds are inclusive: 0 and 100 pass, while -0.5 or 100.01 returns false at
    		// once. Absent scores are skipped. Present scores are cast to BigDecimal, so the
    		// parsed JSON must hold them as that type.
    		if(commercialScore!=null) {
    			BigDecimal sorce = (BigDecimal)commercialScore;
    			if(sorce.compareTo(new BigDecimal(0)) < 0 || sorce.compareTo(new BigDecimal(100)) > 0)
    				return false;
    		}
    		if(technicalScore != null) {
    			BigDecimal sorce = (BigDecimal)technicalScore;
    			if(sorce.compareTo(new BigDecimal(0)) < 0 || sorce.compareTo(new BigDecimal(100)) > 0)
    				return false;
    		}
    	}
    	// Also reached when the map is empty or every grid row was skipped.
    	return true;
    }
}
