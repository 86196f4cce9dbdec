// Part of the cloud services' stand-in server (see StandInServer): Live Connect v5.0 on
// apis.live.net over the "onedrive" FileStore, and the Live OAuth endpoints on login.live.com.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Answers, for the account of the bearer token (or access_token query):
 * <ul>
 * <li>GET me, me/skydrive (the root folder), me/skydrive/quota, {id}, {id}/files;</li>
 * <li>POST {folder} {"name"} creates a folder; PUT {id} {"name"} renames; MOVE {id}
 * {"destination"} moves; DELETE {id} puts the item in the recycle bin;</li>
 * <li>PUT or POST {folder}/files/{name}?overwrite=true|false|ChooseNewName uploads the body;</li>
 * <li>GET {id}/content and {id}/picture?type=... redirect to the bytes (with
 * suppress_redirects=true: {"location"}); {id}/shared_read_link gives {"link"}.</li>
 * </ul>
 * me/skydrive may stand for the root id anywhere. Ids look like Live's,
 * "folder.{cid}.{CID}!{n}" / "file.{cid}.{CID}!{n}". A method query parameter overrides the HTTP
 * method (MOVE is sent as POST ?method=MOVE); with suppress_response_codes=true errors come with
 * status 200. Errors are {"error": {"code", "message"}}. The bytes themselves are served at
 * download/{n}/{signature}/{name}, which needs no token.
 * On login.live.com: oauth20_authorize.srf redirects to redirect_uri with code=account, and
 * oauth20_token.srf swaps a code (the account) or a refresh token for tokens.
 */
public final class LiveService implements StandInServer.Service {

    private static final String API = "/v5.0/";
    private static final String DEFAULT_REDIRECT = "https://login.live.com/oauth20_desktop.srf";
    private static final String INVALID_NAME_CHARS = "/\\:*?\"<>|";

    private final FileStore store;
    private final String secret;

    LiveService(FileStore store) {
        this.store = store;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        this.secret = hex(random);
    }

    /** A refused call: the Live error code and message. */
    private static final class LiveError extends Exception {
        final int status;
        final String code;

        LiveError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    @Override
    public void handle(Exchange exchange) throws IOException {
        if ("login.live.com".equals(exchange.host)) {
            handleLogin(exchange);
            return;
        }
        boolean suppress = "true".equals(exchange.query.get("suppress_response_codes"));
        try {
            if (!exchange.path.startsWith(API)) {
                throw new LiveError(400, "request_url_invalid", "The URL '" + exchange.path + "' isn't supported.");
            }
            handleApi(exchange, exchange.path.substring(API.length()).replaceAll("/+$", ""));
        } catch (LiveError e) {
            error(exchange, suppress, e.status, e.code, e.getMessage());
        } catch (IOException e) {
            error(exchange, suppress, 500, "server_internal_error", String.valueOf(e.getMessage()));
        }
    }

    private static void error(Exchange exchange, boolean suppress, int status, String code, String message)
            throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        exchange.json(suppress ? 200 : status, singleton("error", error));
    }

    // ---- login.live.com

