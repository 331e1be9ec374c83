// Stand-in for the host platform's class: a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;
    private DynamicObjectType complexType;
    private String displayProp;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;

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

    /** The type of the records referred to. */
    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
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

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }
}
