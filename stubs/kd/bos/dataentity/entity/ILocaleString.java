// Stand-in for the host platform's interface: a text held in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();
}
