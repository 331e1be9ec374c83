// Stand-in for the host platform's class: a field of a chart's table.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    private String entity;
    private String key;
    private int fieldType;
    private LocaleString name;

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