    private void handleLogin(Exchange exchange) throws IOException {
        // The authorize endpoint redirects at once, with the account itself as the code, and
        // checks no client_id; Live instead shows a sign-in and consent page and issues an opaque
        // code.
        if (exchange.path.equals("/oauth20_authorize.srf")) {
            String account = exchange.query.get("login_hint");
            if (account == null || account.isEmpty()) {
                account = exchange.query.get("account");
            }
            if (account == null || account.isEmpty()) {
                account = System.getProperty("unclouded.standin.account", "user");
            }
            String redirect = exchange.query.get("redirect_uri");
            if (redirect == null || redirect.isEmpty()) {
                redirect = DEFAULT_REDIRECT;
            }
            String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(account);
            if (exchange.query.containsKey("state")) {
                location += "&state=" + encode(exchange.query.get("state"));
            }
            exchange.redirect(location);
        } else if (exchange.path.equals("/oauth20_token.srf")) {
            Map<String, String> form = exchange.form();
            String grant = form.get("grant_type");
            String account = null;
            // Any non-empty code is taken as the account name, and no client id, secret or
            // redirect_uri is checked, whereas Live accepts only a code it issued itself.
            if ("authorization_code".equals(grant)) {
                account = form.get("code");
            } else if ("refresh_token".equals(grant)) {
                String refresh = form.get("refresh_token");
                account = refresh != null && refresh.startsWith("refresh-") ? refresh.substring("refresh-".length()) : null;
            } else {
                oauthError(exchange, "unsupported_grant_type", "The grant type '" + grant + "' is not supported.");
                return;
            }
            if (account == null || account.isEmpty()) {
                oauthError(exchange, "invalid_grant", "The provided value for the " + grant + " is not valid.");
                return;
            }
            Map<String, Object> token = new LinkedHashMap<>();
            token.put("token_type", "bearer");
            token.put("expires_in", 3600);
            if (form.containsKey("scope")) {
                token.put("scope", form.get("scope"));
            }
            token.put("access_token", StandInServer.tokenFor(account));
            // The refresh token is "refresh-" plus the account, so it comes from the account name
            // alone and the refresh_token grant above accepts it again at any time; Live's refresh
            // tokens are opaque.
            token.put("refresh_token", "refresh-" + account);
            token.put("user_id", cid(account));
            exchange.json(200, token);
        } else {
            exchange.error(404, "not answered: " + exchange.method + " " + exchange.path);
        }
    }

