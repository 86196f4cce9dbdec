// Stand-in for Box's servers (Content API 2.0 on api.box.com and upload.box.com, OAuth 2 and
// shared links on app.box.com), which can't be reached here: part of the stand-in server (see
// StandInServer), answering what the app's Box library (com.welnelin.boxlibrary) sends, from the
// files of a FileStore.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnelin.boxlibrary.util.Hosts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The Box API calls of the app: users/me, folders, files, trash, shared links, uploads, events and
 * the OAuth code and token endpoints. Box's root folder is "0"; other ids are the FileStore's.
 */
public final class BoxService implements StandInServer.Service {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String FIELDS_MINI = "type,id,name";

    private final FileStore store;
    /** Shared links by item id, and item ids by link key. */
    private final Map<String, SharedLink> links = new HashMap<>();
    private final Map<String, String> linkItems = new HashMap<>();
    /** The Box event type of each change made through this service, by change number. */
    private final Map<Long, String> eventTypes = new HashMap<>();
    /** The last JSON given out for each item, to describe items that are gone in events. */
    private final Map<String, Map<String, Object>> lastSeen = new HashMap<>();

    private static final class SharedLink {
        final String key;
        String access;
        int downloads;

        SharedLink(String key, String access) {
            this.key = key;
            this.access = access;
        }
    }

    /** A FileStore call made through this service, recorded as a Box event. */
    private interface Operation {
        FileStore.Item run() throws IOException;
    }

