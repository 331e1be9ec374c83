package kd.scm.bid.common.constant.bill;

/**
 * 模板占位符
 */
public class BidTemplateConstant {

    /** The key a template holds as {key} for the supplier's name. */
    public String getSupplierName() {
        // The key uses the same entity.field form as the project placeholders.
        return "supplier.name";
    }
}