    private static void oauthError(Exchange exchange, String error, String description) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        exchange.json(400, body);
    }

    // ---- apis.live.net/v5.0

    private void handleApi(Exchange exchange, String rest) throws IOException, LiveError {
        String[] parts = rest.split("/", -1);
        if (parts[0].equals("download") && parts.length >= 3) {
            download(exchange, parts[1], parts[2]);
            return;
        }
        String account = exchange.account();
        if (account == null) {
            String given = exchange.header("Authorization") != null ? exchange.header("Authorization")
                    : exchange.query.get("access_token");
            throw given == null
                    ? new LiveError(401, "request_token_missing", "The request doesn't include an access token.")
                    : new LiveError(401, "request_token_invalid", "The access token isn't valid.");
        }
        String method = exchange.query.containsKey("method")
                ? exchange.query.get("method").toUpperCase(Locale.US) : exchange.method;

        if (parts[0].equals("me") && parts.length == 1) {
            requireMethod(method, "GET");
            exchange.json(200, user(account));
            return;
        }
        FileStore.Item item;
        int next;
        if (parts[0].equals("me") && parts[1].equals("skydrive")) {
            item = store.root(account);
            next = 2;
            if (parts.length == 3 && parts[2].equals("quota")) {
                requireMethod(method, "GET");
                long quota = store.quota(account);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("quota", quota);
                answer.put("available", Math.max(0, quota - store.used(account)));
                exchange.json(200, answer);
                return;
            }
        } else {
            item = item(account, parts[0]);
            next = 1;
        }
        String what = parts.length > next ? parts[next] : "";

        if (what.isEmpty() && parts.length == next) {
            itemCall(exchange, method, account, item);
        } else if (what.equals("files") && parts.length == next + 1) {
            requireMethod(method, "GET");
            requireFolder(item);
            List<Object> data = new ArrayList<>();
            for (FileStore.Item child : store.children(item.id)) {
                data.add(json(exchange, child));
            }
            exchange.json(200, singleton("data", data));
        } else if (what.equals("files")) {
            if (!method.equals("PUT") && !method.equals("POST")) {
                throw methodInvalid(method);
            }
            StringBuilder name = new StringBuilder(parts[next + 1]);
            for (int i = next + 2; i < parts.length; i++) {
                name.append('/').append(parts[i]);
            }
            try {
                upload(exchange, account, item, name.toString());
            } catch (LiveError e) {
                exchange.body();
                throw e;
            }
        } else if (what.equals("content") && parts.length == next + 1) {
            requireMethod(method, "GET");
            if (item.folder) {
                throw new LiveError(400, "request_url_invalid", "Folders have no content.");
            }
            location(exchange, downloadUrl(exchange, item));
        } else if (what.equals("picture") && parts.length == next + 1) {
            requireMethod(method, "GET");
            if (!"photo".equals(type(item))) {
                throw new LiveError(400, "request_url_invalid", "The item '" + liveId(item) + "' has no picture.");
            }
            location(exchange, downloadUrl(exchange, item));
        } else if (what.equals("shared_read_link") && parts.length == next + 1) {
            requireMethod(method, "GET");
            exchange.json(200, singleton("link", downloadUrl(exchange, item)));
        } else {
            throw new LiveError(400, "request_url_invalid", "The URL contains the path '" + rest + "', which isn't supported.");
        }
    }

    /** GET, PUT (rename), POST (new folder), MOVE and DELETE on an item. */
    private void itemCall(Exchange exchange, String method, String account, FileStore.Item item)
            throws IOException, LiveError {
        switch (method) {
            case "GET":
                exchange.json(200, json(exchange, item));
                return;
            case "POST": {
                requireFolder(item);
                String name = validName(bodyString(exchange, "name", true));
                if (childNamed(item, name) != null) {
                    throw exists(name);
                }
                exchange.json(201, json(exchange, store.createFolder(item.id, name)));
                return;
            }
            case "PUT": {
                String name = bodyString(exchange, "name", false);
                if (name != null && !name.equals(item.name)) {
                    requireNotRoot(item);
                    validName(name);
                    FileStore.Item other = childNamed(store.get(item.parentId), name);
                    if (other != null && other != item) {
                        throw exists(name);
                    }
                    item = store.move(item.id, null, name);
                }
                exchange.json(200, json(exchange, item));
                return;
            }
            case "MOVE": {
                requireNotRoot(item);
                String destination = bodyString(exchange, "destination", true);
                FileStore.Item target = destination.replaceFirst("^/+", "").equals("me/skydrive")
                        ? store.root(account) : item(account, destination);
                requireFolder(target);
                for (FileStore.Item up = target; up != null; up = store.get(up.parentId)) {
                    if (up == item) {
                        throw new LiveError(400, "request_parameter_invalid", "A folder can't be moved into itself.");
                    }
                }
                if (target.id.equals(item.parentId)) {
                    exchange.json(200, json(exchange, item));
                    return;
                }
                if (childNamed(target, item.name) != null) {
                    throw exists(item.name);
                }
                exchange.json(200, json(exchange, store.move(item.id, target.id, null)));
                return;
            }
            case "DELETE":
                requireNotRoot(item);
                store.trash(item.id);
                exchange.send(204, "application/json; charset=utf-8", new byte[0]);
                return;
            default:
                throw methodInvalid(method);
        }
    }

    private void upload(Exchange exchange, String account, FileStore.Item folder, String name)
            throws IOException, LiveError {
        requireFolder(folder);
        validName(name);
        String overwrite = exchange.query.containsKey("overwrite") ? exchange.query.get("overwrite") : "true";
        FileStore.Item existing = childNamed(folder, name);
        if (existing != null && (existing.folder || overwrite.equals("false"))) {
            throw exists(name);
        }
        if (existing != null && overwrite.equalsIgnoreCase("ChooseNewName")) {
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String extension = dot > 0 ? name.substring(dot) : "";
            for (int n = 1; childNamed(folder, name) != null; n++) {
                name = base + " (" + n + ")" + extension;
            }
            existing = null;
        }
        String length = exchange.header("Content-Length");
        long free = store.quota(account) - store.used(account) + (existing != null ? existing.size() : 0);
        if (length != null && Long.parseLong(length) > free) {
            throw quotaExceeded();
        }
        FileStore.Item item = store.write(folder.id, existing != null ? existing.name : name, exchange.http.getRequestBody());
        if (existing == null && store.used(account) > store.quota(account)) {
            store.delete(item.id);
            throw quotaExceeded();
        }
        exchange.json(201, json(exchange, item));
    }

    private void download(Exchange exchange, String storeId, String signature) throws IOException, LiveError {
        FileStore.Item item = store.get(storeId);
        if (item == null || item.trashed || !signature.equals(sign(storeId))) {
            throw new LiveError(404, "request_resource_not_found", "The resource doesn't exist.");
        }
        if (item.folder) {
            List<Object> data = new ArrayList<>();
            for (FileStore.Item child : store.children(item.id)) {
                data.add(json(exchange, child));
            }
            exchange.json(200, singleton("data", data));
            return;
        }
        String contentType = URLConnection.guessContentTypeFromName(item.name);
        exchange.file(item.file, contentType != null ? contentType : "application/octet-stream");
    }

    /** A redirect to a URL, or {"location"} when the client asked for no redirects. */
    private static void location(Exchange exchange, String url) throws IOException {
        if ("true".equals(exchange.query.get("suppress_redirects"))) {
            exchange.json(200, singleton("location", url));
        } else {
            exchange.redirect(url);
        }
    }

    // ---- objects

    private Map<String, Object> user(String account) {
        String local = account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
        String[] names = local.split("[._]", 2);
        String first = capitalize(names[0]);
        String last = names.length > 1 ? capitalize(names[1]) : "";
        String email = account.contains("@") ? account : account + "@outlook.com";
        Map<String, Object> emails = new LinkedHashMap<>();
        emails.put("preferred", email);
        emails.put("account", email);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", cid(account));
        user.put("name", last.isEmpty() ? first : first + " " + last);
        user.put("first_name", first);
        user.put("last_name", last);
        user.put("link", "https://profile.live.com/");
        user.put("emails", emails);
        // The locale is always en_US here, whatever the account; Live reports the user's own
        // locale.
        user.put("locale", "en_US");
        return user;
    }

    private Map<String, Object> json(Exchange exchange, FileStore.Item item) {
        String base = apiBase(exchange);
        String id = liveId(item);
        Map<String, Object> from = new LinkedHashMap<>();
        from.put("name", user(item.account).get("name"));
        from.put("id", cid(item.account));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("from", from);
        json.put("name", name(item));
        // The description is always an empty string in this stub, whereas Live returns the
        // description set on the item.
        json.put("description", "");
        if (!item.isRoot()) {
            json.put("parent_id", liveId(store.get(item.parentId)));
        }
        json.put("size", item.folder ? totalSize(item) : item.size());
        if (item.folder) {
            json.put("upload_location", base + id + "/files/");
            json.put("count", store.children(item.id).size());
        } else {
            json.put("upload_location", base + id + "/content/");
            json.put("source", downloadUrl(exchange, item));
        }
        // Here "link" is the same token-free download URL as "source", while Live's link opens the
        // item in the OneDrive web view.
        json.put("link", downloadUrl(exchange, item));
        json.put("type", type(item));
        // All three timestamps come from the one modification time, so created_time always equals
        // updated_time; Live keeps the creation time apart.
        String time = date(item.modified());
        json.put("created_time", time);
        json.put("updated_time", time);
        json.put("client_updated_time", time);
        return json;
    }

    private long totalSize(FileStore.Item folder) {
        long total = 0;
        for (FileStore.Item child : store.children(folder.id)) {
            total += child.folder ? totalSize(child) : child.size();
        }
        return total;
    }

    private static String type(FileStore.Item item) {
        if (item.folder) {
            return "folder";
        }
        String name = item.name.toLowerCase(Locale.US);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (extension) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "tif": case "tiff": case "webp":
                return "photo";
            case "mp4": case "mov": case "avi": case "wmv": case "3gp": case "mkv": case "m4v": case "webm":
                return "video";
            case "mp3": case "wav": case "wma": case "m4a": case "aac": case "flac": case "ogg":
                return "audio";
            default:
                return "file";
        }
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ---- ids and URLs

    /** The user id of an account: 16 hex digits. */
    private static String cid(String account) {
        return sha256(account).substring(0, 16);
    }

    private static String liveId(FileStore.Item item) {
        String cid = cid(item.account);
        return (item.folder ? "folder." : "file.") + cid + "." + cid.toUpperCase(Locale.US) + "!" + item.id;
    }

    /** The item of a Live id (or me/skydrive) that the account may see. */
    private FileStore.Item item(String account, String liveId) throws LiveError {
        int bang = liveId.lastIndexOf('!');
        FileStore.Item item = bang < 0 ? null : store.get(liveId.substring(bang + 1));
        if (item == null || item.trashed || !item.account.equals(account) || !item.file.exists()) {
            throw new LiveError(404, "request_resource_not_found", "The resource '" + liveId + "' doesn't exist.");
        }
        return item;
    }

    private static String apiBase(Exchange exchange) {
        return "http://" + exchange.header("Host") + "/apis.live.net" + API;
    }

    /** A URL that serves the item's bytes without a token, like Live's pre-signed file URLs. */
    private String downloadUrl(Exchange exchange, FileStore.Item item) {
        return apiBase(exchange) + "download/" + item.id + "/" + sign(item.id) + "/" + encode(name(item)).replace("+", "%20");
    }

    /** The item's name; the root is "OneDrive". */
    private static String name(FileStore.Item item) {
        return item.isRoot() ? "OneDrive" : item.name;
    }

    private String sign(String storeId) {
        return sha256(secret + ":" + storeId).substring(0, 24);
    }

    // ---- checks

    private FileStore.Item childNamed(FileStore.Item folder, String name) {
        for (FileStore.Item child : store.children(folder.id)) {
            if (child.name.equalsIgnoreCase(name)) {
                return child;
            }
        }
        return null;
    }

    private static void requireMethod(String method, String allowed) throws LiveError {
        if (!method.equals(allowed)) {
            throw methodInvalid(method);
        }
    }

    private static void requireFolder(FileStore.Item item) throws LiveError {
        if (!item.folder) {
            throw new LiveError(400, "request_url_invalid", "The item '" + liveId(item) + "' isn't a folder.");
        }
    }

    private static void requireNotRoot(FileStore.Item item) throws LiveError {
        if (item.isRoot()) {
            throw new LiveError(403, "request_forbidden", "The root folder can't be changed.");
        }
    }

    private static String validName(String name) throws LiveError {
        boolean bad = name.trim().isEmpty() || name.equals(".") || name.equals("..") || name.endsWith(".");
        for (char c : name.toCharArray()) {
            bad |= INVALID_NAME_CHARS.indexOf(c) >= 0 || c < 32;
        }
        if (bad) {
            throw new LiveError(400, "request_parameter_invalid", "The name '" + name + "' isn't valid.");
        }
        return name;
    }

    /** A string field of the JSON body; null if absent and not required. */
    private static String bodyString(Exchange exchange, String field, boolean required) throws IOException, LiveError {
        JsonObject body;
        try {
            JsonElement parsed = new JsonParser().parse(exchange.bodyText());
            body = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null) {
            throw new LiveError(400, "request_body_invalid", "The request entity body isn't valid JSON.");
        }
        JsonElement value = body.get(field);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
            if (required) {
                throw new LiveError(400, "request_parameter_missing",
                        "The request entity body is missing the required parameter '" + field + "'.");
            }
            return null;
        }
        return value.getAsString();
    }

    private static LiveError exists(String name) {
        return new LiveError(409, "resource_already_exists", "The resource '" + name + "' already exists.");
    }

    private static LiveError quotaExceeded() {
        return new LiveError(507, "resource_quota_exceeded", "There isn't enough free space for the upload.");
    }

    private static LiveError methodInvalid(String method) {
        return new LiveError(405, "request_method_invalid", "The request doesn't support the HTTP method '" + method + "'.");
    }

    // ---- helpers

    private static Map<String, Object> singleton(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
