// Stand-in for the host platform's class: a yes/no field.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Object> {
}
