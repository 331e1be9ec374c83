// Stand-in for the host platform's class: a quantity property.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
