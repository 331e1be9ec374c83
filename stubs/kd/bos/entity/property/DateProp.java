// Stand-in for the host platform's class: a date property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateProp extends DynamicSimpleProperty {
}
