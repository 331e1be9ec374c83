// Stand-in for the host platform's class: a reference to a unit of measure.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
