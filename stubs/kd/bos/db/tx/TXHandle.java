/* Stand-in for the platform's TXHandle (the platform is not here); written from how this module calls it. */
package kd.bos.db.tx;

import standin.DataStore;

/**
 * A rollback here restores an in-memory snapshot of the stub store, not a database transaction.
 */
public class TXHandle implements AutoCloseable {
    private final TXHandle outer;
    private final TXHandle previous;
    private final Object snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer, TXHandle previous) {
        this.outer = outer;
        this.previous = previous;
        this.snapshot = outer == null ? DataStore.snapshot() : null;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (outer == null && rollback) {
            DataStore.restore(snapshot);
        }
        TX.CURRENT.set(previous);
    }

    TXHandle owner() {
        return outer == null ? this : outer;
    }
}
