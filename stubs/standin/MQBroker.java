/* Stand-in internals: the in-process MQ broker behind kd.bos.mq, also counting pool tasks so the start can wait for all async work. */
package standin;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageConsumer;

public final class MQBroker {
    private static final Deque<Object[]> QUEUE = new ArrayDeque<>();
    private static final Map<String, MessageConsumer> CONSUMERS = new HashMap<>();
    private static Properties routes;
    private static Thread worker;
    private static int busy;
    private static long seq;

    private MQBroker() {
    }

    /** Queues msg for region.queue with a copy of the caller's RequestContext; returns the message id. */
    public static synchronized String publish(String region, String queue, Object msg) {
        String id = region + "." + queue + "-" + (++seq);
        QUEUE.add(new Object[] {region + "." + queue, msg, id, RequestContext.get().copy()});
        busy++;
        if (worker == null) {
            worker = new Thread(MQBroker::deliverLoop, "standin-mq");
            worker.setDaemon(true);
            worker.start();
        }
        MQBroker.class.notifyAll();
        return id;
    }

    /** Marks one unit of async work (a pool task) as started; end() marks it done. */
    public static synchronized void begin() {
        busy++;
    }

    public static synchronized void end() {
        busy--;
        MQBroker.class.notifyAll();
    }

    /** Blocks until every queue is empty and no delivery or pool task is running. */
    public static synchronized void awaitIdle() {
        while (busy > 0) {
            try {
                MQBroker.class.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void deliverLoop() {
        while (true) {
            Object[] m;
            synchronized (MQBroker.class) {
                while (QUEUE.isEmpty()) {
                    try {
                        MQBroker.class.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                m = QUEUE.poll();
            }
            try {
                MessageConsumer consumer = consumer((String) m[0]);
                if (consumer == null) {
                    System.err.println("standin MQ: no consumer for " + m[0] + ", message " + m[2] + " dropped");
                } else {
                    RequestContext.set((RequestContext) m[3]);
                    consumer.onMessage(m[1], (String) m[2], false, id -> { }); // nothing is redelivered: an ack needs no record
                }
            } catch (Throwable t) {
                System.err.println("standin MQ: delivery of " + m[2] + " failed");
                t.printStackTrace();
            } finally {
                end();
            }
        }
    }

    private static MessageConsumer consumer(String key) throws Exception {
        if (routes == null) {
            routes = new Properties();
            try (InputStream in = MQBroker.class.getClassLoader().getResourceAsStream("standin-mq.properties")) {
                if (in != null) {
                    routes.load(in);
                }
            }
        }
        MessageConsumer c = CONSUMERS.get(key);
        String cls = routes.getProperty(key);
        if (c == null && cls != null) {
            c = (MessageConsumer) Class.forName(cls.trim()).newInstance();
            CONSUMERS.put(key, c);
        }
        return c;
    }
}
