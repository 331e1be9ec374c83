/*
 * Supports question-and-clarification bills of a bid project. It checks the project's evaluations
 * before a clarification is sent or withdrawn, and builds the supplier choices for a question from
 * the project's bid-opening record. It also builds the show parameters for a new multi-supplier
 * clarification bill and for its list. Combo values join supplier id, name and section with "&&",
 * so any reader of the chosen value must split on that separator.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 质疑澄清工具
 */
public class QuestionClarifyUtil {

    /**
     * 评标状态是否允许发送（或撤销提交）质疑澄清：评标未开始或暂存时允许，返回null；否则返回提示语。
     */
    public String checkBidEvalStatusCanSendOrUnSubmmit(Object bidProjectId, String openType, String operateKey) {
        // Evaluations are matched by project and evaluation type; when none match, the loop never
        // runs and null allows the operation.
        DynamicObject[] evaluations = BusinessDataServiceHelper.load("bid_bidevaluation", "id,billstatus",
                new QFilter[]{new QFilter("bidproject", "=", bidProjectId), new QFilter("evaltype", "=", openType)});
        for (DynamicObject evaluation : evaluations) {
            String billstatus = evaluation.getString("billstatus");
            // The first evaluation past not-started or saved decides the result, so any one such
            // evaluation blocks the operation.
            if (!BillStatusEnum.DISBEGIN.getVal().equals(billstatus) && !BillStatusEnum.SAVE.getVal().equals(billstatus)) {
                // Every operate key other than "send" gets the withdraw message.
                return "send".equals(operateKey)
                        ? ResManager.loadKDString("评标已提交，不允许发送质疑澄清。", "QuestionClarifyUtil_0", "scm-bid-formplugin")
                        : ResManager.loadKDString("评标已提交，不允许撤销质疑澄清。", "QuestionClarifyUtil_1", "scm-bid-formplugin");
            }
        }
        return null;
    }

    /**
     * 质疑供应商下拉项：该项目此开标方式下的开标单中，已投标且有效的供应商，值为"供应商id&&名称&&标段"。
     */
    public void setComboEditValuesByBidProjectId(String appId, ComboEdit comboEdit, DynamicObject bidProject, String openType) {
        List<ComboItem> items = new ArrayList<>();
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen", "id,bidsection",
                new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("opentype", "=", openType)});
        if (bidOpen != null) {
            boolean multiSection = bidProject.getBoolean("enablemultisection");
            for (DynamicObject section : bidOpen.getDynamicObjectCollection("bidsection")) {
                // With sections disabled the section name is empty, so the caption is just the
                // supplier name and the value ends in "&&".
                String sectionName = multiSection ? section.getString("sectionname") : "";
                for (DynamicObject entry : section.getDynamicObjectCollection("supplierentry")) {
                    // Only suppliers that tendered and are not invalid become choices; a supplier
                    // in two sections gives two items.
                    if (entry.getBoolean("supplier_istender") && !entry.getBoolean("supplier_isinvalid")) {
                        DynamicObject supplier = entry.getDynamicObject("supplier");
                        String name = supplier.getString("name");
                        String caption = multiSection ? name + "(" + sectionName + ")" : name;
                        // Example: supplier 101 named S1 in section L1 gives caption "S1(L1)" and
                        // value "101&&S1&&L1".
                        items.add(new ComboItem(new LocaleString(caption), supplier.getPkValue() + "&&" + name + "&&" + sectionName));
                    }
                }
            }
        }
        // The items replace the combo's list even when empty, as when no bid-opening record
        // matches.
        comboEdit.setComboItems(items);
    }

    /**
     * 新增多供应商质疑单的打开参数
     */
    public BillShowParameter addNewMultiQuestionClarifyBill(String appId, Object bidProjectId, String evaltype) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(appId + "_multiquestclarify");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("bidproject", bidProjectId);
        parameter.setCustomParam("opentype", evaltype);
        return parameter;
    }

    /**
     * 在线评标查看的质疑澄清列表的打开参数：项目与评审类型的质疑单
     */
    public ListShowParameter getOnlineBidEvalQCList(String appId, Object bidProjectId, String evaltype) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(appId + "_multiquestclarify");
        // These param names differ from the new-bill ones (bidproject, opentype), so the list form
        // must read them under these keys.
        parameter.setCustomParam("bidProjectId", bidProjectId);
        parameter.setCustomParam("evaltype", evaltype);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
