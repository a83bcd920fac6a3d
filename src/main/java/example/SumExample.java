/*
 * Starts a "sum" operation through the SDK factory, then plays the core itself over a plain
 * RabbitMQ connection: it binds a reply queue, publishes one request and waits for the answer.
 * Connection settings come from environment variables with local defaults. Both sides share the
 * same host and prefix, so the request reaches the operation the factory started. The process ends
 * with status 0 when a reply arrives and 1 otherwise.
 */
package example;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import model.ItgMessage;
import model.OperationOptions;
import model.ServiceConfig;

import sdk.IntegropiaServiceFactory;

import utils.ItgMsException;

/**
 * A microservice whose sync operation "sum" replies with the sum of payload.numbers, and a core
 * that sends it the JSON payload given as the arguments and prints what comes back.
 */
public class SumExample {
    public static void main(String[] args) throws Exception {
        String host = env("RABBITMQ_HOST", "localhost");
        int port = Integer.parseInt(env("RABBITMQ_PORT", "5672"));
        String username = env("RABBITMQ_USERNAME", "guest");
        String password = env("RABBITMQ_PASSWORD", "guest");
        String prefix = env("RABBITMQ_PREFIX", "example_");
        // Parsed before connecting, so bad JSON fails before the SDK's threads keep the JVM alive.
        JsonElement requestPayload = JsonParser.parseString(args.length > 0 ? String.join(" ", args) : "{\"numbers\":[1,2,3]}");
        // The full name derived from this config, with ":sum" appended, is the routing key the
        // request is published under below.
        ServiceConfig config = new ServiceConfig("calculator", 1, "1.0", host, port, username, password, prefix);

        IntegropiaServiceFactory factory = new IntegropiaServiceFactory(config);
        factory.startSync("sum", (payload, trackCode, options) -> {
            // Beyond the payload being an object, only the presence of "numbers" is checked; the
            // error is a business error whose first text is meant for core and whose second,
            // naming the track code, is for the log.
            if (payload == null || !payload.isJsonObject() || !payload.getAsJsonObject().has("numbers"))
                throw new ItgMsException("payload needs numbers", "no numbers in payload of " + trackCode, true);
            // Each element is read as a double, so [1,2,3] gives 6.0 and the reply payload is
            // {"sum":6.0}; an empty array gives 0.0.
            double sum = 0;
            for (JsonElement number : payload.getAsJsonObject().getAsJsonArray("numbers"))
                sum += number.getAsDouble();
            JsonObject result = new JsonObject();
            result.addProperty("sum", sum);
            return result;
        }, new OperationOptions(1, true).setAutoDeleteQueue(true));

        // The core's part: receive on core_ex/engine and send one request to ms_ex.
        ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(host);
        connectionFactory.setPort(port);
        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
        Connection connection = connectionFactory.newConnection();
        Channel channel = connection.createChannel();
        channel.exchangeDeclare(prefix + "core_ex", "direct", true, false, null);
        // This server-named queue is bound before the request is published, so the reply has a
        // queue to land in when it arrives.
        String replyQueue = channel.queueDeclare().getQueue();
        channel.queueBind(replyQueue, prefix + "core_ex", "engine");
        // Capacity 1 with offer keeps the first reply and drops any later one without blocking the
        // consumer thread.
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
        channel.basicConsume(replyQueue, true, (tag, delivery) -> replies.offer(new String(delivery.getBody(), StandardCharsets.UTF_8)), tag -> { });

        ItgMessage request = new ItgMessage();
        request.setOperation("sum");
        request.setTrackCode(UUID.randomUUID().toString());
        request.setState("start");
        request.setPayload(requestPayload);
        channel.basicPublish(prefix + "ms_ex", config.getServiceFullName() + ":sum", null,
                request.toJson(new Gson()).getBytes(StandardCharsets.UTF_8));

        // A null from the 10-second wait selects the failure text and exit status 1.
        String reply = replies.poll(10, TimeUnit.SECONDS);
        System.out.println(reply != null ? reply : "no reply within 10 seconds");
        connection.close();
        System.exit(reply != null ? 0 : 1);
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value != null ? value : fallback;
    }
}
