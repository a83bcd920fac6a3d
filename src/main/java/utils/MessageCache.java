package utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import model.ItgMessage;

/**
 * Incoming messages by track code, shared by consumer threads and the handlers' own threads.
 */
public class MessageCache {
    /**
     * Each call is atomic on its own; a get followed by a remove is not. A second setMessage for a
     * code replaces the first.
     */
    private Map<String, ItgMessage> messages = Collections.synchronizedMap(new HashMap<>());

    public ItgMessage getMessage(String trackCode) {
        return messages.get(trackCode);
    }

    public void setMessage(String trackCode, ItgMessage message) {
        messages.put(trackCode, message);
    }

    public void remove(String trackCode) {
        messages.remove(trackCode);
    }
}