    BoxService(FileStore store) {
        this.store = store;
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        if (ex.host.equals("app.box.com")) {
            if (ex.path.equals("/api/oauth2/authorize")) {
                authorize(ex);
            } else if (ex.path.equals("/api/oauth2/token") && ex.method.equals("POST")) {
                token(ex);
            } else if (ex.path.startsWith("/s/") || ex.path.startsWith("/shared/static/")) {
                sharedContent(ex);
            } else {
                error(ex, 404, "not_found", "Not Found");
            }
            return;
        }
        String account = ex.account();
        if (account == null) {
            ex.http.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"Service\", "
                    + "error=\"invalid_token\", error_description=\"The access token provided is invalid.\"");
            error(ex, 401, "unauthorized", "Unauthorized");
        } else if (ex.host.equals("upload.box.com") && ex.path.equals("/api/2.0/files/content")
                && ex.method.equals("POST")) {
            upload(ex, account);
        } else if (ex.host.equals("api.box.com") && ex.path.startsWith("/2.0/")) {
            api(ex, account, ex.path.substring("/2.0".length()).split("/"));
        } else {
            error(ex, 404, "not_found", "Not Found");
        }
    }

    // ---- the API on api.box.com/2.0 ----

    private void api(Exchange ex, String account, String[] p) throws IOException {
        // p[0] is "" (the path starts with "/"), p[1] the collection.
        String method = ex.method;
        String fields = ex.query.get("fields");
        if (p.length == 3 && p[1].equals("users") && p[2].equals("me") && method.equals("GET")) {
            ex.json(200, GSON.toJson(filter(user(account), fields)));
        } else if (p.length == 2 && p[1].equals("events") && method.equals("GET")) {
            events(ex, account);
        } else if (p.length == 4 && p[1].equals("folders") && p[2].equals("trash") && p[3].equals("items")
                && method.equals("GET")) {
            List<FileStore.Item> trashed = store.trashed(account);
            sortItems(trashed);
            page(ex, trashed, fields);
        } else if (p.length == 2 && p[1].equals("folders") && method.equals("POST")) {
            createFolder(ex, account);
        } else if (p.length >= 3 && (p[1].equals("folders") || p[1].equals("files"))) {
            boolean folder = p[1].equals("folders");
            String id = p[2];
            String sub = p.length > 3 ? p[3] : null;
            if (p.length > 4) {
                error(ex, 404, "not_found", "Not Found");
            } else if (sub == null && method.equals("POST")) {
                restore(ex, account, id, folder);
            } else if ("trash".equals(sub)) {
                FileStore.Item item = store.get(id);
                if (!owned(item, account) || item.folder != folder || !item.trashed) {
                    error(ex, 404, "not_found", "Item is not trashed");
                } else if (method.equals("GET")) {
                    ex.json(200, GSON.toJson(filter(json(item), fields)));
                } else if (method.equals("DELETE")) {
                    store.delete(item.id);
                    ex.send(204, "application/json", new byte[0]);
                } else {
                    error(ex, 405, "method_not_allowed", "Method Not Allowed");
                }
            } else {
                FileStore.Item item = live(account, id);
                if (item == null || item.folder != folder) {
                    FileStore.Item trashed = store.get(id);
                    error(ex, 404, owned(trashed, account) && trashed.trashed ? "trashed" : "not_found",
                            "Not Found");
                } else if (sub == null) {
                    item(ex, account, item);
                } else if (folder && sub.equals("items") && method.equals("GET")) {
                    List<FileStore.Item> children = store.children(item.id);
                    sortItems(children);
                    page(ex, children, fields == null ? FIELDS_MINI : fields);
                } else if (!folder && sub.equals("content") && method.equals("GET")) {
                    ex.file(item.file, mimeType(item.name));
                } else if (!folder && sub.startsWith("thumbnail.") && method.equals("GET")) {
                    String type = mimeType(item.name);
                    if (type.startsWith("image/")) {
                        // The thumbnail is the original file, in its own image type, whatever
                        // extension or min/max size was asked for. Box returns a scaled image in
                        // the format the extension names.
                        ex.file(item.file, type);
                    } else {
                        error(ex, 404, "not_found", "No thumbnail for this file type");
                    }
                } else {
                    error(ex, 404, "not_found", "Not Found");
                }
            }
        } else {
            error(ex, 404, "not_found", "Not Found");
        }
    }

    /** GET, PUT (rename, move, shared link) and DELETE (to the trash) of a file or folder. */
    private void item(Exchange ex, String account, FileStore.Item item) throws IOException {
        String fields = ex.query.get("fields");
        if (ex.method.equals("GET")) {
            Map<String, Object> json = json(item);
            if (item.folder && (fields == null || fields.contains("item_collection"))) {
                List<FileStore.Item> children = store.children(item.id);
                sortItems(children);
                List<Object> entries = new ArrayList<>();
                for (FileStore.Item child : children.subList(0, Math.min(100, children.size()))) {
                    entries.add(mini(child));
                }
                Map<String, Object> collection = new LinkedHashMap<>();
                collection.put("total_count", children.size());
                collection.put("entries", entries);
                collection.put("offset", 0);
                collection.put("limit", 100);
                json.put("item_collection", collection);
            }
            ex.json(200, GSON.toJson(filter(json, fields)));
        } else if (ex.method.equals("PUT")) {
            JsonObject body = jsonBody(ex);
            // Only name, parent.id and shared_link are read from the body, and no If-Match header
            // is checked. Box also applies fields such as description and tags, and answers 412
            // when If-Match doesn't match the item.
            String name = Exchange.string(body, "name");
            String parentId = body.has("parent") && body.get("parent").isJsonObject()
                    ? Exchange.string(body.getAsJsonObject("parent"), "id") : null;
            if (name != null || parentId != null) {
                if (item.isRoot()) {
                    error(ex, 403, "access_denied_insufficient_permissions", "The root folder can't be changed");
                    return;
                }
                FileStore.Item parent = parentId == null ? store.get(item.parentId) : live(account, parentId);
                String newName = name == null ? item.name : name;
                if (parent == null || !parent.folder) {
                    error(ex, 404, "not_found", "Parent folder not found");
                    return;
                }
                if (!checkName(ex, newName) || !checkConflict(ex, parent, newName, item)) {
                    return;
                }
                if (item.folder && within(parent, item)) {
                    error(ex, 400, "bad_request", "A folder can't be moved into itself or its subfolders");
                    return;
                }
                final String targetParent = parent.id;
                boolean moved = !parent.id.equals(item.parentId);
                record(moved ? "ITEM_MOVE" : "ITEM_RENAME",
                        () -> store.move(item.id, targetParent, newName));
            }
            if (body.has("shared_link")) {
                JsonElement link = body.get("shared_link");
                if (link.isJsonNull()) {
                    unshare(item.id);
                } else {
                    // Only the access level of the link is kept; a password, unshared_at or
                    // permissions sent with it are ignored. Box stores and applies these.
                    String access = link.isJsonObject() ? Exchange.string(link.getAsJsonObject(), "access") : null;
                    share(item.id, access == null ? "open" : access);
                }
            }
            ex.json(200, GSON.toJson(filter(json(item), fields)));
        } else if (ex.method.equals("DELETE")) {
            if (item.isRoot()) {
                error(ex, 403, "access_denied_insufficient_permissions", "The root folder can't be deleted");
            } else if (item.folder && !"true".equals(ex.query.get("recursive"))
                    && !store.children(item.id).isEmpty()) {
                error(ex, 400, "folder_not_empty", "Cannot delete - folder not empty");
            } else {
                record("ITEM_TRASH", () -> {
                    store.trash(item.id);
                    return item;
                });
                ex.send(204, "application/json", new byte[0]);
            }
        } else {
            error(ex, 405, "method_not_allowed", "Method Not Allowed");
        }
    }

    private void createFolder(Exchange ex, String account) throws IOException {
        JsonObject body = jsonBody(ex);
        String name = Exchange.string(body, "name");
        String parentId = body.has("parent") && body.get("parent").isJsonObject()
                ? Exchange.string(body.getAsJsonObject("parent"), "id") : null;
        FileStore.Item parent = parentId == null ? null : live(account, parentId);
        if (name == null || parentId == null) {
            error(ex, 400, "bad_request", "name and parent.id are required");
        } else if (parent == null || !parent.folder) {
            error(ex, 404, "not_found", "Parent folder not found");
        } else if (checkName(ex, name) && checkConflict(ex, parent, name, null)) {
            FileStore.Item folder = record("ITEM_CREATE", () -> store.createFolder(parent.id, name));
            ex.json(201, GSON.toJson(filter(json(folder), ex.query.get("fields"))));
        }
    }

    /** POST to a trashed item: back to its folder (or the one in the body, or the root). */
    private void restore(Exchange ex, String account, String id, boolean folder) throws IOException {
        FileStore.Item item = store.get(id);
        if (!owned(item, account) || item.folder != folder || !item.trashed) {
            error(ex, 404, "not_found", "Item is not in the trash");
            return;
        }
        FileStore.Item holder = store.get(item.parentId);
        if (holder != null && holder.trashed) {
            error(ex, 400, "bad_request", "The item's folder is in the trash; restore that folder");
            return;
        }
        JsonObject body = jsonBody(ex);
        String name = Exchange.string(body, "name");
        String parentId = body.has("parent") && body.get("parent").isJsonObject()
                ? Exchange.string(body.getAsJsonObject("parent"), "id") : null;
        FileStore.Item parent = parentId != null ? live(account, parentId) : store.get(item.parentId);
        if (parentId != null && (parent == null || !parent.folder)) {
            error(ex, 404, "not_found", "Parent folder not found");
            return;
        }
        if (parent == null || parent.trashed || !parent.file.exists()) {
            parent = store.root(account);
        }
        String newName = name == null ? item.name : name;
        if (!checkName(ex, newName) || !checkConflict(ex, parent, newName, null)) {
            return;
        }
        item.parentId = parent.id;
        item.name = newName;
        record("ITEM_UNDELETE_VIA_TRASH", () -> store.restore(item.id));
        ex.json(201, GSON.toJson(filter(json(item), ex.query.get("fields"))));
    }

    /** POST upload.box.com/api/2.0/files/content: the "attributes" part, then the "file" part. */
    private void upload(Exchange ex, String account) throws IOException {
        List<Part> parts = parts(ex.header("Content-Type"), body(ex));
        Part file = null;
        JsonObject attributes = null;
        for (Part part : parts) {
            if ("file".equals(part.name)) {
                file = part;
            } else if ("attributes".equals(part.name)) {
                if (file != null) {
                    error(ex, 400, "metadata_after_file_contents", "The attributes part must come before the file part");
                    return;
                }
                attributes = Exchange.parse(part.data);
            }
        }
        if (file == null || attributes == null) {
            error(ex, 400, "bad_request", "The attributes and file parts are required");
            return;
        }
        String name = Exchange.string(attributes, "name");
        if (name == null) {
            name = file.filename;
        }
        String parentId = attributes.has("parent") && attributes.get("parent").isJsonObject()
                ? Exchange.string(attributes.getAsJsonObject("parent"), "id") : null;
        FileStore.Item parent = parentId == null ? null : live(account, parentId);
        if (parent == null || !parent.folder) {
            error(ex, 404, "not_found", "Parent folder not found");
        } else if (checkName(ex, name) && checkConflict(ex, parent, name, null)) {
            // Only the account's total quota is checked. Box also refuses a file over the plan's
            // per-file upload limit, and a body whose SHA-1 doesn't match a content-md5 header.
            if (store.used(account) + file.data.length > store.quota(account)) {
                error(ex, 403, "storage_limit_exceeded", "Account storage limit reached");
                return;
            }
            final String fileName = name;
            final byte[] data = file.data;
            FileStore.Item item = record("ITEM_UPLOAD",
                    () -> store.write(parent.id, fileName, new ByteArrayInputStream(data)));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("total_count", 1);
            answer.put("entries", Collections.singletonList(json(item)));
            ex.json(201, GSON.toJson(answer));
        }
    }

    /**
     * GET /events: the changes after stream_position ("now" gives the current position and no
     * events), each with its item as the source.
     */
    private void events(Exchange ex, String account) throws IOException {
        // stream_type and the other event parameters are ignored, and every change of the account
        // is returned. Box filters the events by stream_type.
        String position = ex.query.get("stream_position");
        int limit = Exchange.number(ex.query.get("limit"), 100, 500);
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Object> entries = new ArrayList<>();
        long next;
        if (position == null || position.equals("now")) {
            store.changesSince(account, Long.MAX_VALUE);
            next = store.lastChange();
        } else {
            long since;
            try {
                since = Long.parseLong(position);
            } catch (NumberFormatException e) {
                error(ex, 400, "bad_request", "Invalid stream_position");
                return;
            }
            List<FileStore.Change> history = store.changesSince(account, 0);
            Map<String, Long> first = new HashMap<>();
            for (FileStore.Change change : history) {
                if (!first.containsKey(change.id)) {
                    first.put(change.id, change.seq);
                }
            }
            next = since;
            for (FileStore.Change change : history) {
                if (change.seq <= since) {
                    continue;
                }
                if (entries.size() == limit) {
                    break;
                }
                entries.add(event(change, first.get(change.id) == change.seq));
                next = change.seq;
            }
        }
        answer.put("chunk_size", entries.size());
        answer.put("next_stream_position", next);
        answer.put("entries", entries);
        ex.json(200, GSON.toJson(answer));
    }

    private Map<String, Object> event(FileStore.Change change, boolean first) {
        FileStore.Item item = store.get(change.id);
        Map<String, Object> source;
        if (item != null && item.file.exists()) {
            source = json(item);
        } else {
            // Gone for good: described as last seen, or as a bare file.
            Map<String, Object> seen;
            synchronized (lastSeen) {
                seen = lastSeen.get(change.id);
            }
            source = seen == null ? new LinkedHashMap<>() : new LinkedHashMap<>(seen);
            source.putIfAbsent("type", "file");
            source.put("id", change.id);
            source.putIfAbsent("name", "");
            source.putIfAbsent("size", 0L);
            source.putIfAbsent("modified_at", date(System.currentTimeMillis()));
            source.put("item_status", "deleted");
        }
        String type;
        synchronized (eventTypes) {
            type = eventTypes.get(change.seq);
        }
        if (type == null) {
            // A change seen in the folders, not made through the API.
            if (change.deleted) {
                type = "ITEM_TRASH";
            } else if (first) {
                type = "folder".equals(source.get("type")) ? "ITEM_CREATE" : "ITEM_UPLOAD";
            } else {
                type = "folder".equals(source.get("type")) ? "ITEM_MODIFY" : "ITEM_UPLOAD";
            }
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", "event");
        event.put("event_id", String.valueOf(change.seq));
        event.put("event_type", type);
        event.put("created_at", source.get("modified_at"));
        event.put("source", source);
        return event;
    }

    // ---- OAuth and shared links on app.box.com ----

    /** GET /api/oauth2/authorize: straight back to redirect_uri with code=<account>. */
    private void authorize(Exchange ex) throws IOException {
        String redirect = ex.query.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            ex.send(400, "text/plain", "redirect_uri is missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Signs the account in without any sign-in or consent page and sends the account name
        // itself back as the code. Box instead shows its sign-in and consent pages and issues an
        // opaque, short-lived code.
        String account = signInAccount(ex, "box_login");
        StringBuilder location = new StringBuilder(redirect).append(redirect.contains("?") ? '&' : '?');
        if (ex.query.containsKey("state")) {
            location.append("state=").append(encode(ex.query.get("state"))).append('&');
        }
        location.append("code=").append(encode(account));
        ex.redirect(location.toString());
    }

    /** POST /api/oauth2/token: an authorization code or a refresh token for the account's tokens. */
    private void token(Exchange ex) throws IOException {
        // client_id, client_secret and redirect_uri in the form are never checked here. Box
        // rejects a token request whose client credentials don't match the app.
        Map<String, String> form = ex.form();
        String grant = form.get("grant_type");
        String account;
        if ("authorization_code".equals(grant)) {
            String code = form.get("code");
            // Any non-empty code is taken as the account name, so a code never expires and can be
            // used again. A Box authorization code is single-use and expires within seconds.
            account = code == null || code.isEmpty() ? null : code;
        } else if ("refresh_token".equals(grant)) {
            account = accountOfRefresh(form.get("refresh_token"));
        } else {
            tokenError(ex, "unsupported_grant_type", "Grant type is not supported");
            return;
        }
        if (account == null) {
            tokenError(ex, "invalid_grant", "refresh_token".equals(grant)
                    ? "Invalid refresh token" : "Auth code doesn't exist or is invalid for the client");
            return;
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", StandInServer.tokenFor(account));
        token.put("expires_in", 3600);
        token.put("restricted_to", new ArrayList<>());
        // The refresh token is derived from the account and stays the same across exchanges. Box
        // issues a new refresh token on each exchange and stops accepting the old one.
        token.put("refresh_token", refreshTokenFor(account));
        token.put("token_type", "bearer");
        ex.json(200, token);
    }

    private void tokenError(Exchange ex, String error, String description) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", error);
        answer.put("error_description", description);
        ex.json(400, answer);
    }

    /** A shared link: the file's bytes, or the names in the folder. */
    private void sharedContent(Exchange ex) throws IOException {
        String key = ex.path.substring(ex.path.indexOf('/', 1) + 1);
        if (key.startsWith("static/")) {
            key = key.substring("static/".length());
        }
        if (key.contains(".")) {
            key = key.substring(0, key.indexOf('.'));
        }
        String id;
        SharedLink link;
        synchronized (links) {
            id = linkItems.get(key);
            link = id == null ? null : links.get(id);
        }
        FileStore.Item item = store.get(id);
        if (item == null || link == null || item.trashed || !item.file.exists()) {
            error(ex, 404, "not_found", "Shared item not found");
        } else if (item.folder) {
            // A shared folder link answers a plain-text list of its children's names, one per
            // line, with "/" after folders. Box serves an HTML page for browsing the folder.
            StringBuilder names = new StringBuilder();
            for (FileStore.Item child : store.children(item.id)) {
                names.append(child.name).append(child.folder ? "/" : "").append('\n');
            }
            ex.send(200, "text/plain; charset=utf-8", names.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            synchronized (links) {
                link.downloads++;
            }
            ex.file(item.file, mimeType(item.name));
        }
    }

    private void share(String id, String access) {
        synchronized (links) {
            SharedLink link = links.get(id);
            if (link == null) {
                StringBuilder key = new StringBuilder();
                String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
                for (int i = 0; i < 32; i++) {
                    key.append(chars.charAt(RANDOM.nextInt(chars.length())));
                }
                link = new SharedLink(key.toString(), access);
                links.put(id, link);
                linkItems.put(link.key, id);
            }
            link.access = access;
        }
    }

    private void unshare(String id) {
        synchronized (links) {
            SharedLink link = links.remove(id);
            if (link != null) {
                linkItems.remove(link.key);
            }
        }
    }

    // ---- JSON of items and users ----

    /** The full JSON of a file or folder, as Box gives it. */
    private Map<String, Object> json(FileStore.Item item) {
        // This JSON has no etag or sequence_id, and files have no sha1, though Box includes all of
        // these in full file and folder objects.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", item.folder ? "folder" : "file");
        json.put("id", boxId(item));
        json.put("name", item.isRoot() ? "All Files" : item.name);
        // The description is always empty, since PUT never stores one. Box returns the description
        // set on the item.
        json.put("description", "");
        json.put("size", item.folder ? treeSize(item.file) : item.size());
        FileStore.Item parent = item.isRoot() ? null : store.get(item.parentId);
        List<Object> path = new ArrayList<>();
        if (item.trashed) {
            Map<String, Object> trash = new LinkedHashMap<>();
            trash.put("type", "folder");
            trash.put("id", "1");
            trash.put("name", "Trash");
            path.add(trash);
        } else {
            for (FileStore.Item up = parent; up != null; up = up.isRoot() ? null : store.get(up.parentId)) {
                path.add(0, mini(up));
            }
        }
        Map<String, Object> pathCollection = new LinkedHashMap<>();
        pathCollection.put("total_count", path.size());
        pathCollection.put("entries", path);
        json.put("path_collection", pathCollection);
        json.put("created_at", date(created(item.file)));
        json.put("modified_at", date(item.modified()));
        json.put("trashed_at", item.trashed ? date(trashedAt(item.file)) : null);
        json.put("purged_at", null);
        json.put("content_created_at", date(created(item.file)));
        json.put("content_modified_at", date(item.modified()));
        json.put("owned_by", userMini(item.account));
        json.put("shared_link", sharedLink(item));
        json.put("parent", parent == null ? null : mini(parent));
        json.put("item_status", item.trashed ? "trashed" : "active");
        synchronized (lastSeen) {
            Map<String, Object> seen = new LinkedHashMap<>();
            seen.put("type", json.get("type"));
            seen.put("name", json.get("name"));
            seen.put("size", json.get("size"));
            seen.put("parent", json.get("parent"));
            lastSeen.put(item.id, seen);
        }
        return json;
    }

    private Map<String, Object> mini(FileStore.Item item) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", item.folder ? "folder" : "file");
        json.put("id", boxId(item));
        json.put("name", item.isRoot() ? "All Files" : item.name);
        return json;
    }

    private Map<String, Object> sharedLink(FileStore.Item item) {
        SharedLink link;
        int downloads;
        synchronized (links) {
            link = links.get(item.id);
            downloads = link == null ? 0 : link.downloads;
        }
        if (link == null) {
            return null;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("url", Hosts.url("https://app.box.com/s/" + link.key));
        String extension = item.name.contains(".") ? item.name.substring(item.name.lastIndexOf('.')) : "";
        json.put("download_url", item.folder ? null
                : Hosts.url("https://app.box.com/shared/static/" + link.key + extension));
        json.put("vanity_url", null);
        json.put("effective_access", link.access);
        // Password protection is always reported off and the preview count is always zero. Box
        // reports the link's real settings and counts.
        json.put("is_password_enabled", false);
        json.put("unshared_at", null);
        json.put("download_count", downloads);
        json.put("preview_count", 0);
        json.put("access", link.access);
        Map<String, Object> permissions = new LinkedHashMap<>();
        permissions.put("can_download", true);
        permissions.put("can_preview", true);
        json.put("permissions", permissions);
        return json;
    }

    private Map<String, Object> user(String account) {
        Map<String, Object> json = userMini(account);
        long created = created(store.folder(account));
        json.put("created_at", date(created));
        json.put("modified_at", date(created));
        // Language and timezone are fixed, and max_upload_size equals the whole quota. Box reports
        // the user's own settings and the plan's per-file limit.
        json.put("language", "en");
        json.put("timezone", "UTC");
        json.put("space_amount", store.quota(account));
        json.put("space_used", store.used(account));
        json.put("max_upload_size", store.quota(account));
        json.put("status", "active");
        return json;
    }

    private static Map<String, Object> userMini(String account) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", "user");
        json.put("id", account);
        json.put("name", account);
        json.put("login", email(account));
        return json;
    }

    /** Answers one page (offset, limit) of items as {total_count, entries, offset, limit}. */
    private void page(Exchange ex, List<FileStore.Item> items, String fields) throws IOException {
        int offset = Exchange.number(ex.query.get("offset"), 0, Integer.MAX_VALUE);
        int limit = Exchange.number(ex.query.get("limit"), 100, 1000);
        List<Object> entries = new ArrayList<>();
        for (int i = offset; i < items.size() && i < offset + limit; i++) {
            entries.add(filter(json(items.get(i)), fields));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("total_count", items.size());
        answer.put("entries", entries);
        answer.put("offset", offset);
        answer.put("limit", limit);
        ex.json(200, GSON.toJson(answer));
    }

    /** Keeps type, id and the asked fields, as Box answers a fields parameter. */
    private static Map<String, Object> filter(Map<String, Object> json, String fields) {
        if (fields == null || fields.isEmpty()) {
            return json;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            if (key.equals("type") || key.equals("id") || ("," + fields + ",").contains("," + key + ",")) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    // ---- checks and helpers ----

    /** The item with this Box id if the account owns it and it is not trashed, else null. */
    private FileStore.Item live(String account, String id) {
        FileStore.Item item = "0".equals(id) ? store.root(account) : store.get(id);
        return owned(item, account) && !item.trashed && item.file.exists() ? item : null;
    }

    private static boolean owned(FileStore.Item item, String account) {
        return item != null && item.account.equals(account);
    }

    private static String boxId(FileStore.Item item) {
        return item.isRoot() ? "0" : item.id;
    }

    private boolean checkName(Exchange ex, String name) throws IOException {
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")
                || name.contains("/") || name.contains("\\") || name.equals(FileStore.TRASH)
                || !name.equals(name.trim())) {
            error(ex, 400, "item_name_invalid", "Item name invalid");
            return false;
        }
        if (name.length() > 255) {
            error(ex, 400, "item_name_too_long", "Item name too long");
            return false;
        }
        return true;
    }

    /** Box names are unique in a folder regardless of case: a clash answers 409. */
    private boolean checkConflict(Exchange ex, FileStore.Item parent, String name, FileStore.Item self)
            throws IOException {
        for (FileStore.Item child : store.children(parent.id)) {
            if (child.name.equalsIgnoreCase(name) && child != self) {
                Map<String, Object> context = new LinkedHashMap<>();
                context.put("conflicts", Collections.singletonList(mini(child)));
                error(ex, 409, "item_name_in_use", "Item with the same name already exists", context);
                return false;
            }
        }
        return true;
    }

    /** Whether folder is item or lies inside it. */
    private boolean within(FileStore.Item folder, FileStore.Item item) {
        for (FileStore.Item up = folder; up != null; up = up.isRoot() ? null : store.get(up.parentId)) {
            if (up.id.equals(item.id)) {
                return true;
            }
        }
        return false;
    }

    /** Runs a FileStore call and notes the event type of the change it makes. */
    private FileStore.Item record(String eventType, Operation operation) throws IOException {
        synchronized (store) {
            FileStore.Item item = operation.run();
            synchronized (eventTypes) {
                eventTypes.put(store.lastChange(), eventType);
            }
            return item;
        }
    }

    private static void sortItems(List<FileStore.Item> items) {
        Collections.sort(items, (a, b) -> a.folder != b.folder ? (a.folder ? -1 : 1)
                : a.name.compareToIgnoreCase(b.name));
    }

    private void error(Exchange ex, int status, String code, String message) throws IOException {
        error(ex, status, code, message, null);
    }

    private void error(Exchange ex, int status, String code, String message, Object context) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("type", "error");
        error.put("status", status);
        error.put("code", code);
        if (context != null) {
            error.put("context_info", context);
        }
        error.put("help_url", "http://developers.box.com/docs/#errors");
        error.put("message", message);
        error.put("request_id", Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE));
        ex.json(status, GSON.toJson(error));
    }

    private static JsonObject jsonBody(Exchange ex) throws IOException {
        return Exchange.parse(body(ex));
    }

    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        return format.format(new Date(millis));
    }

    static long created(File file) {
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        } catch (IOException e) {
            return file.lastModified();
        }
    }

    /** When an item went to the trash: the time its holder folder in the trash was made. */
    static long trashedAt(File file) {
        for (File f = file; f.getParentFile() != null; f = f.getParentFile()) {
            if (f.getParentFile().getName().equals(FileStore.TRASH)) {
                return f.lastModified();
            }
        }
        return file.lastModified();
    }

    /** Bytes in a folder and its subfolders, the trash left out. */
    static long treeSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                if (!child.getName().equals(FileStore.TRASH)) {
                    total += treeSize(child);
                }
            }
        }
        return total;
    }

    // ---- shared with DriveService ----

    /** The account a sign-in page signs in: a hint parameter, unclouded.standin.account or "user". */
    static String signInAccount(Exchange ex, String hintParameter) {
        for (String name : new String[] {"login_hint", "account", hintParameter}) {
            String value = ex.query.get(name);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return System.getProperty("unclouded.standin.account", "user");
    }

    static String refreshTokenFor(String account) {
        return "refresh-" + account;
    }

    static String accountOfRefresh(String token) {
        return token != null && token.startsWith("refresh-") && token.length() > "refresh-".length()
                ? token.substring("refresh-".length()) : null;
    }

    /** The e-mail address of an account: the account itself if it is one. */
    static String email(String account) {
        return account.contains("@") ? account : account + "@example.com";
    }

    static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MIME type of a file name, "application/octet-stream" when unknown. */
    static String mimeType(String name) {
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
        String[][] known = {
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"webp", "image/webp"}, {"bmp", "image/bmp"}, {"mp4", "video/mp4"}, {"mkv", "video/x-matroska"},
            {"webm", "video/webm"}, {"3gp", "video/3gpp"}, {"mov", "video/quicktime"}, {"avi", "video/x-msvideo"},
            {"mp3", "audio/mpeg"}, {"ogg", "audio/ogg"}, {"wav", "audio/x-wav"}, {"m4a", "audio/mp4"},
            {"flac", "audio/flac"}, {"txt", "text/plain"}, {"html", "text/html"}, {"csv", "text/csv"},
            {"pdf", "application/pdf"}, {"zip", "application/zip"}, {"json", "application/json"},
            {"apk", "application/vnd.android.package-archive"},
        };
        for (String[] pair : known) {
            if (pair[0].equals(extension)) {
                return pair[1];
            }
        }
        String guess = URLConnection.guessContentTypeFromName(name);
        return guess == null ? "application/octet-stream" : guess;
    }

    /** The request body, unzipped if it was sent gzip-encoded. */
    static byte[] body(Exchange ex) throws IOException {
        byte[] body = ex.body();
        if (!"gzip".equalsIgnoreCase(ex.header("Content-Encoding"))) {
            return body;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** One part of a multipart body. */
    static final class Part {
        final Map<String, String> headers = new HashMap<>();
        String name;
        String filename;
        byte[] data;
    }

    /** The parts of a multipart (form-data or related) body. */
    static List<Part> parts(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        String boundary = null;
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.toLowerCase(Locale.US).startsWith("boundary=")) {
                    boundary = param.substring("boundary=".length()).replace("\"", "");
                }
            }
        }
        if (boundary == null) {
            return parts;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int lineEnd = indexOf(body, new byte[] {'\r', '\n'}, start);
            if (lineEnd < 0 || body.length > start + delimiter.length + 1
                    && body[start + delimiter.length] == '-' && body[start + delimiter.length + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, new byte[] {'\r', '\n', '\r', '\n'}, lineEnd);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, lineEnd + 2, Math.max(0, headersEnd - lineEnd - 2), StandardCharsets.UTF_8);
            for (String header : headers.split("\r\n")) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    part.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US),
                            header.substring(colon + 1).trim());
                }
            }
            String disposition = part.headers.get("content-disposition");
            if (disposition != null) {
                part.name = dispositionValue(disposition, "name");
                part.filename = dispositionValue(disposition, "filename");
            }
            int dataStart = headersEnd + 4;
            part.data = new byte[next - dataStart];
            System.arraycopy(body, dataStart, part.data, 0, part.data.length);
            parts.add(part);
            start = next + 2;
        }
        return parts;
    }

    private static String dispositionValue(String disposition, String key) {
        for (String param : disposition.split(";")) {
            param = param.trim();
            if (param.startsWith(key + "=")) {
                return param.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
