/*
 * Holds one report execution's project, path, status, start, finish and id in public fields set by
 * plain setters, and renders them as a JSON object for status listings. Both the elapsed time and
 * the ordering are derived from the start date.
 */
package com.garvozo.reporting.gateway;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of one report execution for status listings, ordered by execution start.
 */
public class ReportStatusWatcher implements Comparable<ReportStatusWatcher> {

    public String project;
    public String path;
    public ReportExecutionStatus status;
    public Date execStart;
    public Date execFinish;
    public UUID uuid;

    public void setProject(String project) {
        this.project = project;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStatus(ReportExecutionStatus status) {
        this.status = status;
    }

    public void setExecStart(Date execStart) {
        this.execStart = execStart;
    }

    public void setExecFinish(Date execFinish) {
        this.execFinish = execFinish;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Milliseconds from the start to the finish, or to now while the execution is running.
     */
    public long getMillisElapsed() {
        // With no start there is no duration, so 0 is returned rather than a negative time.
        if (execStart == null) {
            return 0;
        }
        // While running, now stands in for the finish: a start at 1,000 ms read at 4,500 ms gives
        // 3,500.
        return (execFinish == null ? System.currentTimeMillis() : execFinish.getTime()) - execStart.getTime();
    }

    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("project", project);
        json.put("path", path);
        json.put("status", status == null ? null : status.toString());
        // Dates are written as epoch milliseconds, and elapsed is computed at the moment the JSON
        // is built.
        json.put("start", execStart == null ? null : execStart.getTime());
        json.put("finish", execFinish == null ? null : execFinish.getTime());
        json.put("elapsed", getMillisElapsed());
        json.put("uuid", uuid == null ? null : uuid.toString());
        return json;
    }

    @Override
    public int compareTo(ReportStatusWatcher other) {
        // A missing start counts as 0, so it sorts before every dated execution; Long.compare
        // avoids the overflow that subtracting the times could cause.
        long mine = execStart == null ? 0 : execStart.getTime();
        long theirs = other.execStart == null ? 0 : other.execStart.getTime();
        return Long.compare(mine, theirs);
    }
}
