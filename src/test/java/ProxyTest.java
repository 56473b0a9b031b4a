/*
 * Starts one PoolStub, sets pool.uri to its address before constructing Pr0Client, runs XMRServer
 * on a daemon thread, and then drives the proxy through Miner sockets that exchange one JSON
 * object per line. Everything is static and shared by all tests: the pool's share counts only
 * grow, System.out of every thread goes into printed, and XMRServer.currentjob and clients are the
 * proxy's own static fields. Each test first waits until the previous test's miners are gone and
 * clears printed. Work crosses threads, so checks poll through waitFor rather than asserting at
 * once.
 */
import de.obnevik.client.Pr0Client;
import de.obnevik.client.ServerHandler;
import de.obnevik.server.XMRServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the proxy as main joins it: Pr0Client on the pool stand-in, XMRServer for the miners, and
 * plain sockets as miners.
 */
class ProxyTest {
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static PoolStub pool;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        System.setOut(new PrintStream(printed, true));
        int pool_port = freePort();
        // With 3600 seconds the pool's timer never fires during a run, so new jobs and stats come
        // only from the explicit newJob and sendStats calls below.
        pool = new PoolStub(pool_port, 3600);
        System.setProperty("pool.uri", "ws://localhost:" + pool_port);
        new Pr0Client();
        port = freePort();
        // The XMRServer constructor loops on accept and does not return, so it needs its own
        // thread; daemon lets the JVM exit when the tests end.
        Thread server = new Thread(() -> new XMRServer(port));
        server.setDaemon(true);
        server.start();
        // PoolStub issues a job as soon as a proxy connects; logins before that job arrives would
        // have nothing to hand out.
        waitFor(() -> XMRServer.currentjob != null);
    }

    @BeforeEach
    void noMiners() throws Exception {
        // Closed sockets leave clients only when the proxy notices on its own threads, so the
        // previous test's miners may still be listed.
        waitFor(XMRServer.clients::isEmpty);
        // Reset after the wait, so lines printed while those miners exited do not leak into this
        // test.
        printed.reset();
    }

    @Test
    void loginGetsPoolJob() throws Exception {
        try (Miner m = new Miner()) {
            JSONObject reply = m.login("alice", 7);
            JSONObject job = reply.getJSONObject("result").getJSONObject("job");
            assertEquals(7, reply.getInt("id"));
            assertEquals(JSONObject.NULL, reply.get("error"));
            assertEquals(pool.job_id, job.getString("job_id"));
            assertEquals(XMRServer.currentjob.getBlob(), job.getString("blob"));
            assertEquals("b88d0600", job.getString("target"));
            assertEquals(reply.getJSONObject("result").getString("id"), job.getString("id"));
        }
    }

    @Test
    void submitGoesToPoolUnderLoginName() throws Exception {
        try (Miner m = new Miner()) {
            m.login("bob", 1);
            JSONObject reply = m.submit(2);
            assertEquals(2, reply.getInt("id"));
            assertEquals("OK", reply.getJSONObject("result").getString("status"));
            // The pool counts shares by the user it is sent, so this proves the login name
            // travelled with the share.
            waitFor(() -> pool.shares.getOrDefault("bob", 0) == 1);
            waitFor(() -> printed.toString().contains("Job accepted >> shares: 1 (0.0000 days)"));
        }
    }

    @Test
    void emptyLoginKeepsProxyUser() throws Exception {
        // Share counts persist across tests, so the check is relative to the count before this
        // test.
        int before = pool.shares.getOrDefault("proxy_user", 0);
        try (Miner m = new Miner()) {
            m.login("", 1);
            m.submit(2);
            waitFor(() -> pool.shares.getOrDefault("proxy_user", 0) == before + 1);
        }
    }

    @Test
    void newJobComesAfterNextSubmit() throws Exception {
        try (Miner m = new Miner()) {
            m.login("carol", 1);
            m.submit(2);
            // with no new job the next line is the next submit's reply
            assertEquals(3, m.submit(3).getInt("id"));
            pool.newJob();
            // Submitting before the proxy holds the new job would not trigger a push.
            waitFor(() -> XMRServer.currentjob.getJob_id().equals(pool.job_id));
            // the reply to submit 3 goes out before that submit looks at the job, so the push
            // follows submit 3 or submit 4
            JSONObject first = m.submit(4), push = first.has("method") ? first : m.read();
            assertEquals("job", push.getString("method"));
            assertEquals(pool.job_id, push.getJSONObject("params").getString("job_id"));
        }
    }

    @Test
    void minersSubmittingAtOnceAllReachPool() throws Exception {
        Thread[] miners = new Thread[4];
        for (int i = 0; i < miners.length; i++) {
            String user = "many" + i;
            miners[i] = new Thread(() -> {
                try (Miner m = new Miner()) {
                    m.login(user, 1);
                    // Each submit waits for its reply, so every miner has one share in flight: 4
                    // miners × 50 = 200 shares.
                    for (int n = 0; n < 50; n++)
                        m.submit(2);
                } catch (Exception e) {
                    // a dropped miner shows in the pool's count
                }
            });
            miners[i].start();
        }
        for (Thread t : miners)
            t.join();
        // Exceptions in the miner threads are swallowed, so a failure shows here as a count below
        // 50 after about ten seconds.
        waitFor(() -> IntStream.range(0, 4).allMatch(i -> pool.shares.getOrDefault("many" + i, 0) == 50));
    }

    @Test
    void statsOnlyForConnectedUsers() throws Exception {
        try (Miner dave = new Miner(); Miner erin = new Miner()) {
            dave.login("dave", 1);
            dave.submit(2);
            erin.login("erin", 1);
            erin.submit(2);
            // Stats cover every user the pool has seen, including earlier tests, so only dave and
            // erin are checked.
            waitFor(() -> pool.shares.containsKey("dave") && pool.shares.containsKey("erin"));
            pool.sendStats();
            waitFor(() -> printed.toString().contains("dave: ") && printed.toString().contains("erin: "));
            dave.close();
            // One client left means only erin is still connected.
            waitFor(() -> XMRServer.clients.size() == 1);
            printed.reset();
            pool.sendStats();
            pool.sendStats();
            // split with limit -1 gives n + 1 pieces for n matches: 3 pieces means exactly one
            // erin line per stats message, with no dave line.
            waitFor(() -> printed.toString().split("erin: \\d+ hashes/s", -1).length == 3);
            assertFalse(printed.toString().contains("dave:"));
        }
    }

    @Test
    void requestedSharesArePrinted() throws Exception {
        pool.shares.put("frank", 1000);
        // No miner is involved; the pool answers get_shares for frank with the 1000 put above.
        ServerHandler.requestShares("frank");
        waitFor(() -> printed.toString().contains("Job accepted >> shares: 1000 (0.0006 days)"));
    }

    @Test
    void errorPaths() throws Exception {
        try (Miner m = new Miner()) {
            // An unknown method gets no reply, only a printed line.
            m.out.println("{\"id\":1,\"method\":\"hello\",\"params\":{}}");
            waitFor(() -> printed.toString().contains("Unknown: {\"id\":1,\"method\":\"hello\""));
            // the connection stays usable; a share on a job the pool never issued comes back as
            // a message type the proxy does not know
            m.login("gina", 2);
            // Neither job_id nor last_job_id in the pool matches, so the pool answers with type
            // error.
            m.job_id = "nope";
            assertEquals(3, m.submit(3).getInt("id"));
            waitFor(() -> printed.toString().contains("unknown type from pool: {\"type\":\"error\""));
            m.out.println("not json");
            // After a line that is not JSON the proxy drops the connection, and readLine returns
            // null at end of stream.
            assertNull(m.in.readLine());
            waitFor(XMRServer.clients::isEmpty);
        }
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS choose; the socket closes on return, so the caller can bind that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), then asserts once more so a timeout
     * fails with an assertion.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** A miner on its own socket, one JSON object per line. */
    static class Miner implements AutoCloseable {
        /**
         * Field initializers connect as soon as a Miner is built; because they throw checked
         * exceptions, the empty constructor must declare throws Exception.
         */
        final Socket socket = new Socket("localhost", port);
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        String job_id;

        Miner() throws Exception {
        }

        JSONObject read() throws Exception {
            // A missing reply fails after ten seconds instead of blocking the test forever.
            socket.setSoTimeout(10000);
            return new JSONObject(in.readLine());
        }

        JSONObject login(String user, int id) throws Exception {
            out.println(new JSONObject().put("id", id).put("method", "login").put("params",
                    new JSONObject().put("login", user).put("pass", "x").put("agent", "test")));
            JSONObject reply = read();
            // Later submits reuse this job_id unless a test overwrites it.
            job_id = reply.getJSONObject("result").getJSONObject("job").getString("job_id");
            return reply;
        }

        JSONObject submit(int id) throws Exception {
            out.println(new JSONObject().put("id", id).put("method", "submit").put("params",
                    new JSONObject().put("id", "x").put("job_id", job_id).put("nonce", "0").put("result", "0")));
            return read();
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
