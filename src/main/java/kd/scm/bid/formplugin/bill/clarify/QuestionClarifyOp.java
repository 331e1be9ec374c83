package kd.scm.bid.formplugin.bill.clarify;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.bid.formplugin.bill.BidDecisionOp;

/**
 * 单一质疑澄清操作插件：界面把税率、费率显示为百分数，保存、提交、审核时还原为小数存储
 */
public class QuestionClarifyOp extends AbstractOperationServicePlugIn {

    private static final List<String> RATE_OPERATIONS = Arrays.asList("save", "submit", "audit");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!RATE_OPERATIONS.contains(e.getOperationKey())) {
            return;
        }
        for (DynamicObject clarify : e.getDataEntities()) {
            BidDecisionOp.toFraction(clarify, "pricevat", "rate");
            for (DynamicObject section : clarify.getDynamicObjectCollection("bidsection")) {
                section.getDynamicObjectCollection("supplierdetail").forEach(row -> BidDecisionOp.toFraction(row, "taxrate", "costrate"));
            }
        }
    }
}
