// Stand-in for the host platform's class: a field of an entity's design metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
}
