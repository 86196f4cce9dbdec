// Stand-in for Google's servers (the Drive API v2 on www.googleapis.com, Google OAuth 2 on
// accounts.google.com), which can't be reached here: part of the stand-in server (see
// StandInServer), answering what the google-api-services-drive v2 client sends for the app, from
// the files of a FileStore.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnelin.boxlibrary.util.Hosts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The Drive v2 calls of the app (about, files, changes, media uploads, downloads) and the OAuth
 * code and token endpoints. "root" names the account's root folder. Drive allows two items with
 * one title in a folder but a folder on disk does not, so a clashing title gets " (2)" and so on.
 */
public final class DriveService implements StandInServer.Service {

    static final String FOLDER = "application/vnd.google-apps.folder";

    private final FileStore store;
    /** Resumable uploads in progress, by upload_id. */
    private final Map<String, Upload> uploads = new HashMap<>();

    /** A resumable upload: its metadata and the bytes received so far, in a temporary file. */
    private static final class Upload {
        String account;
        JsonObject metadata;
        String fileId;
        File data;
        long received;
        long total = -1;
    }

    DriveService(FileStore store) {
        this.store = store;
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String path = ex.path;
        String method = ex.header("X-HTTP-Method-Override") != null
                ? ex.header("X-HTTP-Method-Override") : ex.method;
        if (ex.host.equals("accounts.google.com")) {
            if (path.equals("/o/oauth2/auth")) {
                authorize(ex);
            } else if (path.equals("/o/oauth2/token") && method.equals("POST")) {
                token(ex);
            } else if (path.equals("/o/oauth2/revoke")) {
                // Revocation answers 200 with an empty body for any token, or none, and revokes
                // nothing. Google instead answers 400 for a token it does not know.
                ex.send(200, "text/plain", new byte[0]);
            } else {
                ex.send(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        if (path.startsWith("/oauth2/v3/token") || path.startsWith("/oauth2/v4/token")) {
            token(ex);
            return;
        }
        if (ex.host.equals("www.googleapis.com") && path.startsWith("/thumbnail/")) {
            thumbnail(ex);
            return;
        }
        String account = ex.account();
        if (account == null) {
            account = StandInServer.accountOf(ex.query.get("access_token"));
        }
        if (account == null) {
            ex.http.getResponseHeaders().set("WWW-Authenticate",
                    "Bearer realm=\"https://accounts.google.com/\", error=invalid_token");
            error(ex, 401, "authError", "Invalid Credentials", "header", "Authorization");
        } else if (ex.host.equals("drive.google.com")) {
            web(ex, account);
        } else if (ex.host.equals("upload") && path.startsWith("/drive/v2/files")) {
            // The client puts "/upload/drive/v2/..." right after the root URL's host.
            upload(ex, account, method, path.substring("/drive/v2/files".length()));
        } else if (path.startsWith("/upload/drive/v2/files")) {
            upload(ex, account, method, path.substring("/upload/drive/v2/files".length()));
        } else if (path.startsWith("/drive/v2/")) {
            api(ex, account, method, path.substring("/drive/v2".length()).split("/"));
        } else {
            error(ex, 404, "notFound", "Not Found", null, null);
        }
    }

    // ---- the API on www.googleapis.com/drive/v2 ----

    private void api(Exchange ex, String account, String method, String[] p) throws IOException {
        if (p.length == 2 && p[1].equals("about") && method.equals("GET")) {
            about(ex, account);
        } else if (p.length == 2 && p[1].equals("changes") && method.equals("GET")) {
            changes(ex, account);
        } else if (p.length == 2 && p[1].equals("files") && method.equals("GET")) {
            list(ex, account);
        } else if (p.length == 2 && p[1].equals("files") && method.equals("POST")) {
            insert(ex, account, Exchange.parse(BoxService.body(ex)), null, 0);
        } else if (p.length == 3 && p[1].equals("files") && p[2].equals("trash") && method.equals("DELETE")) {
            for (FileStore.Item item : store.trashed(account)) {
                store.delete(item.id);
            }
            ex.send(204, "application/json", new byte[0]);
        } else if (p.length >= 3 && p.length <= 4 && p[1].equals("files")) {
            FileStore.Item item = owned(account, p[2]);
            String action = p.length == 4 ? p[3] : null;
            if (item == null) {
                error(ex, 404, "notFound", "File not found: " + p[2], "parameter", "fileId");
            } else if (action == null) {
                file(ex, account, method, item);
            } else if (action.equals("trash") && method.equals("POST")) {
                trash(ex, account, item);
            } else if (action.equals("untrash") && method.equals("POST")) {
                untrash(ex, account, item);
            } else {
                error(ex, 404, "notFound", "Not Found", null, null);
            }
        } else {
            error(ex, 404, "notFound", "Not Found", null, null);
        }
    }

    private void about(Exchange ex, String account) throws IOException {
        store.changesSince(account, Long.MAX_VALUE);
        long used = store.used(account);
        long inTrash = 0;
        for (FileStore.Item item : store.trashed(account)) {
            inTrash += BoxService.treeSize(item.file);
        }
        Map<String, Object> about = new LinkedHashMap<>();
        about.put("kind", "drive#about");
        // quotaBytesByService is fixed here. DRIVE carries the account's usage, while GMAIL and
        // PHOTOS always report "0", where Drive reports each service's real usage.
        about.put("selfLink", Hosts.url("https://www.googleapis.com/drive/v2/about"));
        about.put("name", account);
        about.put("user", user(account));
        about.put("quotaBytesTotal", String.valueOf(store.quota(account)));
        about.put("quotaBytesUsed", String.valueOf(used));
        about.put("quotaBytesUsedAggregate", String.valueOf(used));
        about.put("quotaBytesUsedInTrash", String.valueOf(inTrash));
        about.put("quotaType", "LIMITED");
        List<Object> services = new ArrayList<>();
        for (String service : new String[] {"DRIVE", "GMAIL", "PHOTOS"}) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("serviceName", service);
            entry.put("bytesUsed", service.equals("DRIVE") ? String.valueOf(used) : "0");
            services.add(entry);
        }
        about.put("quotaBytesByService", services);
        about.put("largestChangeId", String.valueOf(store.lastChange()));
        about.put("remainingChangeIds", "0");
        about.put("rootFolderId", store.root(account).id);
        about.put("permissionId", account);
        about.put("languageCode", "en");
        about.put("isCurrentAppInstalled", false);
        ex.json(200, about);
    }

    /** files.list: the q filter, maxResults and pageToken (the offset of the next page). */
    private void list(Exchange ex, String account) throws IOException {
        Query query;
        try {
            query = new Query(account, ex.query.get("q"));
        } catch (IllegalArgumentException e) {
            error(ex, 400, "invalid", "Invalid Value", "parameter", "q");
            return;
        }
        List<FileStore.Item> candidates = new ArrayList<>();
        if (query.parent != null) {
            FileStore.Item parent = owned(account, query.parent);
            if (parent != null) {
                candidates.addAll(store.children(parent.id));
                for (FileStore.Item trashed : store.trashed(account)) {
                    if (parent.id.equals(trashed.parentId)) {
                        candidates.add(trashed);
                    }
                }
            }
        } else {
            walk(store.root(account), candidates);
            candidates.addAll(store.trashed(account));
        }
        List<FileStore.Item> matches = new ArrayList<>();
        for (FileStore.Item item : candidates) {
            if (query.test(item)) {
                matches.add(item);
            }
        }
        Collections.sort(matches, (a, b) -> a.folder != b.folder ? (a.folder ? -1 : 1)
                : a.name.compareToIgnoreCase(b.name));
        // pageToken is a plain decimal offset into the sorted matches, so "100" starts at the
        // 101st item. Drive's page tokens are opaque strings that a client is not meant to build
        // itself.
        int offset = Exchange.number(ex.query.get("pageToken"), 0, Integer.MAX_VALUE);
        int max = Exchange.number(ex.query.get("maxResults"), 100, 1000);
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < matches.size() && i < offset + max; i++) {
            items.add(json(matches.get(i)));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kind", "drive#fileList");
        answer.put("selfLink", Hosts.url("https://www.googleapis.com/drive/v2/files"));
        if (offset + max < matches.size()) {
            answer.put("nextPageToken", String.valueOf(offset + max));
        }
        answer.put("items", items);
        ex.json(200, answer);
    }

    /**
     * changes.list: the newest change of each item from startChangeId (or pageToken) on;
     * nextPageToken is the change id the next page starts at.
     */
    private void changes(Exchange ex, String account) throws IOException {
        String start = ex.query.get("pageToken") != null ? ex.query.get("pageToken") : ex.query.get("startChangeId");
        long from;
        try {
            from = start == null ? 1 : Long.parseLong(start);
        } catch (NumberFormatException e) {
            error(ex, 400, "invalid", "Invalid Value", "parameter", "startChangeId");
            return;
        }
        boolean includeDeleted = !"false".equals(ex.query.get("includeDeleted"));
        int max = Exchange.number(ex.query.get("maxResults"), 100, 1000);
        List<FileStore.Change> changes = store.changesSince(account, from - 1);
        long largest = store.lastChange();
        Map<String, FileStore.Change> newest = new LinkedHashMap<>();
        for (FileStore.Change change : changes) {
            newest.remove(change.id);
            newest.put(change.id, change);
        }
        List<Object> items = new ArrayList<>();
        String nextPage = null;
        for (FileStore.Change change : newest.values()) {
            FileStore.Item item = store.get(change.id);
            boolean deleted = item == null || !item.file.exists();
            if (deleted && !includeDeleted) {
                continue;
            }
            if (items.size() == max) {
                nextPage = String.valueOf(change.seq);
                break;
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("kind", "drive#change");
            json.put("id", String.valueOf(change.seq));
            json.put("fileId", change.id);
            json.put("deleted", deleted);
            if (!deleted) {
                json.put("file", json(item));
            }
            json.put("modificationDate", date(deleted ? System.currentTimeMillis() : item.modified()));
            items.add(json);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kind", "drive#changeList");
        answer.put("largestChangeId", String.valueOf(largest));
        if (nextPage != null) {
            answer.put("nextPageToken", nextPage);
        }
        answer.put("items", items);
        ex.json(200, answer);
    }

    /** GET (metadata, or the bytes with alt=media), PUT and PATCH (title, parents), DELETE. */
    private void file(Exchange ex, String account, String method, FileStore.Item item) throws IOException {
        if (method.equals("GET")) {
            if ("media".equals(ex.query.get("alt"))) {
                if (item.folder) {
                    error(ex, 403, "fileNotDownloadable", "Only files with binary content can be downloaded",
                            null, null);
                } else {
                    ex.file(item.file, BoxService.mimeType(item.name));
                }
            } else {
                // Only top-level names are kept, so "labels/trashed" or "parents(id)" returns the
                // whole labels or parents field. Drive also trims the nested parts to what the
                // parameter names.
                ex.json(200, fields(json(item), ex.query.get("fields")));
            }
        } else if (method.equals("PUT") || method.equals("PATCH")) {
            if (!item.trashed && !update(ex, account, item, Exchange.parse(BoxService.body(ex)))) {
                return;
            }
            ex.json(200, json(item));
        } else if (method.equals("DELETE")) {
            if (item.isRoot()) {
                error(ex, 403, "insufficientFilePermissions", "The root folder can't be deleted", null, null);
            } else {
                store.delete(item.id);
                ex.send(204, "application/json", new byte[0]);
            }
        } else {
            error(ex, 405, "methodNotAllowed", "Method Not Allowed", null, null);
        }
    }

    /** Renames and moves an item as its new metadata asks; false when an error was answered. */
    private boolean update(Exchange ex, String account, FileStore.Item item, JsonObject metadata) throws IOException {
        String title = Exchange.string(metadata, "title");
        String parentId = null;
        String add = ex.query.get("addParents");
        if (add != null && !add.isEmpty()) {
            parentId = add.split(",")[0];
        } else if (metadata.has("parents") && metadata.get("parents").isJsonArray()) {
            List<String> ids = new ArrayList<>();
            for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                String id = parent.isJsonObject() ? Exchange.string(parent.getAsJsonObject(), "id") : null;
                FileStore.Item resolved = id == null ? null : owned(account, id);
                ids.add(resolved == null ? id : resolved.id);
            }
            if (!ids.isEmpty() && !ids.contains(item.parentId)) {
                parentId = ids.get(0);
            }
        }
        if (item.isRoot() || title == null && parentId == null) {
            return true;
        }
        FileStore.Item parent = parentId == null ? store.get(item.parentId) : owned(account, parentId);
        if (parent == null || !parent.folder || parent.trashed) {
            error(ex, 404, "notFound", "File not found: " + parentId, "parameter", "parents");
            return false;
        }
        for (FileStore.Item up = parent; up != null; up = up.isRoot() ? null : store.get(up.parentId)) {
            if (up.id.equals(item.id)) {
                error(ex, 400, "invalid", "A folder can't be moved into itself", null, null);
                return false;
            }
        }
        String name = title == null ? item.name : clean(title);
        if (!parent.id.equals(item.parentId) || !name.equals(item.name)) {
            store.move(item.id, parent.id, unique(parent, name, item));
        }
        return true;
    }

    private void trash(Exchange ex, String account, FileStore.Item item) throws IOException {
        if (item.isRoot()) {
            error(ex, 403, "insufficientFilePermissions", "The root folder can't be trashed", null, null);
            return;
        }
        if (!item.trashed) {
            store.trash(item.id);
        }
        ex.json(200, json(item));
    }

    /** untrash: back into its folder, or into the root when that folder is gone. */
    private void untrash(Exchange ex, String account, FileStore.Item item) throws IOException {
        if (item.trashed) {
            FileStore.Item parent = store.get(item.parentId);
            if (parent != null && parent.trashed) {
                error(ex, 400, "invalid", "The file's folder is in the trash", null, null);
                return;
            }
            if (parent == null || !parent.file.exists()) {
                parent = store.root(account);
            }
            item.name = unique(parent, item.name, null);
            item.parentId = parent.id;
            store.restore(item.id);
        }
        ex.json(200, json(item));
    }

    /** Creates a folder, or a file with the given content, from Drive metadata. */
    private void insert(Exchange ex, String account, JsonObject metadata, InputStream content, long size)
            throws IOException {
        FileStore.Item parent = store.root(account);
        if (metadata.has("parents") && metadata.get("parents").isJsonArray()
                && metadata.getAsJsonArray("parents").size() > 0) {
            JsonElement first = metadata.getAsJsonArray("parents").get(0);
            String id = first.isJsonObject() ? Exchange.string(first.getAsJsonObject(), "id") : null;
            parent = id == null ? null : owned(account, id);
            if (parent == null || !parent.folder || parent.trashed) {
                error(ex, 404, "notFound", "File not found: " + id, "parameter", "parents");
                return;
            }
        }
        if (store.used(account) + size > store.quota(account)) {
            error(ex, 403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.", null, null);
            return;
        }
        String title = Exchange.string(metadata, "title");
        String name = unique(parent, clean(title == null ? "Untitled" : title), null);
        FileStore.Item item;
        if (FOLDER.equals(Exchange.string(metadata, "mimeType"))) {
            item = store.createFolder(parent.id, name);
        } else {
            item = store.write(parent.id, name, content == null ? new ByteArrayInputStream(new byte[0]) : content);
        }
        ex.json(200, json(item));
    }

    // ---- media uploads on /upload/drive/v2/files ----

    /**
     * uploadType=media, multipart (JSON metadata and the media in one multipart/related body) or
     * resumable (a POST with the metadata for a session URL, then PUTs with Content-Range).
     */
    private void upload(Exchange ex, String account, String method, String rest) throws IOException {
        String fileId = rest.startsWith("/") && rest.length() > 1 ? rest.substring(1) : null;
        if (ex.query.get("upload_id") != null) {
            resume(ex, account, ex.query.get("upload_id"));
            return;
        }
        String type = ex.query.get("uploadType");
        if ("resumable".equals(type)) {
            Upload upload = new Upload();
            upload.account = account;
            upload.metadata = Exchange.parse(BoxService.body(ex));
            upload.fileId = fileId;
            String length = ex.header("X-Upload-Content-Length");
            upload.total = length == null ? -1 : Long.parseLong(length.trim());
            if (upload.total > 0 && store.used(account) + upload.total > store.quota(account)) {
                error(ex, 403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.", null, null);
                return;
            }
            upload.data = File.createTempFile("drive-upload", ".part");
            upload.data.deleteOnExit();
            String id = UUID.randomUUID().toString().replace("-", "");
            synchronized (uploads) {
                uploads.put(id, upload);
            }
            ex.http.getResponseHeaders().set("Location", Hosts.url("https://www.googleapis.com/upload/drive/v2/files"
                    + (fileId == null ? "" : "/" + fileId) + "?uploadType=resumable&upload_id=" + id));
            ex.send(200, "text/plain", new byte[0]);
        } else if ("multipart".equals(type)) {
            List<BoxService.Part> parts = BoxService.parts(ex.header("Content-Type"), BoxService.body(ex));
            if (parts.size() != 2) {
                error(ex, 400, "badContent", "A multipart upload needs a metadata and a media part", null, null);
                return;
            }
            byte[] media = parts.get(1).data;
            finish(ex, account, Exchange.parse(parts.get(0).data), fileId, new ByteArrayInputStream(media), media.length);
        } else {
            byte[] media = BoxService.body(ex);
            finish(ex, account, new JsonObject(), fileId, new ByteArrayInputStream(media), media.length);
        }
    }

    /** A PUT to a session URL: appends the Content-Range bytes; 308 until all have come. */
    private void resume(Exchange ex, String account, String id) throws IOException {
        Upload upload;
        synchronized (uploads) {
            upload = uploads.get(id);
        }
        if (upload == null || !upload.account.equals(account)) {
            error(ex, 404, "notFound", "No such upload session", null, null);
            return;
        }
        byte[] data = BoxService.body(ex);
        String range = ex.header("Content-Range");
        long start = upload.received;
        if (range == null) {
            upload.total = data.length;
        } else {
            String spec = range.trim().substring(range.trim().indexOf(' ') + 1);
            String[] sides = spec.split("/");
            if (!sides[0].equals("*")) {
                start = Long.parseLong(sides[0].substring(0, sides[0].indexOf('-')));
            }
            if (sides.length > 1 && !sides[1].equals("*")) {
                upload.total = Long.parseLong(sides[1]);
            }
        }
        if (start > upload.received) {
            error(ex, 400, "badContent", "Bytes missing before " + start, null, null);
            return;
        }
        int skip = (int) Math.min(data.length, upload.received - start);
        try (OutputStream out = new FileOutputStream(upload.data, true)) {
            out.write(data, skip, data.length - skip);
        }
        upload.received += data.length - skip;
        if (upload.total < 0 || upload.received < upload.total) {
            if (upload.received > 0) {
                ex.http.getResponseHeaders().set("Range", "bytes=0-" + (upload.received - 1));
            }
            ex.send(308, "text/plain", new byte[0]);
            return;
        }
        synchronized (uploads) {
            uploads.remove(id);
        }
        try (InputStream in = new FileInputStream(upload.data)) {
            finish(ex, account, upload.metadata, upload.fileId, in, upload.received);
        } finally {
            upload.data.delete();
        }
    }

    /** Stores uploaded content: a new file (insert) or new content for an existing one (update). */
    private void finish(Exchange ex, String account, JsonObject metadata, String fileId, InputStream content,
                        long size) throws IOException {
        if (fileId == null) {
            insert(ex, account, metadata, content, size);
            return;
        }
        FileStore.Item item = owned(account, fileId);
        if (item == null || item.folder || item.trashed) {
            error(ex, 404, "notFound", "File not found: " + fileId, "parameter", "fileId");
        } else if (store.used(account) - item.size() + size > store.quota(account)) {
            error(ex, 403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.", null, null);
        } else {
            store.write(item.parentId, item.name, content);
            if (update(ex, account, item, metadata)) {
                ex.json(200, json(item));
            }
        }
    }

    // ---- links handed out: thumbnails, and the drive.google.com pages ----

    /** The thumbnailLink: /thumbnail/<id>/<token>=s<size>, good without other authorization. */
    private void thumbnail(Exchange ex) throws IOException {
        String[] p = ex.path.split("/");
        String token = p.length == 4 && p[3].contains("=s") ? p[3].substring(0, p[3].lastIndexOf("=s")) : null;
        String account = StandInServer.accountOf(token);
        FileStore.Item item = account == null || p.length != 4 ? null : owned(account, p[2]);
        if (item == null || item.folder || !BoxService.mimeType(item.name).startsWith("image/")) {
            ex.send(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else {
            // The whole image is served at its own size, and the "=s220" size in the link is
            // ignored. Google's thumbnail links serve an image scaled to that size.
            ex.file(item.file, BoxService.mimeType(item.name));
        }
    }

    /** webContentLink (/uc?id=) and alternateLink (/file/d/<id>/view, /folderview?id=). */
    private void web(Exchange ex, String account) throws IOException {
        String id = ex.query.get("id");
        if (ex.path.startsWith("/file/d/")) {
            id = ex.path.split("/")[3];
        }
        FileStore.Item item = id == null ? null : owned(account, id);
        if (item == null || item.trashed) {
            ex.send(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else if (item.folder) {
            StringBuilder names = new StringBuilder();
            for (FileStore.Item child : store.children(item.id)) {
                // A folder link answers a plain-text list of its children's names, one per line,
                // with "/" after folder names. drive.google.com answers these links with an HTML
                // page.
                names.append(child.name).append(child.folder ? "/" : "").append('\n');
            }
            ex.send(200, "text/plain; charset=utf-8", names.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            ex.file(item.file, BoxService.mimeType(item.name));
        }
    }

    // ---- OAuth on accounts.google.com ----

    /** The sign-in page: straight back to redirect_uri with code=<account>. */
    private void authorize(Exchange ex) throws IOException {
        String redirect = ex.query.get("redirect_uri");
        // No sign-in or consent page is shown, and the code handed back is the account name
        // itself, where Google issues an opaque one-time code.
        String account = BoxService.signInAccount(ex, "account");
        if (redirect == null || redirect.isEmpty()) {
            ex.send(400, "text/plain", "Error: redirect_uri_mismatch".getBytes(StandardCharsets.UTF_8));
        } else if (redirect.startsWith("urn:ietf:wg:oauth:2.0:oob")) {
            String page = "<html><head><title>Success code=" + account + "</title></head><body>"
                    + "<textarea id=\"code\">" + account + "</textarea></body></html>";
            ex.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            StringBuilder location = new StringBuilder(redirect).append(redirect.contains("?") ? '&' : '?');
            if (ex.query.containsKey("state")) {
                location.append("state=").append(BoxService.encode(ex.query.get("state"))).append('&');
            }
            location.append("code=").append(BoxService.encode(account));
            ex.redirect(location.toString());
        }
    }

    /** The token endpoint: a code or a refresh token for an access token of the account. */
    private void token(Exchange ex) throws IOException {
        Map<String, String> form = Exchange.parseForm(new String(BoxService.body(ex), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        String account;
        if ("authorization_code".equals(grant)) {
            String code = form.get("code");
            // The code is taken as the account name. client_id, client_secret and redirect_uri in
            // the form are never checked, though Google rejects a code exchange whose client
            // credentials or redirect_uri do not match.
            account = code == null || code.isEmpty() ? null : code;
        } else if ("refresh_token".equals(grant)) {
            account = BoxService.accountOfRefresh(form.get("refresh_token"));
        } else {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("error", "unsupported_grant_type");
            answer.put("error_description", "Invalid grant_type: " + grant);
            ex.json(400, answer);
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (account == null) {
            answer.put("error", "invalid_grant");
            answer.put("error_description", "Bad Request");
            ex.json(400, answer);
            return;
        }
        answer.put("access_token", StandInServer.tokenFor(account));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 3600);
        if ("authorization_code".equals(grant)) {
            // As Google does, a refresh answers no new refresh token.
            answer.put("refresh_token", BoxService.refreshTokenFor(account));
        }
        ex.json(200, answer);
    }

    // ---- JSON of files ----

    /** A Drive v2 File resource. */
    private Map<String, Object> json(FileStore.Item item) {
        String id = item.id;
        String mimeType = item.folder ? FOLDER : BoxService.mimeType(item.name);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "drive#file");
        json.put("id", id);
        json.put("selfLink", Hosts.url("https://www.googleapis.com/drive/v2/files/" + id));
        json.put("title", item.isRoot() ? "My Drive" : item.name);
        json.put("mimeType", mimeType);
        Map<String, Object> labels = new LinkedHashMap<>();
        // starred and hidden are always false and viewed always true, whatever the client has set.
        // Drive reports each file's actual labels.
        labels.put("starred", false);
        labels.put("hidden", false);
        labels.put("trashed", item.trashed);
        labels.put("restricted", false);
        labels.put("viewed", true);
        json.put("labels", labels);
        json.put("createdDate", date(BoxService.created(item.file)));
        json.put("modifiedDate", date(item.modified()));
        json.put("modifiedByMeDate", date(item.modified()));
        List<Object> parents = new ArrayList<>();
        FileStore.Item parent = item.isRoot() ? null : store.get(item.parentId);
        if (parent != null) {
            Map<String, Object> reference = new LinkedHashMap<>();
            reference.put("kind", "drive#parentReference");
            reference.put("id", parent.id);
            reference.put("selfLink", Hosts.url("https://www.googleapis.com/drive/v2/files/" + id
                    + "/parents/" + parent.id));
            reference.put("parentLink", Hosts.url("https://www.googleapis.com/drive/v2/files/" + parent.id));
            reference.put("isRoot", parent.isRoot());
            parents.add(reference);
        }
        json.put("parents", parents);
        if (item.trashed && (parent == null || !parent.trashed)) {
            json.put("explicitlyTrashed", true);
        }
        if (item.folder) {
            json.put("alternateLink", Hosts.url("https://drive.google.com/folderview?id=" + id + "&usp=drivesdk"));
        } else {
            json.put("downloadUrl", Hosts.url("https://www.googleapis.com/drive/v2/files/" + id + "?alt=media"));
            json.put("webContentLink", Hosts.url("https://drive.google.com/uc?id=" + id + "&export=download"));
            json.put("alternateLink", Hosts.url("https://drive.google.com/file/d/" + id + "/view?usp=drivesdk"));
            if (mimeType.startsWith("image/")) {
                json.put("thumbnailLink", Hosts.url("https://www.googleapis.com/thumbnail/" + id + "/"
                        + StandInServer.tokenFor(item.account) + "=s220"));
            }
            json.put("originalFilename", item.name);
            if (item.name.contains(".")) {
                json.put("fileExtension", item.name.substring(item.name.lastIndexOf('.') + 1));
            }
            json.put("fileSize", String.valueOf(item.size()));
        }
        json.put("quotaBytesUsed", String.valueOf(item.size()));
        json.put("ownerNames", Collections.singletonList(item.account));
        json.put("owners", Collections.singletonList(user(item.account)));
        json.put("lastModifyingUserName", item.account);
        json.put("editable", true);
        json.put("copyable", !item.folder);
        json.put("writersCanShare", true);
        // shared is always false and editable always true, since no sharing or permissions are
        // kept. Drive reports the file's real sharing state and the caller's rights.
        json.put("shared", false);
        json.put("appDataContents", false);
        return json;
    }

    private static Map<String, Object> user(String account) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("kind", "drive#user");
        user.put("displayName", account);
        user.put("isAuthenticatedUser", true);
        user.put("permissionId", account);
        user.put("emailAddress", BoxService.email(account));
        return user;
    }

    /** Keeps the top-level fields a fields parameter names ("items(id,title)" keeps items). */
    private static Map<String, Object> fields(Map<String, Object> json, String fields) {
        if (fields == null || fields.isEmpty() || fields.equals("*")) {
            return json;
        }
        List<String> names = new ArrayList<>();
        int depth = 0;
        StringBuilder name = new StringBuilder();
        for (char c : (fields + ",").toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String top = name.toString().trim();
                names.add(top.contains("/") ? top.substring(0, top.indexOf('/')) : top);
                name.setLength(0);
            } else if (depth == 0) {
                name.append(c);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            if (names.contains(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    // ---- helpers ----

    /** The account's item with this id ("root" for the root folder), or null. */
    private FileStore.Item owned(String account, String id) {
        FileStore.Item item = "root".equals(id) ? store.root(account) : store.get(id);
        return item != null && item.account.equals(account) && item.file.exists() ? item : null;
    }

    private void walk(FileStore.Item folder, List<FileStore.Item> into) {
        for (FileStore.Item child : store.children(folder.id)) {
            into.add(child);
            if (child.folder) {
                walk(child, into);
            }
        }
    }

    /** A title as a file name: no slashes, no "." or "..". */
    private static String clean(String title) {
        String name = title.replace('/', '_').replace('\0', '_');
        // Drive keeps a title containing "/" as given, but here "/" and NUL become "_" in the
        // stored name. An empty title, ".", "..", or the trash folder's name gets a leading "_".
        // So the title read back can differ from the one sent, e.g. "a/b" comes back as "a_b".
        return name.isEmpty() || name.equals(".") || name.equals("..") || name.equals(FileStore.TRASH)
                ? "_" + name : name;
    }

    /** The name, or "name (2).ext" and so on when the folder holds another item of that name. */
    private String unique(FileStore.Item parent, String name, FileStore.Item self) {
        String candidate = name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 2; ; n++) {
            File file = new File(parent.file, candidate);
            if (self != null && file.equals(self.file) || !file.exists()) {
                return candidate;
            }
            candidate = base + " (" + n + ")" + extension;
        }
    }

    private static void error(Exchange ex, int code, String reason, String message, String locationType,
                              String location) throws IOException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("domain", "global");
        detail.put("reason", reason);
        detail.put("message", message);
        if (location != null) {
            detail.put("locationType", locationType);
            detail.put("location", location);
        }
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errors", Collections.singletonList(detail));
        error.put("code", code);
        error.put("message", message);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", error);
        ex.json(code, answer);
    }

    /** RFC 3339 in UTC with milliseconds, as Drive writes dates. */
    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ---- the q parameter of files.list ----

    /**
     * A files.list query: clauses such as "'<id>' in parents", "trashed = false",
     * "title = 'x'", "title contains 'x'", "mimeType = 'x'", "mimeType != 'x'", "'me' in owners",
     * "modifiedDate > '2015-01-01T00:00:00'", "starred = false", joined by and, or, not and
     * parentheses. parent is set when the whole query is limited to one folder's children.
     */
    private final class Query implements Predicate<FileStore.Item> {

        private final String account;
        private final List<String> tokens = new ArrayList<>();
        private final Predicate<FileStore.Item> predicate;
        private int pos;
        private boolean narrowed = true;
        String parent;

        Query(String account, String q) {
            this.account = account;
            if (q == null || q.trim().isEmpty()) {
                predicate = item -> true;
                return;
            }
            tokenize(q);
            predicate = or(0);
            if (pos != tokens.size()) {
                throw new IllegalArgumentException("unexpected " + tokens.get(pos));
            }
            if (!narrowed) {
                parent = null;
            }
        }

        @Override
        public boolean test(FileStore.Item item) {
            return !item.isRoot() && predicate.test(item);
        }

        private Predicate<FileStore.Item> or(int depth) {
            Predicate<FileStore.Item> result = and(depth);
            while (peek("or")) {
                pos++;
                narrowed = false;
                result = result.or(and(depth));
            }
            return result;
        }

        private Predicate<FileStore.Item> and(int depth) {
            Predicate<FileStore.Item> result = unary(depth);
            while (peek("and")) {
                pos++;
                result = result.and(unary(depth));
            }
            return result;
        }

        private Predicate<FileStore.Item> unary(int depth) {
            if (peek("not")) {
                pos++;
                return unary(depth + 1).negate();
            }
            if (peek("(")) {
                pos++;
                Predicate<FileStore.Item> inner = or(depth + 1);
                expect(")");
                return inner;
            }
            return clause(depth);
        }

        private Predicate<FileStore.Item> clause(int depth) {
            String first = next();
            if (first.startsWith("'")) {
                String value = first.substring(1);
                expect("in");
                String field = next();
                if (field.equals("parents")) {
                    FileStore.Item folder = owned(account, value);
                    String folderId = folder == null ? value : folder.id;
                    if (depth == 0 && parent == null) {
                        parent = folderId;
                    }
                    return item -> folderId.equals(item.parentId);
                }
                if (field.equals("owners") || field.equals("writers") || field.equals("readers")) {
                    boolean me = value.equals("me") || value.equalsIgnoreCase(BoxService.email(account));
                    // No owners or sharing are kept, so "'me' in owners" or the account's own
                    // address matches every item, and any other value matches none.
                    return item -> me;
                }
                throw new IllegalArgumentException("unknown collection " + field);
            }
            if (first.equals("sharedWithMe")) {
                // sharedWithMe never matches, since nothing is ever shared in this stub.
                return item -> false;
            }
            String operator = next();
            String value = next();
            if (first.equals("trashed") || first.equals("starred") || first.equals("hidden")) {
                boolean wanted = Boolean.parseBoolean(value);
                boolean equal = operator.equals("=");
                if (!equal && !operator.equals("!=")) {
                    throw new IllegalArgumentException(operator);
                }
                if (first.equals("trashed")) {
                    return item -> (item.trashed == wanted) == equal;
                }
                // Items are never starred or hidden here, so "starred = false" matches every item
                // and "starred = true" none, unlike Drive, which tests each file's labels.
                return item -> !wanted == equal;
            }
            if (!value.startsWith("'")) {
                throw new IllegalArgumentException("expected a string after " + first);
            }
            String text = value.substring(1);
            if (first.equals("title") || first.equals("mimeType") || first.equals("fullText")) {
                boolean title = first.equals("title");
                return item -> {
                    // fullText is compared with the title only, while Drive's full-text search
                    // also looks inside file content.
                    String field = first.equals("mimeType")
                            ? (item.folder ? FOLDER : BoxService.mimeType(item.name)) : item.name;
                    return compare(field, operator, text, title);
                };
            }
            if (first.equals("modifiedDate") || first.equals("lastViewedByMeDate")
                    || first.equals("createdDate")) {
                long time = parseTime(text);
                boolean created = first.equals("createdDate");
                return item -> {
                    // lastViewedByMeDate is compared with the modified time, since views are not
                    // recorded here.
                    long itemTime = created ? BoxService.created(item.file) : item.modified();
                    return compare(Long.compare(itemTime, time), operator);
                };
            }
            throw new IllegalArgumentException("unknown field " + first);
        }

        private boolean compare(String field, String operator, String text, boolean prefix) {
            switch (operator) {
                case "=":
                    return field.equals(text);
                case "!=":
                    return !field.equals(text);
                case "contains":
                    String lower = field.toLowerCase(Locale.US);
                    String wanted = text.toLowerCase(Locale.US);
                    return prefix ? lower.startsWith(wanted) : lower.contains(wanted);
                default:
                    throw new IllegalArgumentException(operator);
            }
        }

        private boolean compare(int order, String operator) {
            switch (operator) {
                case "=":
                    return order == 0;
                case "!=":
                    return order != 0;
                case "<":
                    return order < 0;
                case "<=":
                    return order <= 0;
                case ">":
                    return order > 0;
                case ">=":
                    return order >= 0;
                default:
                    throw new IllegalArgumentException(operator);
            }
        }

        private long parseTime(String text) {
            try {
                return OffsetDateTime.parse(text).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
            }
        }

        /** Words, operators, parentheses, and strings as "'" + their unescaped text. */
        private void tokenize(String q) {
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder text = new StringBuilder("'");
                    int j = i + 1;
                    while (j < q.length() && q.charAt(j) != c) {
                        if (q.charAt(j) == '\\' && j + 1 < q.length()) {
                            j++;
                        }
                        text.append(q.charAt(j++));
                    }
                    if (j >= q.length()) {
                        throw new IllegalArgumentException("unterminated string");
                    }
                    tokens.add(text.toString());
                    i = j + 1;
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '=' || c == '!' || c == '<' || c == '>') {
                    boolean two = i + 1 < q.length() && q.charAt(i + 1) == '=';
                    tokens.add(q.substring(i, two ? i + 2 : i + 1));
                    i += two ? 2 : 1;
                } else {
                    int j = i;
                    while (j < q.length() && !Character.isWhitespace(q.charAt(j)) && "()=!<>'\"".indexOf(q.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(q.substring(i, j));
                    i = j;
                }
            }
        }

        private boolean peek(String token) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token);
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("query ends early");
            }
            return tokens.get(pos++);
        }

        private void expect(String token) {
            if (!peek(token)) {
                throw new IllegalArgumentException("expected " + token);
            }
            pos++;
        }
    }
}
