/*
 * Receives the pool's WebSocket text messages and acts on each by its type: new jobs become
 * XMRServer.currentjob, pool stats are printed for users with a miner connected here, and accepted
 * shares are logged. The static session, set once the handshake completes, carries every outgoing
 * message, including submits forwarded by ClientHandler through send. ClientHandler reads
 * currentjob on a miner's next login or submit, so a new job is not pushed to miners at once.
 */
package de.obnevik.client;

import de.obnevik.items.Job;
import de.obnevik.server.ClientHandler;
import de.obnevik.server.XMRServer;

import java.io.IOException;
import java.text.DecimalFormat;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerHandler implements WebSocketListener {

    public static Session session;

    @Override
    public void onWebSocketBinary(byte[] bytes, int offset, int length) {

    }


    @Override
    public void onWebSocketText(String msg) {
        // A message missing type or params, or a job missing any of its three fields, makes
        // getString or getJSONObject throw here.
        JSONObject json = new JSONObject(msg);
        String type = json.getString("type");
        JSONObject params = json.getJSONObject("params");
        switch (type) {
            case "job":
                String job_id = params.getString("job_id");
                String blob = params.getString("blob");
                String target = params.getString("target");
                System.out.println("Got new job! > "+job_id);

                Job new_job = new Job(blob, job_id, target);
                XMRServer.currentjob = new_job;

                break;
            case "pool_stats":
                double hashes = params.getDouble("hashes");
                JSONArray toplist = params.getJSONArray("toplist");
                for(Object item : toplist) {
                    JSONObject listuser = (JSONObject) item;
                    String name = listuser.getString("name");
                    // Each toplist entry carries its own rate, read into hashes for that entry
                    // only.
                    hashes = listuser.getDouble("hashes");

                    Boolean contains = false;
                    // Names are matched against the login names of miners connected through this
                    // proxy, so other pool users in the toplist are not printed.
                    for(ClientHandler client : XMRServer.clients) {
                        if(client.user.equals(name)) {
                            contains = true;
                            break;
                        }
                    }

                    if(contains) {
                        System.out.println(name + ": " + (int) hashes + " hashes/s");
                    }
                }
                break;
            case "job_accepted":
                int shares = params.getInt("shares");
                // Each share counts as 0.05 seconds and the cast truncates: 7200 shares gives 360
                // seconds, 360/86400 is 0.0041666 days, printed as 0.0042; 19 shares gives 0.95,
                // truncated to 0 seconds.
                int pr0_seconds = (int) (shares*0.05);
                double pr0_days = pr0_seconds / 60.0 / 60.0 / 24.0;
                DecimalFormat f = new DecimalFormat("#0.0000");
                System.out.println("Job accepted >> shares: " + shares + " (" + f.format(pr0_days) + " days)");
                break;
            default:
                System.out.println("unknown type from pool: "+msg);
                break;
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {

    }

    @Override
    public void onWebSocketConnect(Session newSession) {
        session = newSession;
    }

    @Override
    public void onWebSocketError(Throwable error) {

    }

    /**
     * Synchronized on the class so miner threads hand the remote endpoint one message at a time.
     * The session is only set after onWebSocketConnect; before that it is null and this call
     * cannot send.
     */
    public static synchronized void send(String message) {
        try {
            session.getRemote().sendString(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"type":"get_shares","params":{"user":user}}; onWebSocketText has no case of that
     * name, so a reply of that type would be printed as unknown.
     */
    public static void requestShares(String user) {
        JSONObject request = new JSONObject();
        request.put("type", "get_shares");
        JSONObject params = new JSONObject();
        params.put("user", user);
        request.put("params", params);
        send(request.toString());
    }
}
