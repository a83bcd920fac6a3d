package sdk;

import com.google.gson.JsonElement;

import utils.ItgMsException;

/**
 * Answers later through sendResponse, sendResponsePipeline or sendError with the track code.
 */
public interface ItgServiceHandlerAsync {
    /**
     * The options' delivery tag is what sendManualAck and sendManualNack take.
     */
    void OnReceive(JsonElement payload, String trackCode, MessageOptions options) throws ItgMsException;
}
