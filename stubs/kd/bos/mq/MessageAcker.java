/* Stand-in for the platform's MessageAcker (the platform is not here); written from how this module calls it. */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
