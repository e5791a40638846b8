/*
 * Stand-in (stubs/) for a Sentry server, which can't be had here. It runs on the JDK's HTTP server
 * and takes the envelope POSTs that the Sentry SDK sends to a DSN such as
 * http://key@127.0.0.1:PORT/1 (dsn()), un-gzips them, and keeps and prints each item: its type,
 * level, message or log body, and tags. A log item holds several log entries; each is kept alone.
 * Run alone (README): mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=server.SentryReceiver -Dexec.arguments=PORT
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Reads each POST body, un-gzipping it when Content-Encoding says gzip, and splits the envelope
 * into items by their header lines. A payload is read to exactly its declared length when one is
 * given, and otherwise up to the next newline. Each JSON payload becomes an Item: a log item
 * yields one Item per entry, with its attributes as tags. Other items take their message from a
 * plain message, from message.formatted or message.message, or from logentry.message. Items are
 * added under a lock, and items() returns a copy. The sender gets 200 with {} even when the
 * envelope can't be parsed.
 */
public final class SentryReceiver {
    /** One envelope item (or one entry of a log item) as it arrived. */
    public static final class Item {
        public final String type;
        public final String level;
        public final String message;
        public final Map<String, Object> tags;
        public final Map<String, Object> payload;

        Item(String type, String level, String message, Map<String, Object> tags, Map<String, Object> payload) {
            this.type = type;
            this.level = level;
            this.message = message;
            this.tags = tags;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return type + " " + level + " \"" + message + "\" tags=" + tags;
        }
    }

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final List<Item> items = new ArrayList<>();

    public SentryReceiver(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String dsn() {
        return "http://key@127.0.0.1:" + server.getAddress().getPort() + "/1";
    }

    public synchronized List<Item> items() {
        return new ArrayList<>(items);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] envelope = in.readAllBytes();
        try {
            read(envelope);
        } catch (RuntimeException e) {
            System.out.println("[sentry] unreadable envelope on " + exchange.getRequestURI() + ": " + e);
        }
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** An envelope is a header line, then per item a header line and a payload of the given length. */
    private void read(byte[] envelope) {
        ByteArrayInputStream in = new ByteArrayInputStream(envelope);
        line(in);
        while (in.available() > 0) {
            String header = line(in);
            if (header.isBlank()) continue;
            Map<String, Object> itemHeader = map(GSON.fromJson(header, Object.class));
            Object length = itemHeader.get("length");
            String payload;
            if (length != null) {
                byte[] bytes = new byte[((Number) length).intValue()];
                in.read(bytes, 0, bytes.length);
                payload = new String(bytes, StandardCharsets.UTF_8);
                line(in);
            } else {
                payload = line(in);
            }
            keep(String.valueOf(itemHeader.get("type")), payload);
        }
    }

    private void keep(String type, String payload) {
        Object parsed = payload.startsWith("{") ? GSON.fromJson(payload, Object.class) : null;
        Map<String, Object> body = parsed == null ? Collections.emptyMap() : map(parsed);
        if (type.equals("log") && body.get("items") instanceof List) {
            for (Object entry : (List<?>) body.get("items")) {
                Map<String, Object> log = map(entry);
                add(new Item(type, (String) log.get("level"), (String) log.get("body"), map(log.get("attributes")), log));
            }
            return;
        }
        Object message = body.get("message");
        if (message instanceof Map) {
            Map<String, Object> parts = map(message);
            message = parts.get("formatted") != null ? parts.get("formatted") : parts.get("message");
        }
        if (message == null && body.get("logentry") instanceof Map) message = map(body.get("logentry")).get("message");
        add(new Item(type, (String) body.get("level"), message == null ? null : message.toString(), map(body.get("tags")), body));
    }

    private synchronized void add(Item item) {
        items.add(item);
        System.out.println("[sentry] " + item);
    }

    private static String line(ByteArrayInputStream in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') bytes.write(b);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    public static void main(String[] args) throws IOException {
        SentryReceiver receiver = new SentryReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("[sentry] listening; DSN " + receiver.dsn());
    }
}
