/*
 * Holds the details of one failure and turns them into the JSON object that the factory publishes
 * to the core exchange as an error report.
 */
package model;

import com.google.gson.JsonObject;

public class MsSdkErrorModel {
    String from;
    String message;
    boolean isBusiness;
    String payload;
    long errorCode;
    String stackTrace;

    public MsSdkErrorModel(String userMessage, boolean isBusinessError, String payload, String microserviceName, String stackTrace) {
        this.stackTrace = stackTrace;
        this.message = userMessage;
        this.isBusiness = isBusinessError;
        this.payload = payload;
        // Always 0 when built; nothing in this class changes it afterwards.
        this.errorCode = 0;
        this.from = microserviceName;
    }

    /**
     * Builds a new object on each call, and null strings such as a missing payload become JSON
     * nulls.
     */
    public JsonObject getJSONObject() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("from", from);
        jsonObject.addProperty("message", message);
        jsonObject.addProperty("isBusiness", isBusiness);
        jsonObject.addProperty("payload", payload);
        jsonObject.addProperty("errorCode", errorCode);
        jsonObject.addProperty("stackTrace", stackTrace);
        return jsonObject;
    }
}
