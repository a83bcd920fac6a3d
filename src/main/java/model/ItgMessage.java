/*
 * A plain Gson-mapped envelope carried over the broker. The factory parses each incoming body into
 * it and builds a fresh one for every reply, copying the operation, process map and track code
 * from the incoming one. The fields are plain mutable values with no checks, and Gson fills them
 * by field name.
 */
package model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ItgMessage {
    private String operation;
    private byte flag;
    /**
     * Typed as Object, so Gson reads a JSON object here as a map and a JSON number as a Double. A
     * process map holding 5 is written back in replies as 5.0.
     */
    private Object processMap;
    private JsonElement payload;
    private JsonObject metadata;
    private String trackCode;
    private String state;
    private String instanceKey;

    /**
     * Under Gson's default settings, null fields are left out of the result, so an unset
     * instanceKey produces no key at all.
     */
    public String toJson(Gson gson) {
        return gson.toJson(this);
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public Object getProcessMap() {
        return processMap;
    }

    public void setProcessMap(Object processMap) {
        this.processMap = processMap;
    }

    public JsonElement getPayload() {
        return payload;
    }

    public void setPayload(JsonElement payload) {
        this.payload = payload;
    }

    public JsonObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JsonObject metadata) {
        this.metadata = metadata;
    }

    public String getTrackCode() {
        return trackCode;
    }

    public void setTrackCode(String trackCode) {
        this.trackCode = trackCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getInstanceKey() {
        return instanceKey;
    }

    public void setInstanceKey(String instanceKey) {
        this.instanceKey = instanceKey;
    }
}
