/*
 * Before the save or submit transaction of a single question-clarify bill opened from the edit
 * form, this plugin turns percentage rates back into fractions. It converts two header fields and
 * the rate fields of each section's supplier rows, reusing the decision plugin's conversion.
 */
package kd.scm.bid.formplugin.bill.clarify;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.bid.formplugin.bill.BidDecisionOp;

/**
 * 单一质疑澄清操作插件：编辑界面（form=edit）把税率、费率显示为百分数，保存、提交时还原为小数存储
 */
public class QuestionClarifyOp extends AbstractOperationServicePlugIn {

    /**
     * Unlike the decision plugin, audit is not listed here, so auditing leaves the rates as they
     * are.
     */
    private static final List<String> RATE_OPERATIONS = Arrays.asList("save", "submit");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        RefObject<String> form = new RefObject<>();
        if (!RATE_OPERATIONS.contains(e.getOperationKey()) || !getOption().tryGetVariableValue("form", form)
                || !"edit".equals(form.getValue())) {
            return;
        }
        for (DynamicObject clarify : e.getDataEntities()) {
            // The header itself is passed as the row, so its pricevat and rate fields are divided
            // by 100 in the same way as the entry rows.
            BidDecisionOp.toFraction(clarify, "pricevat", "rate");
            for (DynamicObject section : clarify.getDynamicObjectCollection("bidsection")) {
                section.getDynamicObjectCollection("supplierdetail").forEach(row -> BidDecisionOp.toFraction(row, "taxrate", "costrate"));
            }
        }
    }
}
