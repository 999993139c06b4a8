package eventbroker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Nachrichtenverteiler, der Events von EventPublishers sammelt und an alle 
 * angemeldeten EventListeners verteilt. Events werden in einer Warteschlange 
 * zwischengespeichert, so dass bei einem automatischen asynchronen Aufruf der
 * registrierten EventListeners durch einen dediziert dafür zuständigen Thread
 * das Publishen von Events nie blockiert wird.
 * 
 * Klasse ist ein final gesetzter Singleton
 *
 * Events koennen an spezifische Topics geschickt / diese abonniiert werden
 * ein EventListener der ueber EventBroker.addEventListener() registriert wurde 
 * erhaelt alle Events unabhaengig vom Topic, an das sie geschickt wurden. 
 * Registriert man einen Listener fuer ein bestimmtes Topic, so erhaelt er nur
 * Events, die an dieses Topic geschickt wurden
 */
public final class EventBroker implements Runnable {

    /**
     * Pairs an event with its sender, so that run() can skip the sender when it delivers the
     * event.
     */
    private final class QueuedEvent {
        public QueuedEvent(Event event, EventPublisher publisher) {
            this.event = event;
            this.publisher = publisher;
        }
        public Event event;
        public EventPublisher publisher;
    }
    
    /**
     * Created eagerly when the class loads. The constructor is private, so this is the only
     * instance.
     */
    protected static final EventBroker broker = new EventBroker();

    //Topic - EventListeners Map:
    protected final Map<String, Set<EventListener>> topicsMap;
    //Message Queue:
    protected final LinkedList<QueuedEvent> queue = new LinkedList<>();
    //Thread, der die Verteilung uebernimmt:
    protected Thread workerThread;
    /**
     * False by default. Events enqueued before the first start() are kept and delivered once the
     * thread runs.
     */
    protected volatile boolean stop;
    
    @Override
    public final void run() {
        // After stop is set, the loop keeps draining whatever is still queued and ends only when
        // the queue is empty.
        while (!stop || !queue.isEmpty()) {
            QueuedEvent queuedEvent;
            synchronized (queue) {
                // Waits only while running and idle. The notifyAll in enqueue, or the interrupt
                // from stop(), wakes it. An interrupt is absorbed, and the stop flag decides
                // whether to exit.
                while (!stop && queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ex) {
                    }
                }
                
                // This can be null only when stop was set and the queue is empty.
                queuedEvent = queue.poll();
            }

            if (queuedEvent != null) {
                EventPublisher publisher = queuedEvent.publisher;
                Event event = queuedEvent.event;
                // A set, so a listener registered both for "ALL" and for the event's type gets the
                // event only once.
                Set<EventListener> targets = new HashSet<>();
                //Listeners informieren, aber alle ausser dem Publisher auslassen:
                // The copy is made under the lock that guards the map and its sets, so listeners
                // may be added or removed from other threads meanwhile.
                synchronized (topicsMap) {
                    targets.addAll(topicsMap.get("ALL"));
                    if (topicsMap.containsKey(event.getType())) {
                        targets.addAll(topicsMap.get(event.getType()));
                    }
                }

                for (EventListener target : targets) {
                    // The sender is skipped. Network both publishes received events and listens to
                    // all events, so without this check each event received from the peer would be
                    // sent straight back to it.
                    if (target != publisher) {
                        target.handleEvent(event);
                    }
                }

            }
        }
    }

    /**
     * Startet den Verteil-Thread neu
     */
    public final synchronized void start() {
        // The stop flag is reset before the thread starts, so run() does not exit at once after an
        // earlier stop().
        stop = false;
        workerThread = new Thread(this);
        workerThread.start();
    }
    
    /**
     * Beendet den Verteil-Thread und wartet auf dessen Ende
     */
    public final synchronized void stop() {
        stop = true;
        // The interrupt wakes a thread blocked in queue.wait(). The thread still delivers the
        // remaining queued events before join() returns.
        workerThread.interrupt();
        try {
            workerThread.join();
        } catch (InterruptedException ex) {}
    }
    
    private EventBroker() {
        topicsMap = new HashMap<>();
        // Listeners registered without a topic are kept under the key "ALL".
        topicsMap.put("ALL", new HashSet<EventListener>());
    }
    
    /**
     * Die Klasse ist ein Singleton
     * 
     * @return
     *  Singleton EventBroker
     */
    public static EventBroker getEventBroker() {
        return EventBroker.broker;
    }
    
    /**
     * Fuegt einen EventListener fuer alle Events zu
     * 
     * @param listener 
     *  der hinzugefuegt werden soll
     */
    public final void addEventListener(EventListener listener) {
        addEventListener("ALL", listener);
    }

    /**
     * Loescht einen EventListener als Empfaenger, in diesem speziellen Fall 
     * aller Events. Der Listener koennte anderweitig aber noch fuer bestimmte 
     * Topics angemeldet sein
     * 
     * @param listener
     *  der geloescht werden soll
     */
    public final void removeEventListener(EventListener listener) {
        removeEventListener("ALL", listener);
    }
    
    /**
     * Fuegt einen EventListener fuer ein bestimmtes Topic zu. Der Listener ist
     * nun fuer alle Events, die an dieses Topic geschickt werden, registriert
     * 
     * @param topic
     *  fuer das der Listener registriert werden soll
     * @param listener
     *  der hinzugefuegt werden soll
     */
    public final void addEventListener(String topic, EventListener listener) {
        // The set for a topic is created on first registration and kept even after it becomes
        // empty.
        synchronized (topicsMap) {
            Set<EventListener> topicListeners = topicsMap.get(topic);
            if (topicListeners == null) {
                topicListeners = new HashSet<EventListener>();
                topicsMap.put(topic, topicListeners);
            }
            topicListeners.add(listener);
        }
    }

    /**
     * Loescht einen EventListener als Empfaenger eines bestimmten Topics. Der 
     * Listener ist fuer andere Topics ggf. noch angemeldet
     * 
     * @param topic
     *  fuer das der Listener nicht mehr registriert sein soll
     * @param listener
     *  der nicht mehr fuer dieses Topic registriert sein soll
     */
    public final void removeEventListener(String topic, EventListener listener) {
        synchronized (topicsMap) {
            Set<EventListener> topicListeners = topicsMap.get(topic);
            if (topicListeners != null) {
                topicListeners.remove(listener);
            }
        }
    }

    /**
     * Fügt das Event einem Warteschlange zu, so dass der EventBroker die
     * registrierten EventListeners informieren kann. Durch die Implementierung
     * als Warteschlange darf das behandeln des Events bzw. das Informieren der
     * EventListeners koennen länger dauern, ohne das EventPublisher blockiert
     * werden.
     * Die Reihenfolge der Events wird fuer einen Publisher (ohne Rücksicht auf 
     * ein bestimmtes Topic) sichergestellt.
     * EventBroker ist eine "best effort" Implementierung.
     *
     * @param publisher
     *  Der EventPublisher, der das Event verbreiten möchte
     * @param event
     *  Die verbreitende Nachricht bzw. das Event
     */
    final void enqueue(EventPublisher publisher, Event event) {
        // Once stopped, new events are dropped without notice. This is what "best effort" covers.
        if (stop) return;
        synchronized (queue) {
            queue.add(new QueuedEvent(event, publisher));
            // Wakes the waiting delivery thread. Events from one publisher are appended in call
            // order, so they are delivered in that order.
            queue.notifyAll();
        }
    }
    
}
