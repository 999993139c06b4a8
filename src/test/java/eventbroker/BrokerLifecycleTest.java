/*
 * Checks the broker's lifecycle with one listener queue: an event published before start is handed
 * over once the broker starts, stop returns only after every queued event was delivered, an event
 * published while stopped is lost, and a restarted broker delivers again.
 */
package eventbroker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own, so the broker has not been started before. */
class BrokerLifecycleTest {

    @Test
    void queuesBeforeStartDrainsOnStopDropsAfterStopAndRestarts() throws Exception {
        EventBroker broker = EventBroker.getEventBroker();
        EventPublisher publisher = new EventPublisher();
        BlockingQueue<Event> received = new LinkedBlockingQueue<>();
        broker.addEventListener(received::add);

        publisher.publishEvent(new Event("early"));
        broker.start();
        assertEquals("early", EventBrokerTest.next(received).getType());

        for (int i = 0; i < 100; i++) {
            publisher.publishEvent(new Event("queued"));
        }
        broker.stop();
        // No poll here, so all 100 events must already have arrived by the time stop returns.
        assertEquals(100, received.size());
        received.clear();

        publisher.publishEvent(new Event("dropped"));
        // The "dropped" event published while stopped must not appear, or the next read would
        // return it instead of "again".
        broker.start();
        publisher.publishEvent(new Event("again"));
        assertEquals("again", EventBrokerTest.next(received).getType());
        broker.stop();
    }
}
