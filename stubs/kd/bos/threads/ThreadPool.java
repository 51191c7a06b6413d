/* Stand-in for the platform's ThreadPool (the platform is not here); written from how this module calls it. */
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    void execute(Runnable task);

    void execute(Runnable task, RequestContext ctx);
}
