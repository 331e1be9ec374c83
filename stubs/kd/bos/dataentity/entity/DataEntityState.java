// Stand-in for the host platform's class: the state of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private final DynamicObject owner;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    /** Whether the object was read from the store: it has a saved (non-zero) pk. */
    public boolean getFromDatabase() {
        Object pk = owner.getPkValue();
        return pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty();
    }
}
