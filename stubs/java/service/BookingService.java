package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the booking web service, which cannot be had here (a stand-in written for this
 * project, not the real service). Plain JDK HTTP on 127.0.0.1 and the port given. Each endpoint is
 * answered by its last path segment, whatever the folder before it: a public static method of that
 * name in one of the API classes takes the request's form and query fields, and under Site the
 * address the request came to (its Host header and folder), on which the service's links are
 * answered. A Map or List it returns is sent as JSON, a String as an HTML page, a URI as a redirect.
 */
public class BookingService {

    private static final Class<?>[] APIS = {
            AccountApi.class, TripApi.class, BookingApi.class, HistoryApi.class, MemberApi.class};

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Booking service replacement on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the service on the port given (0 takes a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BookingService::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Method endpoint = find(path.substring(path.lastIndexOf('/') + 1));
            if (endpoint == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "No such endpoint: " + path);
                return;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), fields);
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), fields);
            fields.put("Site", "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/') + 1));
            Object answer = endpoint.invoke(null, fields);
            if (answer instanceof URI) {
                exchange.getResponseHeaders().set("Location", answer.toString());
                exchange.sendResponseHeaders(302, -1);
            } else if (answer instanceof String) {
                send(exchange, 200, "text/html; charset=utf-8", (String) answer);
            } else {
                send(exchange, 200, "application/json; charset=utf-8", Json.write(answer));
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            cause.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(cause));
        } finally {
            exchange.close();
        }
    }

    /** The answer most endpoints give: Status and Msg. */
    static Map<String, Object> status(int status, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Status", status);
        answer.put("Msg", msg);
        return answer;
    }

    private static Method find(String name) {
        for (Class<?> api : APIS) {
            try {
                return api.getMethod(name, Map.class);
            } catch (NoSuchMethodException e) {
                // not this API's
            }
        }
        return null;
    }

    private static void parse(String form, Map<String, String> fields) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
