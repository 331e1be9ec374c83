// Stand-in for the host platform's class: the table a chart's data comes in.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntity {

    private String key;
    private LocaleString name;
    private String pkFieldName;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setPkFieldName(String pkFieldName) {
        this.pkFieldName = pkFieldName;
    }
}
