/*
 * Integration tests that start operations on a real IntegropiaServiceFactory and check what
 * reaches the broker. Each test gets a fresh random prefix, so its exchanges and queues are its
 * own. setUp opens a separate core connection whose consumer parses every reply into the replies
 * queue, and handlers log each call into received through record. Tests publish with send or
 * publish, then block on reply() and next(). tearDown deletes both exchanges and closes the core
 * connection.
 */
package sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import model.OperationOptions;
import model.ServiceConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import utils.ItgMsException;

/**
 * Runs against the real RabbitMQ (RABBITMQ_HOST, RABBITMQ_PORT; guest/guest) and plays the
 * core's part: requests go to ms_ex, replies are read from core_ex with routing key "engine".
 */
class IntegropiaServiceFactoryTest {
    private static final String HOST = System.getenv().getOrDefault("RABBITMQ_HOST", "localhost");
    private static final int PORT = Integer.parseInt(System.getenv().getOrDefault("RABBITMQ_PORT", "5672"));

    private String prefix;
    private ServiceConfig config;
    private IntegropiaServiceFactory factory;
    private Connection coreConnection;
    private Channel core;
    /**
     * Filled on consumer threads and drained by the test thread, hence blocking queues; being
     * unbounded, they never drop a reply.
     */
    private final BlockingQueue<JsonObject> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

    /**
     * state is copied at call time, because the handler or the test may change the same options
     * object afterwards.
     */
    private static class Received {
        JsonElement payload;
        String trackCode;
        MessageOptions options;
        String state;
    }

    @BeforeEach
    void setUp() throws Exception {
        prefix = "test_" + UUID.randomUUID() + "_";
        config = new ServiceConfig("calc", 7, "1.0", HOST, PORT, "guest", "guest", prefix);
        // "i1" is what a reply carries when the handler sets passInstanceKey, and what the
        // unique-queue test appends to the routing key.
        config.setInstanceKey("i1");
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(HOST);
        connectionFactory.setPort(PORT);
        coreConnection = connectionFactory.newConnection();
        core = coreConnection.createChannel();
        core.exchangeDeclare(prefix + "core_ex", "direct", true, false, null);
        // The no-argument declare gives a server-named, exclusive, auto-delete queue, which goes
        // away when the core connection closes.
        String queue = core.queueDeclare().getQueue();
        core.queueBind(queue, prefix + "core_ex", "engine");
        core.basicConsume(queue, true, (tag, delivery) -> replies.add(
                JsonParser.parseString(new String(delivery.getBody(), StandardCharsets.UTF_8)).getAsJsonObject()), tag -> { });
        factory = new IntegropiaServiceFactory(config);
    }

    @AfterEach
    void tearDown() throws Exception {
        // core_ex is declared durable, so without this delete each test would leave its prefixed
        // exchange on the broker.
        core.exchangeDelete(prefix + "core_ex");
        core.exchangeDelete(prefix + "ms_ex");
        coreConnection.close();
    }

    /**
     * Called from inside handlers; it returns the record so a handler such as the echo one can
     * return the payload it got.
     */
    private Received record(JsonElement payload, String trackCode, MessageOptions options) {
        Received r = new Received();
        r.payload = payload;
        r.trackCode = trackCode;
        r.options = options;
        r.state = options.getState();
        received.add(r);
        return r;
    }

    private static OperationOptions options(boolean autoAck) {
        return new OperationOptions(1, autoAck).setAutoDeleteQueue(true);
    }

    /** Publishes a request in state "s1" and returns its track code; a null payload is left out. */
    private String send(String routingKey, String payload) throws IOException {
        String trackCode = UUID.randomUUID().toString();
        // The body is built by concatenation, so payload must already be JSON text; the routing
        // key doubles as the operation name, and processMap lets replies be checked for echoing
        // it.
        publish(routingKey, "{\"operation\":\"" + routingKey + "\",\"trackCode\":\"" + trackCode
                + "\",\"state\":\"s1\",\"processMap\":{\"step\":2}" + (payload != null ? ",\"payload\":" + payload : "") + "}");
        return trackCode;
    }

