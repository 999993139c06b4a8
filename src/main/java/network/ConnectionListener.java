/*
 * Accepts incoming sockets on a server port in its own thread and hands each to Network.connect. A
 * socket that cannot be connected, for instance because a connection already exists, is closed and
 * the loop waits for the next one.
 */
package network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ConnectionListener extends Thread {
    
    private Network network;
    private ServerSocket serverSocket;
    private volatile boolean terminated = false;
    
    public ConnectionListener(Network network, int serverPort) throws IOException {
        this.network = network;
        serverSocket = new ServerSocket(serverPort);
    }
    
    @Override
    public void run() {
        while (!terminated) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                network.connect(socket);
            } catch (IOException ex) {
                ex.printStackTrace();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ex1) {
                    }
                }
            }
        }
    }
    
    public void terminate() throws IOException {
        //close stuff, kill listenerthread
        terminated = true;
        // Closing the socket makes the blocked accept() throw, so the loop wakes, sees terminated
        // and ends before join returns.
        serverSocket.close();
        try {
            join();
        } catch (InterruptedException ex) {}
    }

}
