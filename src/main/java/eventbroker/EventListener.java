package eventbroker;

/**
 * Empfaenger von Events sollen dieses Interface implementieren
 */
public interface EventListener {

    /**
     * Wird vom EventBroker aufgerufen, um den EventListener zu informieren
     * @param event
     *  informiert das Ereignis
     */
    public void handleEvent(Event event);
    
}
