// Stand-in for the host platform's class: a text with one value for every language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

    private String value;
    private final java.util.Map<String, String> items = new java.util.LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    /** The text of one language. */
    public LocaleString(String localeId, Object text) {
        setItem(localeId, text == null ? null : text.toString());
    }

    /** The text of one language; the current language's (zh_CN) is the value read. */
    public void setItem(String localeId, String text) {
        items.put(localeId, text);
        if (value == null || "zh_CN".equals(localeId)) {
            value = text;
        }
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    /** The Chinese text; a text given without a language counts as Chinese. */
    @Override
    public String getLocaleValue_zh_CN() {
        return items.containsKey("zh_CN") || items.isEmpty() ? items.getOrDefault("zh_CN", value) : null;
    }

    @Override
    public String getLocaleValue_en() {
        return items.get("en_US");
    }

    @Override
    public String toString() {
        return value;
    }
}
