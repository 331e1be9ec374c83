// Stand-in for the host platform's class: a text property held in several languages.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
