import eventbroker.Event;
import eventbroker.EventBroker;
import eventbroker.EventPublisher;
import network.Network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

/**
 * Example: publishes each line typed here as an Event, carries it to the peer and prints every
 * event the broker hands to it. Run it with the built classes:
 * java -cp target/classes examples/Relay.java PORT (listens) or HOST PORT (connects).
 */
public class Relay {

    public static void main(String[] args) throws Exception {
        EventBroker broker = EventBroker.getEventBroker();
        broker.start();
        broker.addEventListener(e -> System.out.println("Handed: " + e));
        Network network;
        if (args.length == 1) {
            network = new Network(Integer.parseInt(args[0]));
        } else {
            network = new Network();
            network.connect(InetAddress.getByName(args[0]), Integer.parseInt(args[1]));
        }
        EventPublisher publisher = new EventPublisher();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            publisher.publishEvent(new Event(line));
        }
        network.terminate();
        broker.stop();
    }
}
