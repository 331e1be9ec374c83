// Stand-in for the host platform's class: a long integer property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {

    /** A property the platform makes itself (such as a reference's pk) rather than one designed. */
    public LongProp(boolean isSysField) {
    }
}
