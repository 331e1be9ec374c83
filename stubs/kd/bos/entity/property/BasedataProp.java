// Stand-in for the host platform's class: a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;
    private String displayProp;
    private IDataEntityProperty refIdProp;

    public BasedataProp() {
    }

    public BasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the records referred to; the stand-in's store reads them back as they were saved. */
    public void setComplexType(DynamicObjectType complexType) {
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    /** The property holding the pk of the record referred to. */
    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    /** The stand-in finds the pk property through getRefIdProp. */
    public void setRefIdPropName(String refIdPropName) {
    }
}
