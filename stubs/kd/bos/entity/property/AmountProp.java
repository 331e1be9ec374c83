// Stand-in for the host platform's class: an amount property.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
