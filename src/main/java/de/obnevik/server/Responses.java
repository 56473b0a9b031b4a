/*
 * Builds JSON-RPC 2.0 messages for a miner, each written as one JSON line. Job messages carry the
 * blob, job_id and target of the given Job plus the caller's id. Submits are always answered with
 * status OK.
 */
package de.obnevik.server;

import de.obnevik.items.Job;

import java.io.PrintWriter;

import org.json.JSONObject;

public class Responses {
    public static void sendSubmitResponse(PrintWriter out, int lineid) {
        /*
         * {"status":"OK"} || {"status":"ERROR"}
         */
        JSONObject submit_response = new JSONObject();
        // Echoes the request id so the miner can pair this reply with its submit.
        submit_response.put("id", lineid);
        submit_response.put("jsonrpc", "2.0");
        JSONObject submit_result = new JSONObject();
        submit_result.put("status", "OK");
        submit_response.put("result", submit_result);
        out.println(submit_response.toString());
    }

    public static void sendLoginResponse(PrintWriter out, int lineid, Job job, String user_id) {
	/*
	 * {
	 *      "id" : 1323187541,
	 *      "error" : null,
	 *      "jsonrpc" : "2.0",
	 *      "result" : {
	 *                 "id" : "473fdb6f-f542-4fb4-9b16-5d261737029c",
         *                  "job": {
         *                              "blob": "0e0e0e/...0000dd",
         *                              "job_id": "79787959624eebd2eafe5e3bc95549745c1c7dc8ac8c89c936361203eecbf0a7",
         *                              "target": "b88d0600",
         *                              "id": "473fdb6f-f542-4fb4-9b16-5d261737029c"
	 *                          },
	 *          "status" : "OK"
	 *      }
	 * }
	 */
        JSONObject response = new JSONObject();
        response.put("id", lineid);
        // org.json drops a key when it is put with a Java null, so the string "null" holds the
        // place until the output is rewritten below.
        response.put("error", "null");
        response.put("jsonrpc", "2.0");
        JSONObject result = new JSONObject();
        result.put("id", user_id);
        JSONObject job_o = new JSONObject();
        job_o.put("blob", job.getBlob());
        job_o.put("job_id", job.getJob_id());
        job_o.put("target", job.getTarget());
        // The job repeats the same id as the login result, as in the sample above.
        job_o.put("id", user_id);
        result.put("job", job_o);
        result.put("status", "OK");
        response.put("result", result);

        // Turns every quoted "null" in the text into a JSON null, which includes the error member.
        // A job field whose value is exactly "null" would be turned into a JSON null as well.
        out.println(response.toString().replace("\"null\"", "null"));
    }

    public static void sendNewJob(PrintWriter out, Job job, String user_id) {
        /*
         * Handle as a new Job from Pool
         * {
         * "jsonrpc": "2.0",
         * "method": "job",
         * "params": {
         *           "blob": "0e0e0e/...0000dd",
         *           "job_id": "79787959624eebd2eafe5e3bc95549745c1c7dc8ac8c89c936361203eecbf0a7",
         *           "target": "b88d0600",
         *           "id": "473fdb6f-f542-4fb4-9b16-5d261737029c"
         *           }
         * }
         */

        JSONObject response = new JSONObject();
        // There is no top-level id, so the miner treats this as a notification rather than a reply
        // to a request.
        response.put("method", "job");
        response.put("jsonrpc", "2.0");
        JSONObject params = new JSONObject();
        params.put("blob", job.getBlob());
        params.put("job_id", job.getJob_id());
        params.put("target", job.getTarget());
        params.put("id", user_id);
        response.put("params", params);

        out.println(response.toString());
    }
}
