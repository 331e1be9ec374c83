/*
 * Holds the four amounts of one project-entry row as BigDecimal values: quantity, control amount,
 * control VAT and control amount excluding VAT. BidAmountRepairOp fills one of these for each row
 * of the repair bill. It then looks each one up by section name and row key to copy the values
 * onto the matching rows of other bills.
 */
package kd.scm.bid.formplugin.repair.amount;

import java.math.BigDecimal;

public class AmountEntity {
    private BigDecimal qty;
    private BigDecimal  controlamount;
    private BigDecimal  controlvat;
    private BigDecimal  ctrlamtexceptvat;

    public BigDecimal getControlamount() {
        return controlamount;
    }

    public void setControlamount(BigDecimal controlamount) {
        this.controlamount = controlamount;
    }

    public BigDecimal getControlvat() {
        return controlvat;
    }

    public void setControlvat(BigDecimal controlvat) {
        this.controlvat = controlvat;
    }

    public BigDecimal getCtrlamtexceptvat() {
        return ctrlamtexceptvat;
    }

    public void setCtrlamtexceptvat(BigDecimal ctrlamtexceptvat) {
        this.ctrlamtexceptvat = ctrlamtexceptvat;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    @Override
    public String toString() {
        // Prints all four fields in declaration order; a null amount appears as null.
        return "AmountEntity{" +
                "qty=" + qty +
                ", controlamount=" + controlamount +
                ", controlvat=" + controlvat +
                ", ctrlamtexceptvat=" + ctrlamtexceptvat +
                '}';
    }
}
