/*
 * Serves one connected miner: reads newline-delimited JSON-RPC requests and answers login with
 * XMRServer.currentjob. It answers each submit with OK at once and forwards it to the pool under
 * this miner's login name. After a submit it pushes a fresh job if currentjob is no longer the
 * object this miner last got, which ties it to ServerHandler replacing currentjob with a new Job
 * for every pool job. When the stream ends or any request fails, the socket is closed and the
 * parent is told through onClientExited.
 */
package de.obnevik.server;

import de.obnevik.client.ServerHandler;
import de.obnevik.items.Job;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;

public class ClientHandler implements Runnable {

    private Socket client;
    private XMRServer parent;

    private BufferedReader in;
    private PrintWriter out;

    /**
     * This fixed id goes to every miner as its login result id and as the id inside each job.
     */
    private String my_id = "479e24d4-e672-4527-9fb7-49b595099a53";

    /**
     * Stays proxy_user when a miner logs in with an empty name. ServerHandler also matches pool
     * stats against it.
     */
    public String user = "proxy_user";

    /**
     * Compared by reference only, so it detects a replaced Job object, not a changed job id.
     */
    private Job lastjob;

    public ClientHandler(Socket client, XMRServer parent) {
        this.client = client;
        this.parent = parent;
    }

    @Override
    public void run() {

        // Closing the socket also closes in and out.
        try (Socket socket = client) {
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // Autoflush makes each println reach the miner immediately, which the
            // one-line-per-message protocol needs.
            out = new PrintWriter(client.getOutputStream(), true);
            String input;

            // readLine returns null when the miner closes its side, ending the loop normally.
            while ((input=in.readLine()) != null) {
                onInput(input);
            }
        } catch (Exception e) {
            // any connection or parse error ends this client
        }

        // Runs after the socket is closed, whether the loop ended or a malformed request or write
        // error threw.
        parent.onClientExited(this);
    }

    private void onInput(String input) {
        JSONObject json = new JSONObject(input);
        String method = json.getString("method");
        JSONObject params = json.getJSONObject("params");
        // getInt needs a numeric id; a string id throws and drops this miner.
        int id = json.getInt("id");

        switch (method) {
            case "login":
                String login_user = params.getString("login");
                String login_pass = params.getString("pass");
                String login_agent = params.getString("agent");
                onLogin(login_user, login_pass, login_agent, id);
                break;
            case "submit":
                String submit_id = params.getString("id");
                String submit_job_id = params.getString("job_id");
                String submit_nonce = params.getString("nonce");
                String submit_result_in = params.getString("result");
                onSubmit(submit_id, submit_job_id, submit_nonce, submit_result_in, id);
                break;
            default:
                System.out.println("Unknown: "+input);
                break;
        }
    }
    
    private void onLogin(String user, String pass, String agent, int lineid) {
        System.out.println("LOGIN >> user: "+user+", agent: "+agent);
        if(user.length()>0)
            this.user = user;

        // If currentjob is still null here, building the login response throws, and this miner's
        // connection ends.
        Job todo_job = XMRServer.currentjob;

        lastjob = todo_job;
        Responses.sendLoginResponse(out, lineid, todo_job, my_id);
    }

    private void onSubmit(String id, String job_id, String nonce, String result, int lineid) {
        // The miner gets OK before the pool has seen the share; the pool's verdict only shows up
        // in ServerHandler's job_accepted log.
        Responses.sendSubmitResponse(out, lineid);
        JSONObject submit_request = new JSONObject();
        submit_request.put("type", "submit");
        JSONObject submit_params = new JSONObject();
        // The pool credits the share to the miner's login name, not to this connection.
        submit_params.put("user", user);
        submit_params.put("job_id", job_id);
        submit_params.put("nonce", nonce);
        submit_params.put("result", result);
        submit_request.put("params", submit_params);

        ServerHandler.send(submit_request.toString());

        Job todo_job = XMRServer.currentjob;

        if(todo_job != lastjob) {
            lastjob = todo_job;
            sendJob(todo_job);
        }
    }

    public void sendJob(Job job) {
        Responses.sendNewJob(out, job, my_id);
    }
}
