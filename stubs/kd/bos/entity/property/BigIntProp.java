// Stand-in for the host platform's class: a long integer property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BigIntProp extends DynamicSimpleProperty {
}
