package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {
        /**
         * 根据采购项目的数据，生成决标列表采购项目的数据
         * 
         * @param projectId
         */
        protected void getPurEntryDataFromBidProject(long projectId, String appId, DynamicObject decision) {
                // Rebuilds the decision rows from the purchase project. This only runs when the
                // status is "D" or "X". Amounts that come from bidding (declared and final audit)
                // start at zero here.
                String billStatus = decision.getString("billstatus");
                if ("D".equals(billStatus) || "X".equals(billStatus)) {// 暂存或者重新计算
                        String selectProperties = "bidsection,sectionname,projectentry,purentrycontent,"
                                        + "purentryproject,materialid,materialdes,qty,"
                                        + "controlamount,planamount,nottaxplanamount,controlvat,"
                                        + "ctrlamtexceptvat,purentryworkload,purentrycomment";
                        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                                        appId + "_project",
                                        selectProperties,
                                        new QFilter[] {
                                        new QFilter("id", "=", projectId) });
                        if (bidProject == null) {
                                return;
                        }
                        // The first load reads only the listed properties and serves as an
                        // existence check. Reloading by primary key gets the full project, so
                        // fields outside that list, such as baseunit and the list fields read for
                        // "rebm", are present on the entries.
                        bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
                                        appId + "_project");
                        DynamicObjectCollection bidSection = bidProject
                                        .getDynamicObjectCollection("bidsection");
                        DynamicObjectCollection bottomSection = decision
                                        .getDynamicObjectCollection("bottomsection");
                        // Clearing first makes this rebuild replace the decision's sections rather
                        // than add to them.
                        bottomSection.clear();
                        for (int i = 0; i < bidSection.size(); i++) {
                                DynamicObject section = bidSection.get(i);

                                DynamicObject bottomSectionRow = bottomSection.addNew();
                                bottomSectionRow.set("botsectionname", section.get("sectionname"));

                                DynamicObjectCollection bottomentry = bottomSectionRow
                                                .getDynamicObjectCollection("bottomentry");
                                bottomentry.clear();
                                DynamicObjectCollection projectEntry = section
                                                .getDynamicObjectCollection("projectentry");
                                for (int j = 0; j < projectEntry.size(); j++) {
                                        DynamicObject entry = projectEntry.get(j);
                                        DynamicObject botentry = bottomentry.addNew();
                                        botentry.set("botpurentrycontent",
                                                        entry.get("purentrycontent"));
                                        botentry.set("botpurentryproject",
                                                        entry.get("purentryproject"));
                                        DynamicObject material = entry.getDynamicObject("materialid");
                                        if (material != null)
                                        {
                                            // The material is reloaded with its name, model number
                                            // and base unit name so the decision row carries those
                                            // display fields. A null material stays null.
                                            material = BusinessDataServiceHelper.loadSingle("bd_material", "name,modelnum,baseunit.name", new QFilter[] { new QFilter("id", "=", (Long) material.getPkValue()) });
                                        }
                                        botentry.set("botmaterialid", material);
                                        botentry.set("botbaseunit", entry.get("baseunit"));
                                        botentry.set("botmaterialdes", entry.get("materialdes"));
                                        botentry.set("botqty", entry.get("qty"));
                                        botentry.set("botcontrolamount",
                                                        entry.get("controlamount"));
                                        botentry.set("botcontrolvat", entry.get("controlvat"));
                                        botentry.set("declareamount",
                                                        BigDecimal.ZERO);
                                        botentry.set("finalauditamount",
                                                        BigDecimal.ZERO);
                                        botentry.set("planamount",
                                                        entry.get("planamount"));
                                        botentry.set("nottaxplanamount",
                                                        entry.get("nottaxplanamount"));
                                        // Only the "rebm" app carries list number, list name and
                                        // resource item on its entries.
                                        if (StringUtils.equals("rebm", appId)) {
                                                botentry.set("botlistnumber",
                                                                entry.get("listnumber"));
                                                botentry.set("botlistname",
                                                                entry.get("listname"));
                                                botentry.set("botresourceitem",
                                                                entry.get("resourceitem"));
                                        }
                                }
                        }
                }
        }
        
        /**
         * 根据开标数据，生成决标列表采购项目的数据
         * 
         * @param projectId
         */
        public void getPurEntryDataFromBidOpen(long projectId, String appId, DynamicObject decision) {
                // Copies the sections and entries of the matching opened bid-open bill into the
                // decision and sets the base price to the sum of their final audit amounts. This
                // only runs when the decision status is "A" or "D"; any other status leaves the
                // decision untouched.
                String billStatus = decision.getString("billstatus");
                BigDecimal basePrice = BigDecimal.ZERO;
                if ("A".equals(billStatus) || "D".equals(billStatus)) {// 已生效或者暂存
                        DynamicObject queryBidProject = BusinessDataServiceHelper.loadSingle(appId + "_project", "id, bidopentype",
                                new QFilter[] { new QFilter("id", "=", projectId) });
                        String bidOpenType = queryBidProject.getString("bidopentype");
                        DynamicObject bidOpen = null;
                        String selectProperties = "bottomsection,botsectionname,bottomentry,botpurentrycontent,botpurentryproject,"
                                        + "botmaterialid,botmaterialdes,botbaseunit,"
                                        + "botqty,planamount,nottaxplanamount,botcontrolvat,"
                                        + "botctrlamtexceptvat,botcontrolamount,botpurentryworkload,"
                                        + "declareamount,finalauditamount,botlistnumber,"
                                        + "botlistname,botresourceitem";

                        // The bid-open type picks which bid-open bill to read. A blank type or
                        // union open takes any opened bill of the project. Tech-then-business
                        // prefers the business bill and falls back to the technical one.
                        // Business-then-tech prefers the technical bill and falls back to the
                        // business one. Any other non-blank type leaves bidOpen null, and the
                        // method returns.
                        if ((StringUtils.isNotBlank(bidOpenType)) && 
                            (!StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidOpenType)))
                        {
                            if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenType))
                            {
                                bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", 
                                    selectProperties,
                                    new QFilter[] { new QFilter("bidproject", "=", 
                                    Long.valueOf(projectId)), new QFilter("opentype", 
                                    "=", BidOpenTypeEnum.BUSSINESS.getValue()), new QFilter("billstatus", 
                                    "=", BillStatusEnum.OPEN.getVal()) });
                                if (bidOpen == null)
                                {

                                        bidOpen = BusinessDataServiceHelper.loadSingle(
                                                        appId + "_bidopen",
                                                        selectProperties,
                                                        new QFilter[] {
                                                        new QFilter("bidproject", "=", projectId),
                                                        new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()),
                                                        new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()) });
                                }
                        } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenType))
                            {
                                bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", 
                                    selectProperties, 
                                    new QFilter[] { new QFilter("bidproject", "=", 
                                            Long.valueOf(projectId)), new QFilter("opentype", 
                                            "=", BidOpenTypeEnum.TECHNICAL.getValue()), new QFilter("billstatus", 
                                            "=", BillStatusEnum.OPEN.getVal()) });
                                if (bidOpen == null) {
    
                                    bidOpen = BusinessDataServiceHelper.loadSingle(
                                                    appId + "_bidopen",
                                                    selectProperties,
                                                    new QFilter[] {
                                                    new QFilter("bidproject", "=", projectId),
                                                    new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()),
                                                    new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()) });
                                }
                            }
                        } else {
                                bidOpen = BusinessDataServiceHelper.loadSingle(
                                                appId + "_bidopen",
                                                selectProperties,
                                                new QFilter[] {
                                                new QFilter("bidproject", "=", projectId),
                                                new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()) });
                        }
                        // No opened bid-open bill was found, so the decision keeps its current
                        // rows and base price.
                        if (bidOpen == null) {
                                return;
                        }
                        DynamicObjectCollection openBottomSection = bidOpen
                                        .getDynamicObjectCollection("bottomsection");
                        DynamicObjectCollection bottomSection = decision
                                        .getDynamicObjectCollection("bottomsection");
                        // Existing rows are cleared before copying, so running this again replaces
                        // the rows instead of appending duplicates.
                        bottomSection.clear();
                        for (int i = 0; i < openBottomSection.size(); i++) {

                                DynamicObject section = openBottomSection.get(i);

                                DynamicObject bottomSectionRow = bottomSection.addNew();
                                bottomSectionRow.set("botsectionname",
                                                section.get("botsectionname"));

                                DynamicObjectCollection bottomEntryCol = bottomSectionRow
                                                .getDynamicObjectCollection("bottomentry");
                                bottomEntryCol.clear();
                                DynamicObjectCollection openBottomEntryCol = section
                                                .getDynamicObjectCollection("bottomentry");
                                for (int j = 0; j < openBottomEntryCol.size(); j++) {
                                        DynamicObject entry = openBottomEntryCol.get(j);
                                        DynamicObject bottomEntry = bottomEntryCol.addNew();
                                        bottomEntry.set("botpurentrycontent",
                                                        entry.get("botpurentrycontent"));
                                        bottomEntry.set("botpurentryproject",
                                                        entry.get("botpurentryproject"));
                                        DynamicObject material = entry.getDynamicObject("botmaterialid");
                            if (material != null)
                            {
                              material = BusinessDataServiceHelper.loadSingle("bd_material", "name,modelnum,baseunit.name", new QFilter[] { new QFilter("id", 
                                    "=", (Long)material.getPkValue()) });
                            }
                                        bottomEntry.set("botmaterialid",
                                            material);
                                        bottomEntry.set("botbaseunit",
                                                        entry.getDynamicObject("botbaseunit"));
                                        bottomEntry.set("botmaterialdes",
                                                        entry.get("botmaterialdes"));
                                        bottomEntry.set("botqty",
                                                        entry.get("botqty"));
                                        bottomEntry.set("botcontrolamount",
                                                        entry.get("botcontrolamount"));
                                        bottomEntry.set("declareamount",
                                                        entry.get("declareamount"));
                                        bottomEntry.set("botcontrolvat",
                                                        entry.get("botcontrolvat"));
                                        bottomEntry.set("botctrlamtexceptvat",
                                                        entry.get("botctrlamtexceptvat"));
                                        bottomEntry.set("finalauditamount",
                                                        entry.get("finalauditamount"));
                                        bottomEntry.set("planamount",
                                                        entry.get("planamount"));
                                        bottomEntry.set("nottaxplanamount",
                                                        entry.get("nottaxplanamount"));
                                        // The base price is the sum of final audit amounts over
                                        // every entry in every section. For example, entries of
                                        // 100 and 250 give a base price of 350.
                                        basePrice = basePrice.add(entry
                                                        .getBigDecimal("finalauditamount"));
                                        if (StringUtils.equals("rebm", appId)) {
                                                bottomEntry.set("botlistnumber",
                                                                entry.get("botlistnumber"));
                                                bottomEntry.set("botlistname",
                                                                entry.get("botlistname"));
                                                bottomEntry.set("botresourceitem",
                                                                entry.get("botresourceitem"));
                                        }
                                }
                        }

                        // The base price is written only after all sections are copied. updateView
                        // refreshes the header field, because setting it on the data entity alone
                        // does not repaint it.
                        decision.set("baseprice", basePrice);
                        getView().updateView("baseprice");
                }
        }
        
        /**
         * 根据定底价数据，生成决标列表采购项目的数据
         */
        protected void getPurEntryDataFromBottomMake(String appId, DynamicObject decision, DynamicObject bidBottomMake){
                // Rebuilds the decision rows from the bottom-price bill for status "A" or "D", and
                // sums the final audit amounts into the base price the same way as the bid-open
                // path.
                String billStatus = decision.getString("billstatus");
                BigDecimal basePrice = BigDecimal.ZERO;
                if("A".equals(billStatus) || "D".equals(billStatus)) {//已生效或者暂存
                        DynamicObjectCollection bottomSectionColl = decision.getDynamicObjectCollection("bottomsection");
                        // Clearing first makes repeated calls replace the sections instead of
                        // appending to them.
                        bottomSectionColl.clear();
                        DynamicObjectCollection bidBottomMakeSectionColl = bidBottomMake.getDynamicObjectCollection("bidsection");
                        for(int i = 0; i < bidBottomMakeSectionColl.size(); i++){
                                DynamicObject bidBottomMakeSection = bidBottomMakeSectionColl.get(i);
                                DynamicObject decisionBottomSection = bottomSectionColl.addNew();
                                decisionBottomSection.set("botsectionname", bidBottomMakeSection.get("sectionname"));
                                DynamicObjectCollection decisionBottomEntryColl = decisionBottomSection.getDynamicObjectCollection("bottomentry");
                                DynamicObjectCollection projectEntryColl = bidBottomMakeSection.getDynamicObjectCollection("projectentry");
                                for (int j = 0; j < projectEntryColl.size(); j++) {
                                        DynamicObject decisionBottomEntry = decisionBottomEntryColl.addNew();
                                        DynamicObject projectEntry = projectEntryColl.get(j);
                                        decisionBottomEntry.set("botpurentrycontent", projectEntry.get("purentrycontent"));
                                        decisionBottomEntry.set("botpurentryproject", projectEntry.get("purentryproject"));
                                        // Unlike the other two builders, the material is copied as
                                        // it stands on the bottom-price entry, without reloading
                                        // it from bd_material.
                                        decisionBottomEntry.set("botmaterialid", projectEntry.get("materialid"));
                                        decisionBottomEntry.set("botmaterialdes", projectEntry.get("materialdes"));
                                        decisionBottomEntry.set("botbaseunit", projectEntry.get("baseunit"));
                                        decisionBottomEntry.set("botcontrolamount", projectEntry.get("controlamount"));
                                        decisionBottomEntry.set("declareamount", projectEntry.get("declareamount"));
                                        decisionBottomEntry.set("botcontrolvat", projectEntry.get("controlvat"));
                                        decisionBottomEntry.set("botctrlamtexceptvat", projectEntry.get("ctrlamtexceptvat"));
                                        decisionBottomEntry.set("finalauditamount", projectEntry.get("finalauditamount"));
                                        decisionBottomEntry.set("botqty", projectEntry.get("qty"));
                                        decisionBottomEntry.set("planamount", projectEntry.get("planamount"));
                                        decisionBottomEntry.set("nottaxplanamount", projectEntry.get("nottaxplanamount"));
                                        basePrice = basePrice.add(projectEntry.getBigDecimal("finalauditamount"));
                                        if(StringUtils.equals("rebm", appId)){
                                                decisionBottomEntry.set("botlistnumber", projectEntry.get("listnumber"));
                                                decisionBottomEntry.set("botlistname", projectEntry.get("listname"));
                                                decisionBottomEntry.set("botresourceitem", projectEntry.get("resourceitem"));
                                        }
                                }
                        }
                        decision.set("baseprice", basePrice);
                        getView().updateView("baseprice");
                }
                
            
        }
        
        /**
         * 要根据表头的数据状态的变化，来控制整个模板的状态
         */
        @Override
        public void afterBindData(EventObject eventobject) {
                super.afterBindData(eventobject);
                // The bill status is applied first, so that the visibility and enable settings
                // below override whatever the status-driven template sets.
                setBillStatus();
                // 根据项目的开标处罚方式来设置总分和得分是否可编辑
                DynamicObject project = (DynamicObject) getModel().getValue("bidproject");
                String billstatus = (String) getModel().getValue("billstatus");
                // The evaluation button starts hidden and is shown only when a project is bound
                // and it has bid evaluation.
                getView().setVisible(Boolean.FALSE, "viewbidevaluationbtn");
                if(project != null){
                	if (!StringUtils.equals(billstatus, "C")) {// 已审核的决标单才有中标通知和感谢函功能按钮
                		getView().setVisible(Boolean.FALSE,new String[]{"winnotice","thanksletter"});
                	}else{
                		getView().setVisible(Boolean.TRUE,new String[]{"winnotice","thanksletter"});
                	}
                	boolean isBidOpen = project.getBoolean("bidopen");
                	boolean isBidEvaluation = project.getBoolean("bidevaluation");
                	if(isBidEvaluation){
                		getView().setVisible(Boolean.TRUE, "viewbidevaluationbtn");
                	}else{
                    	getView().setVisible(Boolean.FALSE, "viewbidevaluationbtn");
                    }
                	// Without bid opening, the decide-way field is locked. It is opened and filled
                	// with a default only for a draft ("D") that has no value yet.
                	if(!isBidOpen){
                		getView().setEnable(Boolean.FALSE, "evaluatedecideway");
                		Object decide =  getModel().getValue("evaluatedecideway");
                		
                		if(decide==null &&StringUtils.equals(billstatus, "D")){
                			getView().setEnable(Boolean.TRUE, "evaluatedecideway");
                			getModel().setValue("evaluatedecideway", getDecideWayToWhetherHideScore());
                		}
            		}else{
            			getView().setEnable(Boolean.FALSE, "evaluatedecideway");
            		}
                }
                // This runs after the decide way may have been defaulted above, so the score
                // fields follow the final value.
                setScoreByDecideWay();
                String appId = getModel().getDataEntityType().getAppId();
                // This group-level parameter is read from the root org. Its visibility setting
                // runs after the status check above, so it decides whether the win-notice and
                // thanks-letter buttons are visible.
                boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
                if(!enable){//未启用集团集中开标时，隐藏是否集中集中发放中标通知书和是否集中发放感谢函的全选按钮
                	getView().setVisible(Boolean.FALSE, new String[]{"issendwinnotice","issendthanksletter","winnotice","thanksletter"});
                }else{
                	getView().setVisible(Boolean.TRUE, new String[]{"issendwinnotice","issendthanksletter","winnotice","thanksletter"});
                }
                
                //各标段都未集中发放中标通知书时隐藏确认字段；税率、费率换算为百分数显示
    			DynamicObject dataEntity = getModel().getDataEntity(true);
    			DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
    			// The set only records whether any section sends a win notice centrally.
    			Set<Boolean> flags = new HashSet<Boolean>();
    			if(bidSectionColl != null && bidSectionColl.size() > 0){
    				for(int i = 0; i < bidSectionColl.size(); i++){
    					boolean isSendWinNotice = bidSectionColl.get(i).getBoolean("issendwinnotice");
    					flags.add(isSendWinNotice);
    					DynamicObjectCollection supplierColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
    					DynamicObjectCollection supplierFinalColl = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
    					DynamicObjectCollection supplierBackColl = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
    					if(supplierColl != null && supplierColl.size() > 0){
							for(int j=0; j < supplierColl.size(); j++){
								// Rates are stored as fractions and shown as percentages. For
								// example, 0.13 becomes 13. This scaling changes the model values
								// each time data is bound.
								supplierColl.get(j).set("finaltaxrate", supplierColl.get(j).getBigDecimal("finaltaxrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("tendertaxrate", supplierColl.get(j).getBigDecimal("tendertaxrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("finalrate", supplierColl.get(j).getBigDecimal("finalrate").multiply(new BigDecimal("100")));
								supplierColl.get(j).set("rate", supplierColl.get(j).getBigDecimal("rate").multiply(new BigDecimal("100")));
							}
    					}

    					if(supplierFinalColl != null && supplierFinalColl.size() > 0){
    						for(int j=0; j < supplierFinalColl.size(); j++){
    							supplierFinalColl.get(j).set("ltaxrate", supplierFinalColl.get(j).getBigDecimal("ltaxrate").multiply(new BigDecimal("100")));
    							supplierFinalColl.get(j).set("lcostrate", supplierFinalColl.get(j).getBigDecimal("lcostrate").multiply(new BigDecimal("100")));
    						}
    					}
    					if(supplierBackColl != null && supplierBackColl.size() > 0){
    						for(int j=0; j < supplierBackColl.size(); j++){
    							supplierBackColl.get(j).set("taxrate", supplierBackColl.get(j).getBigDecimal("taxrate").multiply(new BigDecimal("100")));
    							supplierBackColl.get(j).set("costrate", supplierBackColl.get(j).getBigDecimal("costrate").multiply(new BigDecimal("100")));
    						}
    					}
    				}
    				// The confirmation fields are hidden only when at least one section exists and
    				// none of them sends a win notice centrally. With no sections, they keep their
    				// default visibility.
    				if(!flags.contains(true)){
    					getView().setVisible(Boolean.FALSE, new String[]{"bidconfirmdes", "bidconfirmfile_new"});
    				}
    			}
    			
    			
    			// Refreshes the three supplier grids so the percentage values set above are
    			// displayed.
    			getView().updateView("supplierentry");
    			getView().updateView("supfinaldetail");
    			getView().updateView("supbackdetail");
    			// 根据是否触发网上竞价设置是否显示为网上竞价清单和结果、设置网上竞价供应商得分是否可见
    			controlListBtnStatus();
    			
    			//如果标段默认一条，则隐藏标段选择先关字段
    			DynamicObjectCollection bottomsection = dataEntity.getDynamicObjectCollection("bottomsection");
    			// With zero or one section, the section selection fields are hidden.
    			if(bottomsection.size()<=1){
    				setSectionVisible();
    			}
    			/**
    			 * 采购专业以招标公告为准
    			 */
    			DynamicObject purtype = null;
    			if(project != null){
	    			String docType = project.getString("doctype");
	    			// Doc type is compared with the bid-open type values. Only a business document
	    			// hides the technical file and round fields.
	    			if(!StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), docType)){
	    				if(StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), docType)){
	    					getView().setVisible(Boolean.FALSE, new String[]{"techfile","techfile_new","techrounds"});
	    				}
	    			}
	    			purtype = project.getDynamicObject("purtype");
    			}
				if(purtype != null){
					// The project is reloaded as bid_project to read bidtype, whatever app the
					// bill belongs to.
					DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bid_project");
					int bidtype = bidProject.getInt("bidtype");
					// A bid type of 0 shows material columns and hides the purchase content
					// column. Any other value hides the purchase content column instead.
					if(bidtype != 0){
						//货物招标才有采购类目
						getView().setVisible(Boolean.FALSE, new String[]{"botpurentrycontent"});
					}else{
						getView().setVisible(Boolean.FALSE, new String[]{"botmaterialid"});
						getView().setVisible(Boolean.FALSE, new String[]{"botmaterialname"});
						getView().setVisible(Boolean.FALSE, new String[]{"botmaterialdes"});
						getView().setVisible(Boolean.FALSE, new String[]{"botmodel"});
						getView().setVisible(Boolean.FALSE, new String[]{"botunit"});
						getView().setVisible(Boolean.FALSE, new String[]{"botbaseunit"});
						getView().setVisible(Boolean.FALSE, new String[]{"botqty"});
						getView().setVisible(Boolean.FALSE, new String[]{"botinclutaxprice"});
					}
				}
				// The notice and thanks-letter send flags are hidden for statuses D, A, B and I,
				// and shown for every other status.
				if (("D".equals(billstatus)) || ("A".equals(billstatus)) || ("B".equals(billstatus)) || ("I".equals(billstatus)))
				{
				    getView().setVisible(Boolean.FALSE, new String[] { "sendnoticeflag", "sendthanksletterflag" });
				} else {
				    getView().setVisible(Boolean.TRUE, new String[] { "sendnoticeflag", "sendthanksletterflag" });
				}
				setRoundsVisible();
        }
        
}
