package de.obnevik.client;

import java.net.URI;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class Pr0Client {
    private static final String destUri = System.getProperty("pool.uri", "ws://miner.pr0gramm.com:8044");

    /**
     * Starts a Jetty client and begins connecting. connect does not wait for the handshake, so
     * ServerHandler.session is only set later in onWebSocketConnect.
     */
    public Pr0Client() {
        try {
            WebSocketClient client = new WebSocketClient();
            client.start();

            URI echoUri = new URI(destUri);
            
            ServerHandler handler = new ServerHandler();
            ClientUpgradeRequest request = new ClientUpgradeRequest();
            client.connect(handler, echoUri, request);
            
        } catch (Exception ex) {
            System.out.println("CLIENT CRASHED!!!");
            ex.printStackTrace();
        }
    }
}
