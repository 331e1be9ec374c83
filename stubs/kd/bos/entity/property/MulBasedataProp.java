// Stand-in for the host platform's class: a property holding several references to base data, each row under "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private IDataEntityProperty refBaseProp;

    public MulBasedataProp(String name, String displayName, BasedataProp refBaseProp) {
        super(name, displayName);
        this.refBaseProp = refBaseProp;
    }

    /** The reference property of its rows. */
    public IDataEntityProperty getRefBaseProp() {
        return refBaseProp;
    }
}
