/*
 * Connects to RabbitMQ as soon as it is built, then runs consumers for named operations and
 * publishes their replies. Each started operation gets its own channel and queue, and incoming
 * bodies are parsed from UTF-8 JSON into ItgMessage and handed to the handler. A sync handler's
 * return value is published at once. An async message is cached by track code so that a later
 * sendResponse, sendResponsePipeline or sendError can find it. Every reply and error report goes
 * over one shared publish channel to the prefixed core_ex exchange, and acks follow the
 * operation's auto-ack and manual-ack options.
 */
package sdk;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import model.ItgMessage;
import model.MsSdkErrorModel;
import model.OperationOptions;
import model.ServiceConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.ItgMsException;
import utils.MessageCache;

public class IntegropiaServiceFactory implements IntegropiaHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntegropiaServiceFactory.class);
    private ServiceConfig config;
    private Gson gson;
    /**
     * Delivery tags belong to the channel that delivered them, so a manual ack must reach that
     * same channel. Starting one operation twice overwrites the entry with the newer channel.
     */
    private Map<String, Channel> consumeChannels;
    private Connection connection;
    /**
     * Shared by all operations for replies and error reports; publishResponse serializes access to
     * it.
     */
    private Channel publishChannel;
    /**
     * Holds async messages by track code; only sendResponse removes an entry.
     */
    private MessageCache messageCache;

    public IntegropiaServiceFactory(ServiceConfig config) throws ItgMsException {
        this.config = config;
        this.gson = new Gson();
        // Read by handler threads in sendManualAck while start methods add to it.
        consumeChannels = new ConcurrentHashMap<>();
        messageCache = new MessageCache();
        // Runs last, so a failed connection throws ItgMsException out of the constructor and no
        // instance is produced.
        initiateConnection();
    }

    /**
     * Any failure from connecting or opening the publish channel, such as a wrong host or bad
     * credentials, is wrapped in one ItgMsException with the cause attached.
     */
    private void initiateConnection() throws ItgMsException {
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(config.getRabbitMqHost());
        connectionFactory.setPort(config.getRabbitMqPort());
        connectionFactory.setUsername(config.getRabbitMqUsername());
        connectionFactory.setPassword(config.getRabbitMqPassword());
        try {
            connection = connectionFactory.newConnection();
            publishChannel = connection.createChannel();
        } catch (Exception e) {
            throw new ItgMsException("Connection failed", "failed to connect to rabbitMQ", false, e);
        }
    }

    /**
     * The handler's return value is published as the reply before the ack. With auto-ack off, a
     * failed reply publish therefore nacks and requeues the message for another try.
     */
    @Override
    public void startSync(String operationName, ItgServiceHandlerSync handler, OperationOptions options) throws ItgMsException {
        try {
            Channel consumeChannel = connection.createChannel();
            Consumer consumer = new DefaultConsumer(consumeChannel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                        throws IOException {
                    boolean isSuccessful = handleSyncMessage(body, envelope, handler, options.isAutoAck());
                    // With auto-ack on, the broker already counts the message as delivered, so no
                    // ack is sent. Otherwise a failure nacks with requeue set, which redelivers
                    // the message, possibly straight back to this consumer.
                    if (!options.isAutoAck()) {
                        if (isSuccessful) consumeChannel.basicAck(envelope.getDeliveryTag(), false);
                        else consumeChannel.basicNack(envelope.getDeliveryTag(), false, true);
                    }
                }
            };
            // Stored only after consuming has begun, so a failure in queue setup or consume leaves
            // no entry.
            startConsume(operationName, options, consumeChannel, consumer);
            consumeChannels.put(operationName, consumeChannel);
        } catch (Exception e) {
            // Wraps any setup failure, including a queue redeclared with different arguments,
            // which the broker rejects.
            throw new ItgMsException("Failed to start service", "failed to start sync sevice", false, e);
        }
    }

    /**
     * Returning without an exception counts as success, and no reply is sent here. The reply must
     * come later through sendResponse or sendError with the message's track code.
     */
    @Override
    public void startAsync(String operationName, ItgServiceHandlerAsync handler, OperationOptions options) throws ItgMsException {
        try {
            Channel consumeChannel = connection.createChannel();
            Consumer consumer = new DefaultConsumer(consumeChannel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
                        throws IOException {
                    boolean isSuccessful = handleAsyncMessage(body, envelope, handler, options.isAutoAck());
                    // With manual ack set, the delivery stays unacknowledged until sendManualAck
                    // or sendManualNack is called with its delivery tag. With a prefetch of 5,
                    // five such open deliveries stop further deliveries on this channel.
                    if (!options.isAutoAck() && !options.isManualAck()) {
                        if (isSuccessful) consumeChannel.basicAck(envelope.getDeliveryTag(), false);
                        else consumeChannel.basicNack(envelope.getDeliveryTag(), false, true);
                    }
                }
            };
            startConsume(operationName, options, consumeChannel, consumer);
            consumeChannels.put(operationName, consumeChannel);
        } catch (Exception e) {
            throw new ItgMsException("Failed to start service", "failed to start sync sevice", false, e);
        }
    }

    @Override
    public void sendResponse(JsonElement data, String trackCode, MessageOptions options) throws ItgMsException {
        // Only messages cached by an async consumer are found. A sync message's track code, or one
        // already answered by sendResponse, throws here.
        ItgMessage message = messageCache.getMessage(trackCode);
        if (message == null)
            throw new ItgMsException("Message not found", "message not found in cache", false);
        // Every reply uses flag 0; error reports use 10.
        this.publishResponse(data, message, options, (byte) 0, 0);
        // Removed only after a successful publish, so if publishing throws, the message stays
        // cached and the call can be retried.
        messageCache.remove(trackCode);
    }

    @Override
    public void sendResponsePipeline(JsonElement data, String trackCode, MessageOptions options) throws ItgMsException {
        ItgMessage message = messageCache.getMessage(trackCode);
        if (message == null)
            throw new ItgMsException("Message not found", "message not found in cache", false);
        // the message stays cached so further responses can be sent for the same track code
        this.publishResponse(data, message, options, (byte) 0, 0);
    }

    @Override
    public void sendManualAck(String operationName, long deliveryTag) throws ItgMsException {
        try {
            // An unknown operation name gives a null channel; the resulting exception is caught
            // and rethrown as ItgMsException, just like a broker failure. Because multiple is
            // false, only this one delivery is acked.
            consumeChannels.get(operationName).basicAck(deliveryTag, false);
        } catch (Exception e) {
            throw new ItgMsException("Failed to send manual ack", "Failed to send manual ack", false, e);
        }
    }

    @Override
    public void sendManualNack(String operationName, long deliveryTag, boolean requeue) throws ItgMsException {
        try {
            // With requeue true, the broker puts the message back on the queue; with false, it
            // discards it.
            consumeChannels.get(operationName).basicNack(deliveryTag, false, requeue);
        } catch (Exception e) {
            throw new ItgMsException("Failed to send manual nack", "Failed to send manual nack", false, e);
        }
    }

    /**
     * The message stays cached afterwards, so sendResponse can still follow an error for the same
     * track code. Publish failures are only logged further down, so this throws only when the
     * track code is not cached.
     */
    @Override
    public void sendError(String trackCode, boolean isBusinessError, MessageOptions options, ItgMsException e) throws ItgMsException {
        ItgMessage message = messageCache.getMessage(trackCode);
        if (message == null)
            throw new ItgMsException("Message not found", "message not found in cache", false);
        // Without options the report keeps the cached message's own state.
        if (options == null)
            options = new MessageOptions(message.getOperation(), message.getState(), 0);
        // With e null, as from sendError(trackCode, isBusinessError), the report carries error
        // code 0, a null message and an empty stack trace.
        sendMicroserviceErrorToCore(e != null ? e.getErrorCode() : 0, e != null ? e.getMessage() : null, message, isBusinessError, e != null ? e.getStackTraceString() : "", options);
    }

    /**
     * Passes null as the exception, which ends in the four-argument overload with neither options
     * nor an exception.
     */
    @Override
    public void sendError(String trackCode, boolean isBusinessError) throws ItgMsException {
        sendError(trackCode, isBusinessError, null);
    }

    @Override
    public void sendError(String trackCode, boolean isBusinessError, ItgMsException e) throws ItgMsException {
        sendError(trackCode, isBusinessError, null, e);
    }

    /**
     * For example, full name "be_7:orders:v1" and operation "create" give "be_7:orders:v1:create",
     * or "be_7:orders:v1:create/abc" with a unique queue and instance key "abc". With prefix
     * "dev.", the broker queue is "dev.be_7:orders:v1:create", while the unprefixed name stays the
     * routing key.
     */
    private void startConsume(String operationName, OperationOptions options, Channel consumeChannel, Consumer consumer) throws IOException {
        String queueName = config.getServiceFullName() + ":" + operationName;
        if (options.isUniqueQueue())
            queueName = queueName + "/" + config.getInstanceKey();
        declareQueues(queueName, consumeChannel, options);
        // Limits unacknowledged deliveries on this channel. A count of 0 means no limit, and the
        // limit has no effect when auto-ack is on.
        consumeChannel.basicQos(options.getPrefetchCount());
        // The autoAck passed here decides broker-side acking and must match the ack logic in the
        // consumers above.
        consumeChannel.basicConsume(config.getRabbitMqPrefix() + queueName, options.isAutoAck(), consumer);
    }

    private void declareQueues(String queueName, Channel consumeChannel, OperationOptions options) throws IOException {
        Map<String, Object> args = null;
        // A TTL of 0 or less sends no arguments, so the queue is declared without expiry.
        if (options.getMessageTTL() > 0) {
            args = new HashMap<>();
            args.put("x-message-ttl", options.getMessageTTL());
        }
        // Declared on every start; redeclaring with the same settings is a no-op, so all
        // operations share one durable direct exchange.
        consumeChannel.exchangeDeclare(config.getRabbitMqPrefix() + "ms_ex", "direct", true, false, null);
        // The queue is non-durable and non-exclusive, and auto-delete removes it once its last
        // consumer is gone. Redeclaring an existing queue with a different TTL or auto-delete
        // setting fails with a channel error.
        consumeChannel.queueDeclare(config.getRabbitMqPrefix() + queueName, false, false, options.isAutoDeleteQueue(), args);
        // The routing key is the unprefixed queue name, so anything publishing to this exchange
        // must use that form.
        consumeChannel.queueBind(config.getRabbitMqPrefix() + queueName, config.getRabbitMqPrefix() + "ms_ex", queueName);
    }

    /**
     * Any exception, whether from parsing, the handler or the reply publish, returns false and
     * goes to catchHandlerException with whatever message and options were set so far.
     */
    private boolean handleSyncMessage(byte[] body, Envelope envelope, ItgServiceHandlerSync handler, boolean isAutoAck) {
        ItgMessage message = null;
        MessageOptions messageOptions = null;
        try {
            long startTime = new Date().getTime();
            message = getItgMessage(body);
            messageOptions = new MessageOptions(message.getOperation(), message.getState(), envelope.getDeliveryTag());
            JsonElement responseData = handler.OnReceive(message.getPayload(), message.getTrackCode(), messageOptions);
            // A null return still produces a reply, with an empty JSON object as its payload.
            if (responseData == null) responseData = new JsonObject();
            publishResponse(responseData, message, messageOptions, (byte) 0, startTime);
            return true;
        } catch (Exception e) {
            catchHandlerException(body, message, e, isAutoAck, messageOptions);
            return false;
        }
    }

    private boolean handleAsyncMessage(byte[] body, Envelope envelope, ItgServiceHandlerAsync handler, boolean isAutoAck) {
        ItgMessage message = null;
        MessageOptions messageOptions = null;
        try {
            message = getItgMessage(body);
            messageOptions = new MessageOptions(message.getOperation(), message.getState(), envelope.getDeliveryTag());
            // Cached before the handler runs, so the handler can call sendResponse with the track
            // code from inside OnReceive.
            messageCache.setMessage(message.getTrackCode(), message);
            handler.OnReceive(message.getPayload(), message.getTrackCode(), messageOptions);
            return true;
        } catch (Exception e) {
            catchHandlerException(body, message, e, isAutoAck, messageOptions);
            return false;
        }
    }

    /**
     * Only with auto-ack on is an error report sent, because then no redelivery will happen. With
     * auto-ack off, the failure is only logged and the caller's nack requeues the message. If
     * parsing failed, the message is null and only the body length is logged, since there is no
     * track code to report on.
     */
    private void catchHandlerException(byte[] body, ItgMessage message, Exception e, boolean isAutoAck, MessageOptions messageOptions) {
        if (message != null) {
            if (isAutoAck) {
                // An ItgMsException supplies its own error code, user message, business flag and
                // stack trace. Any other exception is reported as non-business with code 0 and its
                // printed stack trace.
                if (e instanceof ItgMsException)
                    sendMicroserviceErrorToCore(((ItgMsException) e).getErrorCode(), ((ItgMsException) e).getUserMessage(), message, ((ItgMsException) e).isBusinessError(), ((ItgMsException) e).getStackTraceString(), messageOptions);
                else {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    sendMicroserviceErrorToCore(0, e.getMessage(), message, false, sw.toString(), messageOptions);
                }
            } else {
                LOGGER.error("Error occurred but auto-ack is false, so nack will send to rabbitmq for retry, [(trackCode:{})], [(message:{})]",
                        message.getTrackCode(), message.toJson(gson));
            }
        } else LOGGER.error("Exception in process message, [(body-length:{})]", body.length);
    }

    /**
     * Any parse error becomes an ItgMsException, which the handlers treat the same as a handler
     * failure.
     */
    private ItgMessage getItgMessage(byte[] body) throws ItgMsException {
        try {
            String strMessage = new String(body, StandardCharsets.UTF_8);
            return gson.fromJson(strMessage, ItgMessage.class);
        } catch (Exception e) {
            throw new ItgMsException("failed to process incoming message", "failed to deserialize itg message", false, e);
        }
    }

    /**
     * Builds a fresh reply from the incoming message, serializes it to UTF-8 JSON and publishes
     * it. A closed channel or a publish IOException both surface as ItgMsException.
     */
    private void publishResponse(JsonElement data, ItgMessage oldMessage, MessageOptions options, byte messageFlag, long startTime) throws ItgMsException {
        ItgMessage message = generateItgMessage(oldMessage, data, messageFlag, options);
        byte[] body = gson.toJson(message).getBytes(StandardCharsets.UTF_8);
        // A closed publish channel is not reopened here, so every later reply fails with "publish
        // channel is closed!".
        if (publishChannel.isOpen()) {
            try {
                // Every response and error goes to the core exchange with routing key "engine";
                // replies never go to the sender's queue.
                // Consumers of several operations reply at once, and a channel must not be
                // published on from several threads at the same time.
                synchronized (publishChannel) {
                    publishChannel.basicPublish(config.getRabbitMqPrefix() + "core_ex", "engine", null, body);
                }
            } catch (IOException e) {
                throw new ItgMsException("Failed to send response", "failed to publish response process", false, e);
            }
        } else {
            throw new ItgMsException("Failed to send response", "publish channel is closed!", false);
        }
    }

    /**
     * Never throws: a publish failure is only logged, so the caller's handling continues.
     */
    private void sendMicroserviceErrorToCore(long errorCode, String logMessage, ItgMessage message, boolean isBusinessError, String stacktrace, MessageOptions options) {
        // The report's payload is the incoming message's payload as a JSON string, and its sender
        // is this service's full name.
        MsSdkErrorModel msSdkError = new MsSdkErrorModel(
                logMessage,
                isBusinessError,
                message.getPayload() != null ? message.getPayload().toString() : null,
                config.getServiceFullName(),
                stacktrace
        );
        try {
            // Flag 10 sets error reports apart from ordinary replies, which use flag 0.
            publishResponse(msSdkError.getJSONObject(), message, options, (byte) 10, 0);
        } catch (Exception e) {
            LOGGER.error("Exception in send error to core, [(trackCode:{})], [(log-message:{})], [(message:{})]",
                    message.getTrackCode(), logMessage, message.toJson(gson));
        }
    }

    /**
     * The reply keeps the operation, process map and track code from the incoming message, takes
     * its state from the options, and replaces payload and metadata. Incoming metadata and the
     * incoming instance key are not carried over.
     */
    private ItgMessage generateItgMessage(ItgMessage oldMessage, JsonElement data, byte messageFlag, MessageOptions options) {
        ItgMessage message = new ItgMessage();
        message.setOperation(oldMessage.getOperation());
        message.setFlag(messageFlag);
        message.setProcessMap(oldMessage.getProcessMap());
        message.setPayload(data);
        message.setMetadata(new JsonObject());
        message.setTrackCode(oldMessage.getTrackCode());
        message.setState(options.getState());
        // The instance key sent is this service's own, never the one from the incoming message.
        // When it is not requested, the field stays null and Gson omits it.
        if (options.isPassInstanceKey())
            message.setInstanceKey(config.getInstanceKey());
        return message;
    }

}
