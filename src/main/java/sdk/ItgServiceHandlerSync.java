package sdk;

import com.google.gson.JsonElement;

import utils.ItgMsException;

/**
 * The returned element is sent to core as the reply; null replies with an empty object.
 */
public interface ItgServiceHandlerSync {
    /**
     * On a throw, auto-ack reports an error; without auto-ack the message is redelivered.
     */
    JsonElement OnReceive(JsonElement payload, String trackCode, MessageOptions options) throws ItgMsException;
}
