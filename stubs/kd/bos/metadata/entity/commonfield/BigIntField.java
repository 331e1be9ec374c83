// Stand-in for the host platform's class: a long integer field.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field<Object> {
}
