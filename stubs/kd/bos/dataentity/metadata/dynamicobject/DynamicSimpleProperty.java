// Stand-in for the host platform's class: a property holding a plain value.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    /** The stand-in's records keep their pk under "id" whatever property says it is one. */
    public void setPrimaryKey(boolean primaryKey) {
    }
}
