/* Stand-in for the platform's MessageConsumer (the platform is not here); written from how this module calls it. */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean isRedelivered, MessageAcker acker);
}
