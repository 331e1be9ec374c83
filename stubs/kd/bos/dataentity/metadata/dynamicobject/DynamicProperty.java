// Stand-in for the host platform's class: a named property with its display name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final LocaleString displayName;

    public DynamicProperty(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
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
