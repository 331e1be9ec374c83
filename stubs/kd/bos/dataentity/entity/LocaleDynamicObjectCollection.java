// Stand-in for the host platform's class: the rows of a multi-language text, one per language (localeid).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }

    /** The property of each row that names its language. */
    public IDataEntityProperty getLocaleIdProperty() {
        return new DynamicProperty("localeid", "localeid");
    }
}
