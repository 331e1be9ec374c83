// Stand-in for the host platform's class: opens a transaction on the host's store.
package kd.bos.db.tx;

import kd.bos.host.Store;

public final class TX {

    private TX() {
    }

    /** A transaction over the store: what is written after this is undone if it is marked for rollback. */
    public static TXHandle required() {
        return new TXHandle(Store.snapshot());
    }
}
