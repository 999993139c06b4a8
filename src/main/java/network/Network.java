/*
 * Bridges the local EventBroker and a single remote peer. Each instance registers for every topic,
 * so events published by others go out over the current Connection, while events arriving from it
 * are republished locally with this instance as publisher. The port constructor also starts a
 * ConnectionListener that accepts peers.
 */
package network;

import eventbroker.Event;
import eventbroker.EventBroker;
import eventbroker.EventListener;
import eventbroker.EventPublisher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class Network extends EventPublisher implements EventListener {



    private ConnectionListener listener = null;
    private Connection connection = null;
    
    public Network() {
        EventBroker.getEventBroker().addEventListener(this);
    }
    
    public Network(int serverPort) throws IOException {
        this();
        listener = new ConnectionListener(this, serverPort);
        listener.start();
    }
    
    public void connect(InetAddress inetAddr, int serverPort) throws IOException {
        Socket socket = new Socket(inetAddr, serverPort);
        try {
            connect(socket);
        } catch (IOException ex) {
            // A socket that connect(Socket) rejects is closed here, as ConnectionListener does.
            socket.close();
            throw ex;
        }
    }
    
    public void connect(Socket socket) throws IOException {
        // Only one live connection at a time; a closed one may be replaced.
        if (connection != null && connection.isConnected()) {
            throw new IOException("Already connected!");
        }
        connection = new Connection(socket, this);
        connection.receive();
    }

    @Override
    public void handleEvent(Event e) {
        try {
            if (connection != null) {
                connection.send(e);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void terminate() throws IOException {
        if (connection != null && connection.isConnected()) {
            connection.close();
        }
        if (listener != null) {
            listener.terminate();
        }
    }

    
}
