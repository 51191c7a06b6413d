/* Stand-in for the platform's TX (the platform is not here); written from how this module calls it. */
package kd.bos.db.tx;

public final class TX {
    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<TXHandle>();

    private TX() {
    }

    public static TXHandle required() {
        TXHandle current = CURRENT.get();
        return open(current == null ? null : current.owner());
    }

    public static TXHandle requiresNew() {
        return open(null);
    }

    private static TXHandle open(TXHandle outer) {
        TXHandle handle = new TXHandle(outer, CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }
}
