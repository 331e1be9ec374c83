// Stand-in for the host platform's class: a named property with its display name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private String alias;
    private Object defaultValue;
    private boolean sysField;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** A property of the form's model only; the stand-in's store keeps whatever it is handed. */
    public void setDbIgnore(boolean dbIgnore) {
    }

    /** The stored column's name; empty for a property with no column. */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The value a new row or record starts with. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setSysField(boolean sysField) {
        this.sysField = sysField;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }
}
