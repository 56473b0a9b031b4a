package de.obnevik.server;

import de.obnevik.items.Job;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local server for the miners. The constructor serves until the server socket fails and then
 * returns.
 */
public class XMRServer {

    /**
     * Written by ServerHandler on the pool's thread and read by each miner's thread.
     */
    public static volatile Job currentjob;

    /**
     * Iterated by ServerHandler on the pool's thread while miners come and go.
     */
    public static final List<ClientHandler> clients = new CopyOnWriteArrayList<>();

    public XMRServer(int port) {
        try (ServerSocket server = new ServerSocket(port)) {
            while (true) {
                Socket socket = server.accept();
                ClientHandler client = new ClientHandler(socket, this);
                clients.add(client);
                new Thread(client).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onClientExited(ClientHandler client) {
        clients.remove(client);
    }
}
