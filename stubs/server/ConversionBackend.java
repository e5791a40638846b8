/*
 * Stand-in (stubs/) for the app owner's conversion API, which can't be had here. It runs on the
 * JDK's HTTP server and answers POST /conversions as the SDK's ConversionClient expects: it checks
 * the bearer token, rejects a body it can't parse, one missing clickId, campaignId, action or
 * orderId, and a repeated orderId for the same campaign and action, each with a non-"0000"
 * responseCode and a message; it stores every accepted conversion and echoes it in responseData
 * with a new conversionId, a status and times. Each request it gets is printed.
 * Run alone (README): mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=server.ConversionBackend -Dexec.arguments=PORT,TOKEN
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves POST /conversions from one synchronized handler, so the list of received requests and the
 * set of used order keys change one request at a time, and received() hands out a copy of that
 * list. Checks run in order: method, bearer token, body shape, missing fields, then a duplicate
 * campaignId|action|orderId key. The first failure sets the HTTP status and responseCode. A
 * request that fails before parsing, or whose body isn't a JSON object, is kept with a null body.
 * An accepted body is echoed with an all-digit campaignId turned into a number, so "42" comes back
 * as 42.
 */
public final class ConversionBackend {
    /** One request as it arrived, with the responseCode it was answered with. */
    public static final class Received {
        public final Map<String, String> headers;
        public final Map<String, Object> body;
        public final String responseCode;

        Received(Map<String, String> headers, Map<String, Object> body, String responseCode) {
            this.headers = headers;
            this.body = body;
            this.responseCode = responseCode;
        }
    }

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create();

    private final HttpServer server;
    private final String token;
    private final List<Received> received = new ArrayList<>();
    private final Set<String> orderKeys = new HashSet<>();

    public ConversionBackend(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/conversions", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " " + headers + " " + text);

        Map<String, Object> body = null;
        int status = 400;
        String code = "0400";
        String message;
        Map<String, Object> data = null;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            code = "0405";
            message = "Only POST is served";
        } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            code = "0401";
            message = "Invalid token";
        } else {
            try {
                Object parsed = GSON.fromJson(text, Object.class);
                body = parsed instanceof Map ? castMap(parsed) : null;
            } catch (JsonParseException e) {
                body = null;
            }
            String missing = body == null ? null : missingField(body);
            String key = body == null ? null : body.get("campaignId") + "|" + body.get("action") + "|" + body.get("orderId");
            if (body == null) {
                message = "Body is not a JSON object";
            } else if (missing != null) {
                message = "Missing " + missing;
            } else if (orderKeys.contains(key)) {
                status = 409;
                code = "0409";
                message = "Duplicate orderId " + body.get("orderId") + " for this campaign and action";
            } else {
                orderKeys.add(key);
                status = 200;
                code = "0000";
                message = "Success";
                data = new LinkedHashMap<>(body);
                String campaignId = String.valueOf(body.get("campaignId"));
                if (campaignId.matches("\\d+")) data.put("campaignId", Long.valueOf(campaignId));
                String now = Instant.now().toString();
                data.put("conversionId", UUID.randomUUID().toString());
                data.put("status", "pending");
                data.put("createTime", now);
                data.put("updateTime", now);
            }
        }
        received.add(new Received(headers, body, code));

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("responseCode", code);
        answer.put("responseMessage", message);
        answer.put("responseData", data);
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        System.out.println("[backend] -> " + status + " " + code + " " + message);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String missingField(Map<String, Object> body) {
        for (String field : new String[] {"clickId", "campaignId", "action", "orderId"}) {
            Object value = body.get(field);
            if (value == null || value.toString().isBlank()) return field;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String token = args.length > 1 ? args[1] : "test-token";
        ConversionBackend backend = new ConversionBackend(port, token);
        System.out.println("[backend] listening on " + backend.baseUrl() + "/conversions");
    }
}
