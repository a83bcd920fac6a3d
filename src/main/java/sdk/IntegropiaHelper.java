/*
 * Lets a microservice register one handler per operation, sync or async, and later answer a
 * message by its track code. It can answer with a final response, with pipeline responses that may
 * be sent repeatedly, or with an error report. For manually acknowledged operations it can ack or
 * nack a delivery by its tag. Every method can throw ItgMsException.
 */
package sdk;

import com.google.gson.JsonElement;

import model.OperationOptions;

import utils.ItgMsException;

/**
 * What a microservice calls on the SDK: start an operation's consumer, then answer its messages.
 */
public interface IntegropiaHelper {
    void startSync(String operationName, ItgServiceHandlerSync handler, OperationOptions options) throws ItgMsException;

    void startAsync(String operationName, ItgServiceHandlerAsync handler, OperationOptions options) throws ItgMsException;

    void sendResponse(JsonElement data, String trackCode, MessageOptions options) throws ItgMsException;

    void sendResponsePipeline(JsonElement data, String trackCode, MessageOptions options) throws ItgMsException;

    void sendManualAck(String operationName, long deliveryTag) throws ItgMsException;

    void sendManualNack(String operationName, long deliveryTag, boolean requeue) throws ItgMsException;

    void sendError(String trackCode, boolean isBusinessError, MessageOptions options, ItgMsException e) throws ItgMsException;

    void sendError(String trackCode, boolean isBusinessError) throws ItgMsException;

    void sendError(String trackCode, boolean isBusinessError, ItgMsException e) throws ItgMsException;
}
