/* Stand-in for the platform's RequestContext (the platform is not here): per-thread user, account and trace id. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private String accountId;
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    /** The thread's context; a thread without one gets a fresh one. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.accountId = accountId;
        c.traceId = traceId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
