// Stand-in for the host platform's class: a stored multi-language text, read as its current language's text.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String value) {
        super(value);
    }
}
