package eventbroker;

import java.io.Serializable;

/**
 * Nachricht, die ueber den EventBroker verteilt wird. Der Typ ist das Topic,
 * an das das Event geschickt wird. Weitere Daten tragen Unterklassen.
 */
public class Event implements Serializable {

    private final String type;

    /**
     * @param type
     *  Typ des Events, zugleich das Topic, an das es geschickt wird
     */
    public Event(String type) {
        this.type = type;
    }

    /**
     * @return
     *  Typ bzw. Topic des Events
     */
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Event(" + type + ")";
    }
}
