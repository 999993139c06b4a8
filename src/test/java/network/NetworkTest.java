/*
 * Tests Network, which links the local broker to one remote peer over a socket that carries
 * serialized Java objects. The peer is played by Peer, a plain socket with object streams, while a
 * listener registered for the whole class collects every event the broker delivers locally. Each
 * test creates a network that either listens or connects and checks traffic both ways. The
 * after-each hook then terminates the network and removes it from the broker's listeners. Each
 * test fails after ten seconds and runs on a separate thread, so a blocked socket read cannot hang
 * the suite.
 */
package network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eventbroker.Event;
import eventbroker.EventBroker;
import eventbroker.EventListener;
import eventbroker.EventPublisher;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class NetworkTest {

    private static final EventBroker broker = EventBroker.getEventBroker();
    private static final InetAddress loopback = InetAddress.getLoopbackAddress();
    /**
     * One queue for the whole class, filled by the listener registered in start and read by every
     * test.
     */
    private static final BlockingQueue<Event> local = new LinkedBlockingQueue<>();
    private static final EventListener localListener = local::add;
    private final EventPublisher publisher = new EventPublisher();
    private Network network;

    /** The other end of the connection, played with a plain socket and object streams. */
    static class Peer {
        final Socket socket;
        final ObjectOutputStream output;
        final ObjectInputStream input;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            // Output is created and flushed before input because the ObjectInputStream constructor
            // blocks until it reads the other side's stream header; if both ends built their input
            // first, each would wait for the other.
            output = new ObjectOutputStream(socket.getOutputStream());
            output.flush();
            input = new ObjectInputStream(socket.getInputStream());
        }

        Peer(int port) throws IOException {
            this(new Socket(loopback, port));
        }

        void send(Object o) throws IOException {
            output.writeObject(o);
            output.flush();
        }

        Object read() throws Exception {
            return input.readObject();
        }
    }

    static class Payload implements Serializable {
    }

    /**
     * An Event subclass with a free data field, used to send object graphs that the network may
     * accept or refuse.
     */
    static class Carrier extends Event {
        final Object data;

        Carrier(Object data) {
            super("carrier");
            this.data = data;
        }
    }

    @BeforeAll
    static void start() {
        broker.start();
        broker.addEventListener(localListener);
    }

    @AfterAll
    static void stop() {
        broker.removeEventListener(localListener);
        broker.stop();
    }

    @AfterEach
    void terminate() throws IOException {
        network.terminate();
        // The broker is a singleton shared across tests, so the old network is removed here and
        // gets no events from later tests.
        broker.removeEventListener(network);
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is closed again so the network can bind
        // the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The peer's event is published locally, and a local event reaches the peer, not the echo. */
    private void assertBothWays(Peer peer) throws Exception {
        peer.send(new Event("from peer"));
        assertEquals("from peer", local.poll(5, TimeUnit.SECONDS).getType());
        // The first object read from the peer must be the local event; an echo of "from peer"
        // would arrive before it and fail the check.
        publisher.publishEvent(new Event("from here"));
        assertEquals("from here", ((Event) peer.read()).getType());
        assertEquals("from here", local.poll(5, TimeUnit.SECONDS).getType());
    }

    @Test
    void listensForOnePeerAtATime() throws Exception {
        int port = freePort();
        network = new Network(port);
        Peer peer = new Peer(port);
        assertBothWays(peer);
        // A second connection while the first peer is connected is expected to throw IOException,
        // after which the first connection still works.
        assertThrows(IOException.class, () -> new Peer(port));
        assertBothWays(peer);
    }

    @Test
    void connectsToAPeerOnceAtATime() throws Exception {
        network = new Network();
        try (ServerSocket server = new ServerSocket(0); ServerSocket other = new ServerSocket(0)) {
            // Two rounds: after the peer shuts down its output, connect must succeed again, so the
            // network's single connection slot must be freed.
            for (int i = 0; i < 2; i++) {
                // accept blocks, and the Peer constructor waits for the network's stream header,
                // so both run on their own thread while connect runs here.
                FutureTask<Peer> accepted = new FutureTask<>(() -> new Peer(server.accept()));
                new Thread(accepted).start();
                network.connect(loopback, server.getLocalPort());
                Peer peer = accepted.get();
                assertBothWays(peer);
                IOException ex = assertThrows(IOException.class,
                        () -> network.connect(loopback, other.getLocalPort()));
                assertEquals("Already connected!", ex.getMessage());
                // The network closes its side once it reads the end of the peer's stream.
                peer.socket.shutdownOutput();
                // An EOFException shows the network closed its side in answer to the shutdown.
                assertThrows(EOFException.class, peer::read);
            }
        }
    }

    @Test
    void closesConnectionsThatSendOtherClasses() throws Exception {
        int port = freePort();
        network = new Network(port);
        // Each object is expected to end its connection: a non-Event, a Carrier whose data is
        // Payload, an array, a String and a Class object. The Carrier accepted below holds an
        // ArrayList of String instead, so classes nested inside an event are checked too.
        List<Object> rejected = List.of(42, new Carrier(new Payload()), new String[] {"data"},
                "text", Event.class);
        for (Object object : rejected) {
            // A new peer for each object, since each rejected object ends its connection and the
            // listening network then accepts the next one.
            Peer peer = new Peer(port);
            peer.send(object);
            // Closed: the peer reads the end of the stream, or a reset if bytes were left unread.
            assertThrows(IOException.class, peer::read);
        }
        Peer peer = new Peer(port);
        peer.send(new Carrier(new ArrayList<>(List.of("data"))));
        Carrier received = (Carrier) local.poll(5, TimeUnit.SECONDS);
        // The accepted Carrier reaches the local listener with its list data intact.
        assertEquals(List.of("data"), received.data);
    }

    @Test
    void terminateClosesTheConnectionAndFreesThePort() throws Exception {
        int port = freePort();
        network = new Network(port);
        Peer peer = new Peer(port);
        assertBothWays(peer);
        network.terminate();
        assertThrows(EOFException.class, peer::read);
        // Binding the port again succeeds only if terminate closed the listening socket; otherwise
        // this throws a BindException.
        new ServerSocket(port).close();
    }
}
