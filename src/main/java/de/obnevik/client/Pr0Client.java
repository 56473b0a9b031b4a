package de.obnevik.client;

import java.net.URI;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class Pr0Client {
    private static final String destUri = System.getProperty("pool.uri", "ws://miner.pr0gramm.com:8044");

    /**
     * Client of the previous pass of the main loop, stopped before the next one starts.
     */
    private static WebSocketClient client;

    /**
     * Stops the previous client, then starts a Jetty client and begins connecting. connect does
     * not wait for the handshake, so ServerHandler.session is only set later in
     * onWebSocketConnect.
     */
    public Pr0Client() {
        try {
            if (client != null)
                client.stop();
            client = new WebSocketClient();
            client.start();

            URI poolUri = new URI(destUri);
            
            ServerHandler handler = new ServerHandler();
            ClientUpgradeRequest request = new ClientUpgradeRequest();
            client.connect(handler, poolUri, request);
            
        } catch (Exception ex) {
            System.out.println("CLIENT CRASHED!!!");
            ex.printStackTrace();
        }
    }
}
