/* Stand-in for the platform's MQFactory (the platform is not here): publishers put messages on standin.MQBroker. */
package kd.bos.mq;

import standin.MQBroker;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(final String region, final String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher closed: " + region + "." + queue);
                }
                // Delivery here is in-process through MQBroker, not the platform's message queue
                // service.
                MQBroker.publish(region, queue, message);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
