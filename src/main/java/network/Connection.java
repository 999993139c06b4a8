/*
 * Carries Event objects over one socket in both directions. The constructor builds object streams
 * with a filter on incoming classes; receive() starts a Receiver thread that reads events and
 * hands them to Network.publishEvent, queuing them in the EventBroker, while send() writes from
 * the caller's thread. close() clears the shared volatile connected flag, which ends the receive
 * loop.
 */
package network;

import eventbroker.Event;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.CodeSource;

public class Connection {
    
    private final class Receiver extends Thread {

        @Override
        public final void run() {
            while(connected) {
                try {
                    // A class the filter rejects makes readObject throw InvalidClassException, an
                    // IOException. That closes the connection, as does a top-level String or Class
                    // object, which the filter lets pass and the cast to Event rejects.
                    Event e = (Event) input.readObject();
                    System.out.println("Received: " + e);
                    // Network is the publisher here, and the broker skips the publisher when
                    // delivering, so a received event is not sent back over this connection.
                    network.publishEvent(e);
                } catch (IOException | ClassCastException ex) {
                    ex.printStackTrace();
                    try {
                        close();
                    } catch (IOException ex1) {
                        ex1.printStackTrace();
                    }
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    private Network network;
    private Socket socket;
    private ObjectInputStream input;
    private ObjectOutputStream output;
    private volatile boolean connected;

    public Connection(Socket socket, Network network) throws IOException {
        connected = true;
        this.network = network;
        this.socket = socket;
        //Vermeidung eines Deadlocks muss das Output-Stream zuerst erzeugt werden
        output = new ObjectOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
        // The header written by the ObjectOutputStream sits in the buffer until flushed; without
        // this flush the peer's ObjectInputStream constructor would wait for it.
        output.flush();
        input = new ObjectInputStream(new BufferedInputStream(this.socket.getInputStream()));
        input.setObjectInputFilter(Connection::checkClass);
    }

    /**
     * serialClass is null for checks that name no class, such as reference counts; those are left
     * UNDECIDED.
     */
    private static ObjectInputFilter.Status checkClass(ObjectInputFilter.FilterInfo info) {
        Class<?> clazz = info.serialClass();
        if (clazz == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        while (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        // The top-level object must be an Event.
        if (info.depth() == 1 && !Event.class.isAssignableFrom(info.serialClass())) {
            // This test uses the unreduced class, so an Event[] sent as the top-level object is
            // rejected.
            return ObjectInputFilter.Status.REJECTED;
        }
        String name = clazz.getName();
        if (clazz.isPrimitive() || Event.class.isAssignableFrom(clazz) || isOwnClass(clazz)
                || name.startsWith("java.lang.") || name.startsWith("java.util.")
                || name.startsWith("java.time.")) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

    private static boolean isOwnClass(Class<?> clazz) {
        // A class counts as own when it was loaded from the same code location as Event; if Event
        // has no code source, nothing matches.
        CodeSource own = Event.class.getProtectionDomain().getCodeSource();
        return own != null && own.equals(clazz.getProtectionDomain().getCodeSource());
    }
    
    public void close() throws IOException {
        // Closing the socket makes the receiver's blocked readObject fail, and its call to close()
        // then finds connected false and does nothing.
        if (connected) {
            connected = false;
            input.close();
            output.close();
            socket.close();
        }
    }
    
    public void send(Event e) throws IOException {
        output.writeObject(e);
        output.flush();
    }
    
    public boolean isConnected() {
        return connected;
    }
    
    public void receive() {
        new Receiver().start();
    }
}
