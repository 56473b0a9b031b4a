/*
 * Holds one pool job's blob, job id and target strings. They are set only in the constructor and
 * read by Responses to build miner messages.
 */
package de.obnevik.items;

public class Job {
    private String blob;
    private String job_id;
    private String target;

    
    public Job(String blob, String job_id, String target) {
        this.blob = blob;
        this.job_id = job_id;
        this.target = target;
    }

    public String getBlob() {
        return blob;
    }

    public String getJob_id() {
        return job_id;
    }

    public String getTarget() {
        return target;
    }
}
