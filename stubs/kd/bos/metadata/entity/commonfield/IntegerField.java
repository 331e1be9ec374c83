// Stand-in for the host platform's class: an integer field.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<Object> {
}
