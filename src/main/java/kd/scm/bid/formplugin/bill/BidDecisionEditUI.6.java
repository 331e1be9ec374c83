package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;

public class BidDecisionEditUI extends BidBillEdit implements UploadListener, CellClickListener {
    
    /**
     * Returns one message per breached limit; an empty list means every check passed. A limit that
     * is zero or absent from the map is treated as "no limit" and skipped. A value equal to its
     * limit is allowed; only a strictly greater one is reported. Example: control 100, final price
     * 100 passes, and 100.01 is reported.
     */
    protected List<String> checkPurEntryData() {
        List<String>list=new ArrayList<>(16);
        //	校验推荐供应商的最终价总额不能超出该标段的标底价
        DynamicObject dataEntity=this.getModel().getDataEntity(true);
        //当前各个标段采购控制总额、标底价总额，键为标段名称加"totalControl"或"totalFinal"
        Map<String, BigDecimal> totalSectionBotAmountMap = getSectionTotalBotAmountMap();
        //项目是否开启多标段
        Boolean enableMultiSection=dataEntity.getDynamicObject("bidproject").getBoolean("enablemultisection");
        DynamicObjectCollection bidSectionCol=dataEntity.getDynamicObjectCollection("bidsection");
        // Keyed by section name, so two sections with the same name share one entry and the later
        // section's total replaces the earlier one.
        Map<String,BigDecimal> sectionAmountMap = new HashMap<>();
        //校验采购控制金额、供应商最终价(含税单价)
        for(DynamicObject bidSection:bidSectionCol){
            //供应商最终价总额(含税价)
            BigDecimal sectionTotalFinalPrice=BigDecimal.ZERO;
            //标段名称
            String sectionName= bidSection.getString("sectionname");
            // These keys must match the name + "totalControl" / name + "totalFinal" format used by
            // getSectionTotalBotAmountMap, or every lookup falls back to zero and the checks are
            // skipped.
            String totalControlKey=String.format("%s%s",sectionName,"totalControl");
            String totalFinalKey=String.format("%s%s",sectionName,"totalFinal");
            //采购控制总金
            BigDecimal botTotalControlAmount=totalSectionBotAmountMap.get(totalControlKey)==null?BigDecimal.ZERO: totalSectionBotAmountMap.get(totalControlKey);
            //标底最终总金额
            BigDecimal botTotalFinalAuAmount=totalSectionBotAmountMap.get(totalFinalKey)==null?BigDecimal.ZERO: totalSectionBotAmountMap.get(totalFinalKey);
            //标段下所有供应商
            DynamicObjectCollection supplierEntryCol=bidSection.getDynamicObjectCollection("supplierentry");
            // Only recommended suppliers count. Each one's final price is checked against the
            // whole section limit, and the prices are also summed for the section total. Example:
            // two recommended at 60 and 50 against a control of 100 each pass alone, but the 110
            // total is reported.
            for(DynamicObject supplierEntry:supplierEntryCol){
                //是否推荐
                boolean isrecommended=supplierEntry.getBoolean("isrecommended");
                //推荐
                if(isrecommended){
                    //最终价
                    BigDecimal finalPrice=supplierEntry.getBigDecimal("finalprice");
                    //供应商
                    DynamicObject supplier=supplierEntry.getDynamicObject("supplier");
                    //最终价大于采购控制金额
                    if(botTotalControlAmount.compareTo(BigDecimal.ZERO)>0 && botTotalControlAmount.compareTo(finalPrice)<0){
                        // The section name appears only in multi-section messages; with a single
                        // section it adds nothing.
                        if(enableMultiSection){
                            list.add(String.format(ResManager.loadKDString("“%1$s”下供应商“%2$s”最终价（含税价）大于标段采购控制金额。","BidDecisionEditUI_60",
                                    "scm-bid-formplugin",new Object[0]),sectionName,supplier.getString("name")));
                        }else {
                            list.add(String.format(ResManager.loadKDString("供应商“%1$s”最终价（含税价）大于标段采购控制金额。","BidDecisionEditUI_61",
                                    "scm-bid-formplugin",new Object[0]),supplier.getString("name")));
                        }
                    }
                    //最终价大于标段标底最终金额金额
                    if(botTotalFinalAuAmount.compareTo(BigDecimal.ZERO)>0 && botTotalFinalAuAmount.compareTo(finalPrice)<0){
                        if(enableMultiSection){
                            list.add(String.format(ResManager.loadKDString("“%1$s”下供应商“%2$s”最终价（含税价）大于该标段标底金额。","BidDecisionEditUI_62",
                                    "scm-bid-formplugin",new Object[0]),sectionName,supplier.getString("name")));
                        }else {
                            list.add(String.format(ResManager.loadKDString("供应商“%1$s”最终价（含税价）大于标段标底金额。","BidDecisionEditUI_63",
                                    "scm-bid-formplugin",new Object[0]),supplier.getString("name")));
                        }
                    }
                    //最终价含税价和
                    sectionTotalFinalPrice=sectionTotalFinalPrice.add(supplierEntry.getBigDecimal("finalprice"));
                }
            }
            // A section with no recommended supplier still stores zero, so it is listed but can
            // never exceed a positive limit.
            sectionAmountMap.put(sectionName,sectionTotalFinalPrice);
        }
        if(!sectionAmountMap.isEmpty()){
            // Iterates a HashMap, so the order of section messages is not the order of the
            // sections.
            for(Map.Entry<String,BigDecimal> sectionMap:sectionAmountMap.entrySet()){
                //供应商最终价总额(含税价)
                BigDecimal sectionTotalFinalPrice=sectionMap.getValue();
                //标段名称
                String sectionName=sectionMap.getKey();
                String totalControlKey=String.format("%s%s",sectionName,"totalControl");
                String totalFinalKey=String.format("%s%s",sectionName,"totalFinal");
                //采购控制总金
                BigDecimal botTotalControlAmount=totalSectionBotAmountMap.get(totalControlKey)==null?BigDecimal.ZERO: totalSectionBotAmountMap.get(totalControlKey);
                //标底最终总金额
                BigDecimal botTotalFinalAuAmount=totalSectionBotAmountMap.get(totalFinalKey)==null?BigDecimal.ZERO: totalSectionBotAmountMap.get(totalFinalKey);

                //最终价含税价和大于采购控制总金额
                if(botTotalControlAmount.compareTo(BigDecimal.ZERO)>0 && botTotalControlAmount.compareTo(sectionTotalFinalPrice)<0){
                    if(enableMultiSection){
                        list.add(String.format(ResManager.loadKDString("“%1$s”中标金额大于该标段采购控制金额。","BidDecisionEditUI_64",
                                "scm-bid-formplugin",new Object[0]),sectionName));
                    }else {
                        list.add(String.format(ResManager.loadKDString("定标总金额大于采购控制总金额。","BidDecisionEditUI_65",
                                "scm-bid-formplugin",new Object[0])));
                    }
                }
                //最终价含税价和大于标底最终总金额
                if(botTotalFinalAuAmount.compareTo(BigDecimal.ZERO)>0 && botTotalFinalAuAmount.compareTo(sectionTotalFinalPrice)<0){
                    if(enableMultiSection){
                        list.add(String.format(ResManager.loadKDString("“%1$s”中标金额大于该标段标底最终金额。","BidDecisionEditUI_66",
                                "scm-bid-formplugin",new Object[0]),sectionName));
                    }else {
                        list.add(String.format(ResManager.loadKDString("定标金额大于标底最终金额。","BidDecisionEditUI_67",
                                "scm-bid-formplugin",new Object[0])));
                    }
                }
            }

        }
        // The bill-wide tax-exclusive totals are checked only for multi-section projects. With a
        // single section, the per-section check above already gives the same "定标总金额大于采购控制总金额"
        // message (BidDecisionEditUI_65).
        if(enableMultiSection){
            //采购控制总金(不含税)
            BigDecimal excTaxControlAmount=dataEntity.getBigDecimal("controlamount");
            //标底价总金额(不含税)
            BigDecimal basePrice=dataEntity.getBigDecimal("baseprice");
            //定标总金额(不含税)
            BigDecimal excTaxAmount=dataEntity.getBigDecimal("amount");
            if(basePrice.compareTo(BigDecimal.ZERO)>0 && basePrice.compareTo(excTaxAmount)<0){
                list.add(ResManager.loadKDString("定标总金额大于标底总金额。","BidDecisionEditUI_68",
                        "scm-bid-formplugin",new Object[0]));
            }
            if(excTaxControlAmount.compareTo(BigDecimal.ZERO)>0 && excTaxControlAmount.compareTo(excTaxAmount)<0){
                list.add(ResManager.loadKDString("定标总金额大于采购控制总金额。","BidDecisionEditUI_65",
                        "scm-bid-formplugin",new Object[0]));
            }
        }
        return list;
    }
    
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The submit and save confirmations re-run the same operation with "afterconfirm" set.
        // That flag marks the second run, so the confirmation is not asked again. A No answer, or
        // any other callback id, does nothing beyond the parent handling.
        if ("submit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("submit", operateOption);
            }
        }
        else if ("save".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("save", operateOption);
            }
        }
    }
}