    private void publish(String routingKey, String body) throws IOException {
        // Requests go to the prefixed ms_ex exchange with the service full name, a colon and the
        // routing key.
        core.basicPublish(prefix + "ms_ex", config.getServiceFullName() + ":" + routingKey, null, body.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject reply() throws InterruptedException {
        // Five seconds bounds each wait, so a missing reply fails the test instead of hanging it.
        JsonObject reply = replies.poll(5, TimeUnit.SECONDS);
        assertNotNull(reply, "no reply on core_ex");
        return reply;
    }

    private Received next() throws InterruptedException {
        Received r = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(r, "handler not called");
        return r;
    }

    private void assertErrorReport(JsonObject reply, String message, boolean isBusiness, String payload) {
        // Flag 10 marks an error report, while successful replies carry 0; message and payload
        // count as null when absent, since some reports leave them out.
        assertEquals(10, reply.get("flag").getAsInt());
        JsonObject error = reply.getAsJsonObject("payload");
        assertEquals(config.getServiceFullName(), error.get("from").getAsString());
        assertEquals(message, error.has("message") ? error.get("message").getAsString() : null);
        assertEquals(isBusiness, error.get("isBusiness").getAsBoolean());
        assertEquals(payload, error.has("payload") ? error.get("payload").getAsString() : null);
        assertEquals(0, error.get("errorCode").getAsLong());
        assertTrue(error.has("stackTrace"));
    }

    @Test
    void constructorThrowsWhenNothingListens() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and closing the socket at once leaves nothing
        // listening there, so connecting fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServiceConfig closed = new ServiceConfig("calc", 7, "1.0", HOST, port, "guest", "guest", prefix);
        assertThrows(ItgMsException.class, () -> new IntegropiaServiceFactory(closed));
    }

    @Test
    void syncReplyCarriesHandlerResultAndState() throws Exception {
        factory.startSync("sum", (payload, trackCode, options) -> {
            record(payload, trackCode, options);
            // The handler changes state and passInstanceKey; the reply shows both, while r.state
            // keeps the "s1" the request carried.
            options.setState("done");
            options.setPassInstanceKey(payload.getAsJsonObject().has("pass"));
            JsonObject result = new JsonObject();
            result.addProperty("sum", 3);
            return result;
        }, options(false));
        String trackCode = send("sum", "{\"numbers\":[1,2]}");
        Received r = next();
        assertEquals("{\"numbers\":[1,2]}", r.payload.toString());
        assertEquals(trackCode, r.trackCode);
        assertEquals("s1", r.state);
        JsonObject reply = reply();
        assertEquals(0, reply.get("flag").getAsInt());
        assertEquals("{\"sum\":3}", reply.get("payload").toString());
        assertEquals("sum", reply.get("operation").getAsString());
        // The process map comes back with 2.0, so its number went through as a double.
        assertEquals("{\"step\":2.0}", reply.get("processMap").toString());
        assertEquals(trackCode, reply.get("trackCode").getAsString());
        assertEquals("{}", reply.get("metadata").toString());
        assertEquals("done", reply.get("state").getAsString());
        assertFalse(reply.has("instanceKey"));

        // A payload with "pass" sets the flag, and the reply then carries the configured instance
        // key.
        send("sum", "{\"pass\":true}");
        assertEquals("i1", reply().get("instanceKey").getAsString());
    }

    @Test
    void syncFailureReportsWithAutoAckAndRedeliversWithout() throws Exception {
        // With auto-ack, the failure becomes an error report with the user message, the business
        // flag and the request payload as text.
        factory.startSync("fail", (payload, trackCode, options) -> {
            throw new ItgMsException("bad input", "log text", true);
        }, options(true));
        send("fail", "{\"a\":1}");
        JsonObject reply = reply();
        assertErrorReport(reply, "bad input", true, "{\"a\":1}");
        assertTrue(reply.getAsJsonObject("payload").get("stackTrace").getAsString().contains("log text"));
        // A request with no payload is reported too, with no payload text.
        send("fail", null);
        assertErrorReport(reply(), "bad input", true, null);

        AtomicInteger calls = new AtomicInteger();
        // Without auto-ack, the first failure sends no report and the message is delivered again;
        // the second call succeeds, so the first reply seen has flag 0 and calls ends at 2.
        factory.startSync("retry", (payload, trackCode, options) -> {
            if (calls.incrementAndGet() == 1) throw new ItgMsException("once", "once", false);
            return null;
        }, options(false));
        send("retry", "{}");
        reply = reply();
        assertEquals(0, reply.get("flag").getAsInt());
        // A null result is sent as an empty object.
        assertEquals("{}", reply.get("payload").toString());
        assertEquals(2, calls.get());
    }

    @Test
    void bodyThatIsNotJsonNeverReachesHandler() throws Exception {
        factory.startSync("echo", (payload, trackCode, options) -> record(payload, trackCode, options).payload, options(true));
        // The non-JSON body goes first, yet the first handler call and first reply belong to the
        // valid request after it.
        publish("echo", "not json");
        String trackCode = send("echo", "[1]");
        assertEquals(trackCode, next().trackCode);
        assertEquals(trackCode, reply().get("trackCode").getAsString());
        // No further call within 300 ms shows that the bad body was dropped, not merely delayed.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void asyncSendResponseRepliesOnce() throws Exception {
        factory.startAsync("later", this::record, options(false));
        String trackCode = send("later", "{}");
        Received r = next();
        // Changing state on the options the handler received sets the state of the reply sent with
        // them.
        r.options.setState("answered");
        factory.sendResponse(JsonParser.parseString("{\"ok\":true}"), trackCode, r.options);
        JsonObject reply = reply();
        assertEquals("{\"ok\":true}", reply.get("payload").toString());
        assertEquals("answered", reply.get("state").getAsString());
        // A second response for the same track code is expected to fail, as the first one ends
        // that message.
        assertThrows(ItgMsException.class, () -> factory.sendResponse(new JsonObject(), trackCode, r.options));
    }

    @Test
    void sendResponsePipelineKeepsMessageCached() throws Exception {
        factory.startAsync("steps", this::record, options(true));
        String trackCode = send("steps", "{}");
        Received r = next();
        for (int i = 1; i <= 2; i++) {
            // Each pipeline response leaves the cached message in place, so steps 1 and 2 both go
            // out and the final sendResponse still finds it.
            factory.sendResponsePipeline(JsonParser.parseString("{\"step\":" + i + "}"), trackCode, r.options);
            JsonObject reply = reply();
            assertEquals(trackCode, reply.get("trackCode").getAsString());
            assertEquals(i, reply.getAsJsonObject("payload").get("step").getAsInt());
        }
        factory.sendResponse(new JsonObject(), trackCode, r.options);
        assertEquals(trackCode, reply().get("trackCode").getAsString());
    }

    @Test
    void manualAckAndNack() throws Exception {
        factory.startAsync("manual", this::record, options(false).setManualAck(true));
        String trackCode = send("manual", "{}");
        Received first = next();
        // Nack with requeue returns the message, and its redelivery arrives under a new delivery
        // tag.
        factory.sendManualNack("manual", first.options.getDeliveryTag(), true);
        Received again = next();
        assertEquals(trackCode, again.trackCode);
        assertNotEquals(first.options.getDeliveryTag(), again.options.getDeliveryTag());
        factory.sendManualAck("manual", again.options.getDeliveryTag());
        // With a prefetch of 1, the next message only arrives once the last one was acked.
        String second = send("manual", "{}");
        assertEquals(second, next().trackCode);

        assertThrows(ItgMsException.class, () -> factory.sendManualAck("never-started", 1));
        assertThrows(ItgMsException.class, () -> factory.sendManualNack("never-started", 1, true));
    }

    @Test
    void sendErrorOverloadsReportCachedMessage() throws Exception {
        factory.startAsync("err", this::record, options(true));
        String trackCode = send("err", "{\"x\":1}");
        Received r = next();

        // Without an exception, the report has no message text and keeps the request's state "s1".
        factory.sendError(trackCode, true);
        JsonObject reply = reply();
        assertErrorReport(reply, null, true, "{\"x\":1}");
        assertEquals("s1", reply.get("state").getAsString());

        // Here the report's message is the exception's log text, not its user text.
        factory.sendError(trackCode, false, new ItgMsException("user text", "log text", false));
        reply = reply();
        assertErrorReport(reply, "log text", false, "{\"x\":1}");
        assertEquals("s1", reply.get("state").getAsString());

        // The overload taking options uses their state, so "failed" replaces "s1".
        r.options.setState("failed");
        factory.sendError(trackCode, true, r.options, new ItgMsException("user text", "log text", true));
        reply = reply();
        assertErrorReport(reply, "log text", true, "{\"x\":1}");
        assertEquals("failed", reply.get("state").getAsString());

        assertThrows(ItgMsException.class, () -> factory.sendError("unknown", true));
    }

    @Test
    void queueOptionsShapeTheQueue() throws Exception {
        // A unique queue is addressed by the operation, a slash and the instance key.
        factory.startSync("mine", (payload, trackCode, options) -> payload, options(true).setUniqueQueue(true));
        String trackCode = send("mine/i1", "{}");
        assertEquals(trackCode, reply().get("trackCode").getAsString());

        factory.startSync("ttl", (payload, trackCode1, options) -> payload, options(true).setMessageTTL(60000));
        String queue = prefix + config.getServiceFullName() + ":ttl";
        // Redeclaring with identical properties succeeds only if the factory's queue is
        // non-durable, non-exclusive, auto-delete, with this TTL.
        core.queueDeclare(queue, false, false, true, Collections.singletonMap("x-message-ttl", 60000));
        // A failed declare closes its channel, so the mismatch is tried on a second channel and
        // core stays usable for tearDown.
        Channel other = coreConnection.createChannel();
        assertThrows(IOException.class, () -> other.queueDeclare(queue, false, false, true, null));
    }
}
