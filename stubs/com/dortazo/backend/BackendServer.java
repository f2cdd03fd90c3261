// Stand-in for the app's own backend (the server behind ApiService): an in-memory HTTP server on this machine.
package com.dortazo.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the app's own backend (the server behind ApiService), which can't be had: a small
 * in-memory HTTP server on the loopback address that answers each ApiService call (path = the
 * method's name) from what it holds, in the {"Data": {...}} envelope. Used by tests (start) and from
 * the command line (main, port from args[0], default 8080). Under graph/ it also stands in for Facebook's
 * Graph API ("me", the user search and a user's picture), which tests reach through the social-login SDK.
 */
public class BackendServer {

    static final Set<String> validPurchaseTokens = ConcurrentHashMap.newKeySet();

    private static final Gson gson = new Gson();

    private final HttpServer server;
    private final Backend backend;

    private BackendServer(HttpServer server) {
        this.server = server;
        this.backend = new Backend(getUrl());
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in running at " + server.getUrl());
    }

    /**
     * For tests only: sendSubscription / verifySubscription answer verified for this purchase token.
     */
    public static void setPurchaseTokenValid(String purchaseToken) {
        validPurchaseTokens.add(purchaseToken);
    }

    /**
     * For tests only: the push token that the user with this login token registered, and the user's notifications
     * of a type not yet acknowledged (updateNotifications).
     */
    public String pushToken(String token) {
        return backend.pushToken(token);
    }

    public int unacknowledged(String token, int type) {
        return backend.unacknowledged(token, type);
    }

    /**
     * For tests only: the number of chat messages the user holds as receiver.
     */
    public int messagesTo(long userId) {
        return backend.messagesTo(userId);
    }

    /**
     * For tests: a Facebook account (Graph field names and values) for the social-login access token.
     */
    public void addFacebookAccount(String accessToken, Map<String, Object> fields, byte[] picture) {
        backend.addFacebookAccount(accessToken, fields, picture);
    }

    /**
     * For tests: the feedback received, as JSON.
     */
    public String getFeedback() {
        return backend.feedback();
    }

    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/graph/")) {
                Input in = new Input(exchange);
                String[] parts = path.split("/");
                Map<String, Object> graph = name.equals("me") ? backend.graphMe(in) : name.equals("search") ? backend.graphSearch(in)
                        : name.equals("picture") ? backend.graphPicture(in, parts[parts.length - 2]) : null;
                Object answer = graph != null ? graph : Collections.singletonMap("error", Collections.singletonMap("message", "Unknown path or token"));
                send(exchange, graph != null ? 200 : 400, gson.toJson(answer).getBytes(UTF_8), "application/json; charset=utf-8");
                return;
            }
            if (path.contains("/images/")) {
                byte[] image = backend.image(name);
                send(exchange, image == null ? 404 : 200, image, "application/octet-stream");
                return;
            }
            Object data = backend.answer(name, new Input(exchange));
            if (data == Backend.UNAUTHORIZED)
                send(exchange, 401, null, null);
            else if (data == Backend.UNKNOWN)
                send(exchange, 404, null, null);
            else
                send(exchange, 200, gson.toJson(Collections.singletonMap("Data", data)).getBytes(UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            send(exchange, 500, null, null);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * One request: headers, query and form fields, multipart parts, and the raw body otherwise.
     */
    static class Input {

        private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

        private final Headers headers;
        private final Map<String, String> fields = new HashMap<>();
        private final Map<String, byte[]> parts = new HashMap<>();
        final String body;

        Input(HttpExchange exchange) throws IOException {
            headers = exchange.getRequestHeaders();
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            decodeForm(exchange.getRequestURI().getRawQuery());
            String type = String.valueOf(headers.getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded"))
                decodeForm(new String(bytes, UTF_8));
            else if (type.startsWith("multipart/form-data"))
                decodeMultipart(new String(bytes, ISO_8859_1), "--" + type.substring(type.indexOf("boundary=") + 9));
            body = new String(bytes, UTF_8);
        }

        private void decodeForm(String form) {
            if (form == null || form.isEmpty())
                return;
            for (String pair : form.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0)
                    fields.put(URLDecoder.decode(pair.substring(0, split), UTF_8), URLDecoder.decode(pair.substring(split + 1), UTF_8));
            }
        }

        private void decodeMultipart(String body, String boundary) {
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
                if (!name.find() || part.length() < split + 6)
                    continue;
                byte[] content = part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1);
                parts.put(name.group(1), content);
                fields.put(name.group(1), new String(content, UTF_8));
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String text(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        long number(String name) {
            String value = text(name).trim();
            return value.isEmpty() ? 0 : Long.parseLong(value);
        }

        byte[] part(String name) {
            return parts.get(name);
        }
    }
}
