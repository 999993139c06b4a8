/*
 * Tests delivery through the shared broker singleton, which is started once for the class and
 * stopped after it. Each test registers listeners that copy events into blocking queues and reads
 * them back with a five-second poll. Each test removes its listeners at the end, so the singleton
 * carries none of them into other tests.
 */
package eventbroker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventBrokerTest {

    private static final EventBroker broker = EventBroker.getEventBroker();
    private final EventPublisher publisher = new EventPublisher();

    @BeforeAll
    static void start() {
        broker.start();
    }

    @AfterAll
    static void stop() {
        broker.stop();
    }

    /**
     * Also used by BrokerLifecycleTest; returns null once five seconds pass without an event, so a
     * missing event fails the calling assertion instead of blocking forever.
     */
    static Event next(BlockingQueue<Event> received) throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    /** Publishes a last event; once it arrives, everything published before it was delivered. */
    private void assertNextIsMarker(BlockingQueue<Event> received) throws InterruptedException {
        publisher.publishEvent(new Event("marker"));
        assertEquals("marker", next(received).getType());
    }

    @Test
    void deliversToOthersOnItsThreadInOrderButNotBackToTheSender() throws Exception {
        BlockingQueue<Event> received = new LinkedBlockingQueue<>();
        BlockingQueue<Thread> threads = new LinkedBlockingQueue<>();
        EventListener listener = e -> {
            threads.add(Thread.currentThread());
            received.add(e);
        };
        BlockingQueue<Event> own = new LinkedBlockingQueue<>();
        // Both publishes and listens; the test expects the broker to skip it for its own event
        // "mine" while still handing it events from the other publisher.
        class Both extends EventPublisher implements EventListener {
            public void handleEvent(Event e) {
                own.add(e);
            }
        }
        Both both = new Both();
        broker.addEventListener(listener);
        broker.addEventListener(both);

        Event first = new Event("one");
        publisher.publishEvent(first);
        publisher.publishEvent(new Event("two"));
        both.publishEvent(new Event("mine"));
        assertSame(first, next(received));
        // Delivery must run on the broker's own worker thread, read here from its package-visible
        // field, not on the publishing thread.
        assertEquals(broker.workerThread, threads.take());
        assertEquals("two", next(received).getType());
        assertEquals("mine", next(received).getType());
        assertNextIsMarker(received);
        // Once the marker has passed, the own queue is read in order: one, two, marker, with no
        // mine between them.
        assertEquals("one", next(own).getType());
        assertEquals("two", next(own).getType());
        assertEquals("marker", next(own).getType());

        broker.removeEventListener(listener);
        broker.removeEventListener(both);
    }

    @Test
    void topicListenersGetTheirTopicOnlyAndOnce() throws Exception {
        BlockingQueue<Event> all = new LinkedBlockingQueue<>();
        EventListener allListener = all::add;
        BlockingQueue<Event> topicA = new LinkedBlockingQueue<>();
        EventListener topicListener = topicA::add;
        BlockingQueue<Event> both = new LinkedBlockingQueue<>();
        EventListener bothListener = both::add;
        broker.addEventListener(allListener);
        // bothListener is registered for all events and again for topic a; the test expects it to
        // get an a event only once.
        broker.addEventListener("a", topicListener);
        broker.addEventListener(bothListener);
        broker.addEventListener("a", bothListener);

        publisher.publishEvent(new Event("b"));
        publisher.publishEvent(new Event("a"));
        assertEquals("b", next(all).getType());
        assertEquals("a", next(all).getType());
        assertNextIsMarker(all);
        assertEquals("a", next(topicA).getType());
        assertEquals("b", next(both).getType());
        assertEquals("a", next(both).getType());
        assertEquals("marker", next(both).getType());

        // bothListener keeps only its topic-a registration, so it gets the next a and nothing
        // more, while topicListener gets nothing.
        broker.removeEventListener("a", topicListener);
        broker.removeEventListener(bothListener);
        publisher.publishEvent(new Event("a"));
        assertEquals("a", next(all).getType());
        assertNextIsMarker(all);
        // The size checks rely on the marker being delivered after the a event has reached every
        // listener.
        assertEquals(0, topicA.size());
        assertEquals("a", next(both).getType());
        assertEquals(0, both.size());

        // Listeners added and removed on another thread while events are delivered.
        Thread churn = new Thread(() -> {
            EventListener listener = e -> { };
            // Adds and removes a no-op listener in a tight loop until interrupted, so registration
            // changes race with the worker walking the listener lists.
            while (!Thread.currentThread().isInterrupted()) {
                broker.addEventListener(listener);
                broker.removeEventListener(listener);
            }
        });
        churn.start();
        for (int i = 0; i < 100_000; i++) {
            publisher.publishEvent(new Event("b"));
        }
        // All 100,000 events must reach allListener in order despite the churn; a lost event would
        // make a poll return null after five seconds.
        for (int i = 0; i < 100_000; i++) {
            assertEquals("b", next(all).getType());
        }
        churn.interrupt();
        churn.join();

        broker.removeEventListener(allListener);
        // Removes the topic-a registration left over from the second stage.
        broker.removeEventListener("a", bothListener);
    }
}
