// Stand-in for the host platform's class: a long text field.
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends Field<Object> {
}
