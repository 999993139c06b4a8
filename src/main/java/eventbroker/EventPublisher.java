package eventbroker;

/**
 * Produzenten von Events sollen sich von dieser Klasse ableiten und die Methode
 * EventPublisher.publishEvent() nutzen, um alle registrierten EventListeners
 * zu informieren
 */
public class EventPublisher {
    
    /**
     * Verteilt ein Event an alle EventListeners
     * @param e 
     *  das verteilte Event, das den EventListeners als Parameter uebergeben wird
     */
    public void publishEvent(Event e) {
        // Passes this as the sender, so the broker never delivers the event back to this
        // publisher.
        EventBroker.getEventBroker().enqueue(this, e);
    }
    
}
