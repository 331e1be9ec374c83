/*
 * Before the save, submit or audit transaction of a decision bill opened from the edit form, this
 * plugin turns rate fields entered as percentages back into fractions. It does this for the
 * supplier, final-detail and back-detail rows of every bid section.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 定标单操作插件：编辑界面（form=edit）把税率、费率显示为百分数，保存、提交、审核时还原为小数存储
 */
public class BidDecisionOp extends AbstractOperationServicePlugIn {

    /**
     * Other operations, audit-free paths included, skip the conversion.
     */
    private static final List<String> RATE_OPERATIONS = Arrays.asList("save", "submit", "audit");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        RefObject<String> form = new RefObject<>();
        // The "form" option variable must be present and equal "edit". A call from anywhere else,
        // such as an import or a service call without that variable, leaves the values untouched.
        if (!RATE_OPERATIONS.contains(e.getOperationKey()) || !getOption().tryGetVariableValue("form", form)
                || !"edit".equals(form.getValue())) {
            return;
        }
        // Each row field is divided once per qualifying operation, so the value must still be a
        // percentage when the operation runs.
        for (DynamicObject decision : e.getDataEntities()) {
            for (DynamicObject section : decision.getDynamicObjectCollection("bidsection")) {
                section.getDynamicObjectCollection("supplierentry")
                        .forEach(row -> toFraction(row, "finaltaxrate", "tendertaxrate", "finalrate", "rate"));
                section.getDynamicObjectCollection("supfinaldetail").forEach(row -> toFraction(row, "ltaxrate", "lcostrate"));
                section.getDynamicObjectCollection("supbackdetail").forEach(row -> toFraction(row, "taxrate", "costrate"));
            }
        }
    }

    /** 百分数还原为小数，如13还原为0.13 */
    public static void toFraction(DynamicObject row, String... fields) {
        for (String field : fields) {
            // For example, 6.5 becomes 0.065. Division by 100 always terminates, so the scale-free
            // divide cannot throw for a non-terminating result.
            row.set(field, row.getBigDecimal(field).divide(new BigDecimal("100")));
        }
    }
}
