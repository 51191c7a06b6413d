/* Stand-in for the platform's MessagePublisher (the platform is not here); written from how this module calls it. */
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
