/* Stand-in for the platform's RequestContext (the platform is not here): per-thread user, account, tenant and trace id. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext defaults;

    private long currUserId;
    private String accountId;
    private String tenantId;
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    /** The thread's context; a thread without one gets a fresh one (a copy of the default, if set). */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            RequestContext base = defaults;
            ctx = new RequestContext();
            if (base != null) {
                ctx.currUserId = base.currUserId;
                ctx.accountId = base.accountId;
                ctx.tenantId = base.tenantId;
            }
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static void setDefault(RequestContext ctx) {
        defaults = ctx == null ? null : ctx.copy();
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.accountId = accountId;
        c.tenantId = tenantId;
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

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTraceId() {
        return traceId;
    }
}
