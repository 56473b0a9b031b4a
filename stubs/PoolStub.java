/*
 * Stand-in for the mining pool, for tests and tries only. It speaks the pool's WebSocket messages
 * as the proxy sends and reads them, but it cannot check proof of work: every share on a job it
 * issued counts. Start: PoolStub <port> <seconds between jobs and stats>.
 */

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class PoolStub {
    static final String TARGET = "b88d0600";
    /** Hashes a share is worth: the compact target is four little-endian bytes. */
    static final double DIFFICULTY = 0xFFFFFFFFL
            / (double) Integer.toUnsignedLong(Integer.reverseBytes(Integer.parseUnsignedInt(TARGET, 16)));

    private final SecureRandom random = new SecureRandom();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    final Map<String, Integer> shares = new ConcurrentHashMap<>();
    private final long started = System.currentTimeMillis();
    volatile String job_id, last_job_id;

    public PoolStub(int port, int seconds) throws Exception {
        Server server = new Server(port);
        server.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((req, resp) -> new Connection());
            }
        });
        server.start();
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(() -> {
            newJob();
            sendStats();
        }, seconds, seconds, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        new PoolStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Pool stand-in on ws://localhost:" + args[0]);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Issues a fresh job to every connected proxy; the one before stays valid for shares. */
    public synchronized void newJob() {
        last_job_id = job_id;
        job_id = hex(32);
        JSONObject params = new JSONObject().put("job_id", job_id).put("blob", hex(76)).put("target", TARGET);
        for (Session s : sessions)
            send(s, "job", params);
    }

    /** Each user's hashes per second: shares times the target's difficulty over the time since start. */
    public void sendStats() {
        double seconds = Math.max(1, System.currentTimeMillis() - started) / 1000.0;
        JSONArray toplist = new JSONArray();
        double total = 0;
        for (Map.Entry<String, Integer> e : shares.entrySet()) {
            double hashes = e.getValue() * DIFFICULTY / seconds;
            total += hashes;
            toplist.put(new JSONObject().put("name", e.getKey()).put("hashes", hashes));
        }
        JSONObject params = new JSONObject().put("hashes", total).put("toplist", toplist);
        for (Session s : sessions)
            send(s, "pool_stats", params);
    }

    private static void send(Session s, String type, JSONObject params) {
        s.getRemote().sendStringByFuture(new JSONObject().put("type", type).put("params", params).toString());
    }

    private class Connection implements WebSocketListener {
        private Session session;

        @Override
        public void onWebSocketConnect(Session session) {
            this.session = session;
            sessions.add(session);
            newJob();
        }

        @Override
        public void onWebSocketText(String msg) {
            JSONObject json = new JSONObject(msg);
            JSONObject params = json.getJSONObject("params");
            String user = params.getString("user");
            switch (json.getString("type")) {
                case "submit":
                    String id = params.getString("job_id");
                    if (id.equals(job_id) || id.equals(last_job_id)) {
                        shares.merge(user, 1, Integer::sum);
                    } else {
                        send(session, "error", new JSONObject().put("reason", "unknown job_id " + id));
                        return;
                    }
                    // falls through to report the user's total
                case "get_shares":
                    send(session, "job_accepted", new JSONObject().put("shares", shares.getOrDefault(user, 0)));
                    break;
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            sessions.remove(session);
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
        }

        @Override
        public void onWebSocketError(Throwable cause) {
        }
    }
}
