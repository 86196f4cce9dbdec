// Part of the cloud services' stand-in server (see StandInServer): one request and its answer.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host, path, query and body of a request, and the calls that answer it.
 */
public final class Exchange {

    private static final Gson GSON = new Gson();

    public final HttpExchange http;
    public final String method;
    /** The service host, the first segment of the request path. */
    public final String host;
    /** The path after the host, starting with "/". */
    public final String path;
    public final Map<String, String> query;
    private byte[] body;

    Exchange(HttpExchange http) {
        this.http = http;
        this.method = http.getRequestMethod();
        String raw = http.getRequestURI().getRawPath();
        int slash = raw.indexOf('/', 1);
        this.host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
        this.path = slash < 0 ? "/" : decode(raw.substring(slash));
        this.query = parseForm(http.getRequestURI().getRawQuery());
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    /** The account of the access token in the Authorization header or the access_token query. */
    public String account() {
        String token = header("Authorization");
        if (token == null) {
            token = query.get("access_token");
        }
        return StandInServer.accountOf(token);
    }

    public byte[] body() throws IOException {
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = http.getRequestBody();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
        }
        return body;
    }

    public String bodyText() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    public Map<String, String> form() throws IOException {
        return parseForm(bodyText());
    }

    public void send(int status, String contentType, byte[] data) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = http.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    /** Answers with the JSON of a Gson-serialisable object, a map or a JSON text. */
    public void json(int status, Object value) throws IOException {
        String text = value instanceof String ? (String) value : GSON.toJson(value);
        send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void file(File file, String contentType) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        if (file.length() > 0) {
            try (InputStream in = new FileInputStream(file); OutputStream out = http.getResponseBody()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }

    public void redirect(String location) throws IOException {
        http.getResponseHeaders().set("Location", location);
        http.sendResponseHeaders(302, -1);
    }

    public void error(int status, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("status", status);
        error.put("message", message);
        json(status, error);
    }

    public static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq)).replace('+', ' ');
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1).replace("+", "%20"));
            values.put(key, value);
        }
        return values;
    }

    /** The JSON object of a body; anything else gives an empty object. */
    static JsonObject parse(byte[] data) {
        try {
            JsonElement element = new JsonParser().parse(new String(data, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The text of a member, or null when it is missing, JSON null, an object or an array. */
    static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    /** A number parameter held to 0..max; fallback when it is missing or not a number. */
    static int number(String text, int fallback, int max) {
        try {
            return text == null ? fallback : Math.max(0, Math.min(max, Integer.parseInt(text)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
