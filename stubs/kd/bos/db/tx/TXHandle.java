// Stand-in for the host platform's class: a transaction that, marked for rollback, puts the store back at close.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class TXHandle implements AutoCloseable {

    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(Map<String, Map<Object, DynamicObject>> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
