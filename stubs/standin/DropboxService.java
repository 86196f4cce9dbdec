// Part of the cloud services' stand-in server (see StandInServer): the Dropbox API v1 (api.dropbox.com,
// api-content.dropbox.com) and the sign-in and shared-link pages of www.dropbox.com.
package standin;

import com.google.gson.Gson;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers the Dropbox API v1 from the service's FileStore. Paths are matched without regard to
 * case; "dropbox", "auto" and "sandbox" all name the account's root. A delta cursor is the
 * FileStore change number it was given at; the paths the account had then are kept, so the next
 * delta reports exactly the paths that went away or changed since.
 */
public final class DropboxService implements StandInServer.Service {

    private static final String[] ROOTS = {"dropbox", "auto", "sandbox"};
    private static final Pattern OAUTH1_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    /** Thumbnail sizes: the box the image is scaled into. */
    private static final Map<String, int[]> THUMBNAILS = new HashMap<>();
    /** How many delta cursors are remembered per account. */
    private static final int CURSORS = 100;

    static {
        THUMBNAILS.put("xs", new int[] {32, 32});
        THUMBNAILS.put("s", new int[] {64, 64});
        THUMBNAILS.put("small", new int[] {32, 32});
        THUMBNAILS.put("m", new int[] {128, 128});
        THUMBNAILS.put("medium", new int[] {128, 128});
        THUMBNAILS.put("l", new int[] {640, 480});
        THUMBNAILS.put("large", new int[] {640, 480});
        THUMBNAILS.put("xl", new int[] {1024, 768});
    }

    private final FileStore store;
    /** Per account and cursor: the path and rev of every item by id when the cursor was given. */
    private final Map<String, Map<Long, Map<String, Seen>>> cursors = new HashMap<>();
    /** The entries still to come after a page that had more, by the cursor given with it. */
    private final Map<String, List<Object>> pages = new HashMap<>();
    private long pageCount;

    /** Where an item was and which rev it had. */
    private static final class Seen {
        final String path;
        final String rev;

        Seen(String path, String rev) {
            this.path = path;
            this.rev = rev;
        }
    }

    DropboxService(FileStore store) {
        this.store = store;
    }

    @Override
    public void handle(Exchange exchange) throws IOException {
        String path = exchange.path;
        if (exchange.host.equals("www.dropbox.com")) {
            if (path.equals("/1/oauth2/authorize")) {
                authorize(exchange);
            } else if (path.startsWith("/s/")) {
                sharedLink(exchange, path.substring("/s/".length()));
            } else {
                fail(exchange, 404, "not found: " + path);
            }
            return;
        }
        boolean content = path.startsWith("/1/files/") || path.startsWith("/1/files_put/");
        Map<String, String> params = new HashMap<>(exchange.query);
        if (exchange.method.equals("POST") && !content) {
            params.putAll(exchange.form());
        }
        if (path.equals("/1/oauth2/token")) {
            token(exchange, params);
            return;
        }
        String account = account(exchange);
        if (account == null) {
            fail(exchange, 401, "The given OAuth 2 access token doesn't exist or has expired.");
            return;
        }
        if (path.equals("/1/account/info")) {
            accountInfo(exchange, account);
        } else if (path.equals("/1/delta")) {
            delta(exchange, account, params.get("cursor"));
        } else if (path.startsWith("/1/metadata/")) {
            metadata(exchange, account, pathAfter(path, "/1/metadata/"), params);
        } else if (path.equals("/1/fileops/create_folder")) {
            createFolder(exchange, account, rooted(params, "path"));
        } else if (path.equals("/1/fileops/delete")) {
            delete(exchange, account, rooted(params, "path"));
        } else if (path.equals("/1/fileops/move")) {
            move(exchange, account, rooted(params, "from_path"), rooted(params, "to_path"));
        } else if (path.startsWith("/1/files_put/")) {
            put(exchange, account, pathAfter(path, "/1/files_put/"), params);
        } else if (path.startsWith("/1/files/")) {
            download(exchange, account, pathAfter(path, "/1/files/"), params.get("rev"));
        } else if (path.startsWith("/1/shares/")) {
            share(exchange, account, pathAfter(path, "/1/shares/"));
        } else if (path.startsWith("/1/thumbnails/")) {
            thumbnail(exchange, account, pathAfter(path, "/1/thumbnails/"), params);
        } else if (path.startsWith("/1/previews/")) {
            preview(exchange, account, pathAfter(path, "/1/previews/"));
        } else {
            fail(exchange, 404, "not answered: " + exchange.method + " " + path);
        }
    }

    /** The sign-in page: redirects at once with code=<account>. */
    private void authorize(Exchange exchange) throws IOException {
        String account = exchange.query.get("login_hint");
        if (account == null) {
            account = exchange.query.get("account");
        }
        if (account == null) {
            account = System.getProperty("unclouded.standin.account", "user");
        }
        String redirect = exchange.query.get("redirect_uri");
        if (redirect == null) {
            exchange.send(200, "text/plain; charset=utf-8", account.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String state = exchange.query.get("state");
        // Redirects at once with the account name as the code, whereas Dropbox first shows its
        // sign-in and approval page and gives an opaque code only after the user agrees.
        exchange.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(account)
                + (state == null ? "" : "&state=" + encode(state)));
    }

    /** POST /1/oauth2/token: a code (the account) for its bearer token. */
    private void token(Exchange exchange, Map<String, String> params) throws IOException {
        String code = params.get("code");
        // Only grant_type and code are checked here; client_id, client_secret and redirect_uri are
        // ignored, while Dropbox rejects a token request whose app credentials or redirect_uri
        // don't match.
        if (!"authorization_code".equals(params.get("grant_type")) || code == null || code.isEmpty()) {
            fail(exchange, 400, "invalid_grant");
            return;
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", StandInServer.tokenFor(code));
        token.put("token_type", "bearer");
        token.put("uid", String.valueOf(uid(code)));
        exchange.json(200, token);
    }

    private void accountInfo(Exchange exchange, String account) throws IOException {
        Map<String, Object> quota = new LinkedHashMap<>();
        quota.put("quota", store.quota(account));
        // Deleted files are kept in the store's trash but, as on Dropbox, do not count.
        quota.put("normal", normalBytes(account));
        quota.put("shared", 0L);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("uid", uid(account));
        info.put("display_name", account);
        // The email and country are made up from the account name and a fixed "US", unlike
        // Dropbox, which reports the account's real email and country.
        info.put("email", account.contains("@") ? account : account + "@example.com");
        info.put("country", "US");
        info.put("quota_info", quota);
        exchange.json(200, info);
    }

    /**
     * POST /1/delta: without a known cursor, every file and folder (reset); else a removal for
     * each path that is gone since the cursor, then the metadata of each item that is new, moved
     * or changed, parents before children; in pages, as Dropbox gives them.
     */
    private void delta(Exchange exchange, String account, String cursor) throws IOException {
        List<Object> entries = new ArrayList<>();
        long now;
        boolean reset;
        synchronized (store) {
            List<Object> rest = cursor == null ? null : pages.remove(cursor);
            if (rest != null) {
                page(exchange, rest, false, Long.parseLong(cursor.substring(0, cursor.indexOf('.'))));
                return;
            }
            Map<Long, Map<String, Seen>> given = cursors.get(account);
            if (given == null) {
                given = new LinkedHashMap<Long, Map<String, Seen>>() {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Long, Map<String, Seen>> eldest) {
                        return size() > CURSORS;
                    }
                };
                cursors.put(account, given);
            }
            Long since = parseCursor(cursor);
            Map<String, Seen> before = since == null ? null : given.get(since);
            reset = before == null;
            Set<String> changed = new HashSet<>();
            if (!reset) {
                for (FileStore.Change change : store.changesSince(account, since)) {
                    changed.add(change.id);
                }
            }
            Map<String, Seen> seen = new HashMap<>();
            collect(store.root(account), "", seen);
            // Read after the walk, which may itself find changes made from outside.
            now = store.lastChange();

            if (!reset) {
                List<String> gone = new ArrayList<>();
                for (Map.Entry<String, Seen> old : before.entrySet()) {
                    Seen current = seen.get(old.getKey());
                    if (current == null || !lower(current.path).equals(lower(old.getValue().path))) {
                        gone.add(lower(old.getValue().path));
                    }
                }
                Collections.sort(gone);
                String last = null;
                for (String lcPath : gone) {
                    if (last == null || !lcPath.startsWith(last + "/")) {
                        entries.add(pair(lcPath, null));
                        last = lcPath;
                    }
                }
            }
            List<String> added = new ArrayList<>();
            for (Map.Entry<String, Seen> item : seen.entrySet()) {
                Seen old = reset ? null : before.get(item.getKey());
                if (old == null || !old.path.equals(item.getValue().path)
                        || !old.rev.equals(item.getValue().rev) || changed.contains(item.getKey())) {
                    added.add(item.getKey());
                }
            }
            Collections.sort(added, (a, b) -> lower(seen.get(a).path).compareTo(lower(seen.get(b).path)));
            for (String id : added) {
                entries.add(pair(lower(seen.get(id).path), metadata(store.get(id), false)));
            }
            given.put(now, seen);
        }
        page(exchange, entries, reset, now);
    }

    /**
     * Answers a delta page of at most 2000 entries (or as many as the system property
     * unclouded.standin.dropbox.page says); the entries left over wait under the page's cursor,
     * with has_more set.
     */
    private void page(Exchange exchange, List<Object> entries, boolean reset, long now) throws IOException {
        int limit = Integer.getInteger("unclouded.standin.dropbox.page", 2000);
        String cursor = String.valueOf(now);
        if (entries.size() > limit) {
            synchronized (store) {
                cursor = now + "." + (++pageCount);
                pages.put(cursor, new ArrayList<>(entries.subList(limit, entries.size())));
            }
            entries = entries.subList(0, limit);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("entries", entries);
        page.put("reset", reset);
        page.put("cursor", cursor);
        page.put("has_more", !cursor.equals(String.valueOf(now)));
        exchange.json(200, page);
    }

    /** GET /1/metadata/<root>/<path>?list=&file_limit= */
    private void metadata(Exchange exchange, String account, String path, Map<String, String> params)
            throws IOException {
        FileStore.Item item = find(exchange, account, path);
        if (item == null) {
            return;
        }
        // The hash parameter is ignored, and no hash is ever returned, so this never answers 304
        // Not Modified the way Dropbox does for a folder that hasn't changed.
        boolean list = !"false".equals(params.get("list"));
        String limit = params.get("file_limit");
        // file_limit is checked only when the request gives it; Dropbox applies a default limit of
        // 10,000 when it is absent.
        if (list && item.folder && limit != null
                && store.children(item.id).size() > Integer.parseInt(limit)) {
            fail(exchange, 406, "Too many files in the folder");
            return;
        }
        exchange.json(200, metadata(item, list));
    }

    /** POST /1/fileops/create_folder (root, path); missing parent folders are made too. */
    private void createFolder(Exchange exchange, String account, String path) throws IOException {
        if (store.find(account, path) != null) {
            fail(exchange, 403, "There is already a folder or file at " + path);
            return;
        }
        FileStore.Item folder = folders(account, path);
        if (folder == null) {
            fail(exchange, 403, "A file is in the way of " + path);
            return;
        }
        exchange.json(200, metadata(folder, false));
    }

    /** POST /1/fileops/delete (root, path): into the store's trash; answers the deleted metadata. */
    private void delete(Exchange exchange, String account, String path) throws IOException {
        FileStore.Item item = find(exchange, account, path);
        if (item == null) {
            return;
        }
        if (item.isRoot()) {
            fail(exchange, 403, "The root can't be deleted");
            return;
        }
        Map<String, Object> metadata = metadata(item, false);
        store.trash(item.id);
        metadata.put("is_deleted", true);
        exchange.json(200, metadata);
    }

    /** POST /1/fileops/move (root, from_path, to_path): moves and/or renames. */
    private void move(Exchange exchange, String account, String from, String to) throws IOException {
        FileStore.Item item = find(exchange, account, from);
        if (item == null) {
            return;
        }
        FileStore.Item there = to == null ? null : store.find(account, to);
        if (to == null || item.isRoot() || (there != null && !there.id.equals(item.id))) {
            fail(exchange, 403, "There is already a folder or file at " + to);
            return;
        }
        if (lower(to).startsWith(lower(store.path(item)) + "/")) {
            fail(exchange, 403, "A folder can't be moved into itself");
            return;
        }
        FileStore.Item parent = folders(account, parentOf(to));
        if (parent == null) {
            fail(exchange, 403, "A file is in the way of " + to);
            return;
        }
        try {
            store.move(item.id, parent.id, nameOf(to));
        } catch (IOException e) {
            fail(exchange, 403, e.getMessage());
            return;
        }
        exchange.json(200, metadata(item, false));
    }

    /**
     * PUT or POST /1/files_put/<root>/<path>?overwrite=&parent_rev= with the content as body. A
     * file already at the path is replaced when parent_rev is its rev, or when overwrite is not
     * false and no parent_rev is given; otherwise the upload gets the next free "name (n).ext".
     */
    private void put(Exchange exchange, String account, String path, Map<String, String> params)
            throws IOException {
        if (path == null || path.equals("/")) {
            fail(exchange, 400, "Invalid path");
            return;
        }
        String length = exchange.header("Content-Length");
        // There is no per-upload size cap here, only the quota check; Dropbox's files_put refuses
        // uploads larger than 150 MB.
        if (length != null && normalBytes(account) + Long.parseLong(length) > store.quota(account)) {
            fail(exchange, 507, "The upload would exceed the user's quota");
            return;
        }
        FileStore.Item parent = folders(account, parentOf(path));
        if (parent == null) {
            fail(exchange, 403, "A file is in the way of " + path);
            return;
        }
        String name = nameOf(path);
        FileStore.Item existing = store.find(account, path);
        if (existing != null) {
            String parentRev = params.get("parent_rev");
            boolean replace = parentRev != null ? parentRev.equals(rev(existing))
                    : !"false".equals(params.get("overwrite"));
            if (replace && !existing.folder) {
                name = existing.name;
            } else {
                name = freeName(account, parentOf(path), name);
            }
        }
        FileStore.Item item = store.write(parent.id, name, exchange.http.getRequestBody());
        exchange.json(200, metadata(item, false));
    }

    /** GET /1/files/<root>/<path>?rev=: the content, with its metadata in x-dropbox-metadata. */
    private void download(Exchange exchange, String account, String path, String rev) throws IOException {
        FileStore.Item item = find(exchange, account, path);
        if (item == null) {
            return;
        }
        if (item.folder) {
            fail(exchange, 404, "Path '" + path + "' is a folder");
            return;
        }
        // Only the current rev can be downloaded here, and any other rev gets 404; Dropbox can
        // also return earlier revisions of a file by rev.
        if (rev != null && !rev.equals(rev(item))) {
            fail(exchange, 404, "Revision " + rev + " of '" + path + "' not found");
            return;
        }
        String metadata = new Gson().toJson(metadata(item, false));
        exchange.http.getResponseHeaders().set("x-dropbox-metadata", metadata);
        exchange.file(item.file, mimeType(item.name));
    }

    /** POST /1/shares/<root>/<path>: a www.dropbox.com/s/<id>/<name> link, answered below. */
    private void share(Exchange exchange, String account, String path) throws IOException {
        FileStore.Item item = find(exchange, account, path);
        if (item == null) {
            return;
        }
        if (item.isRoot()) {
            fail(exchange, 403, "The root can't be shared");
            return;
        }
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("url", "https://www.dropbox.com/s/" + item.id + "/" + encode(item.name));
        link.put("expires", "Tue, 01 Jan 2030 00:00:00 +0000");
        exchange.json(200, link);
    }

    /** GET www.dropbox.com/s/<id>/<name>: a shared file's content, or a shared folder's names. */
    private void sharedLink(Exchange exchange, String rest) throws IOException {
        int slash = rest.indexOf('/');
        FileStore.Item item = store.get(slash < 0 ? rest : rest.substring(0, slash));
        if (item == null || item.trashed || !item.file.exists()) {
            fail(exchange, 404, "This link is gone");
        } else if (item.folder) {
            StringBuilder page = new StringBuilder("<html><body><ul>");
            for (FileStore.Item child : store.children(item.id)) {
                page.append("<li>").append(child.name.replace("&", "&amp;").replace("<", "&lt;"))
                        .append("</li>");
            }
            exchange.send(200, "text/html; charset=utf-8",
                    page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.file(item.file, mimeType(item.name));
        }
    }

    /**
     * GET /1/thumbnails/<root>/<path>?size=&format=: the image scaled into the size's box, as
     * jpeg or png; an image the JDK can't read is answered as it is.
     */
    private void thumbnail(Exchange exchange, String account, String path, Map<String, String> params)
            throws IOException {
        FileStore.Item item = find(exchange, account, path);
        if (item == null) {
            return;
        }
        String type = mimeType(item.name);
        if (item.folder || !type.startsWith("image/")) {
            fail(exchange, 415, "No thumbnail for '" + path + "'");
            return;
        }
        int[] box = THUMBNAILS.get(params.containsKey("size") ? params.get("size") : "s");
        String format = "png".equals(params.get("format")) ? "png" : "jpeg";
        BufferedImage image = null;
        try {
            image = box == null ? null : ImageIO.read(item.file);
        } catch (IOException e) {
            // not an image the JDK reads
        }
        if (image == null) {
            exchange.file(item.file, type);
            return;
        }
        double scale = Math.min(1, Math.min((double) box[0] / image.getWidth(),
                (double) box[1] / image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumbnail = new BufferedImage(width, height,
                format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = thumbnail.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, format, out);
        exchange.send(200, "image/" + format, out.toByteArray());
    }

    /** GET /1/previews/<root>/<path>: PDFs are their own preview; nothing else can be converted. */
    private void preview(Exchange exchange, String account, String path) throws IOException {
        FileStore.Item item = find(exchange, account, path);
        if (item == null) {
            return;
        }
        // Only PDFs are previewed here, and anything else gets 409; Dropbox also converts office
        // documents such as .doc and .docx into PDF previews.
        if (item.folder || !mimeType(item.name).equals("application/pdf")) {
            fail(exchange, 409, "Unable to generate a preview for '" + path + "'");
            return;
        }
        exchange.file(item.file, "application/pdf");
    }

    /** Dropbox v1 metadata; a folder's contents when list is set. */
    private Map<String, Object> metadata(FileStore.Item item, boolean list) {
        Map<String, Object> metadata = new LinkedHashMap<>();
        long bytes = item.size();
        metadata.put("size", readable(bytes));
        metadata.put("bytes", bytes);
        metadata.put("path", store.path(item));
        metadata.put("is_dir", item.folder);
        // The root is always reported as "dropbox", even for a request made under the sandbox
        // root; Dropbox reports "app_folder" for apps limited to an app folder.
        metadata.put("root", "dropbox");
        metadata.put("icon", item.folder ? "folder" : "page_white");
        if (!item.isRoot()) {
            metadata.put("rev", rev(item));
            metadata.put("thumb_exists", !item.folder && mimeType(item.name).startsWith("image/"));
            metadata.put("modified", date(item.modified()));
        }
        if (!item.folder) {
            metadata.put("client_mtime", date(item.modified()));
            metadata.put("mime_type", mimeType(item.name));
        }
        if (list && item.folder) {
            List<Object> contents = new ArrayList<>();
            for (FileStore.Item child : store.children(item.id)) {
                contents.add(metadata(child, false));
            }
            metadata.put("contents", contents);
        }
        return metadata;
    }

    /** Bytes of the account's files; deleted ones wait in the trash but, as on Dropbox, don't count. */
    private long normalBytes(String account) {
        return store.used(account) - size(new File(store.folder(account), FileStore.TRASH));
    }

    /** The item at a path, or null after answering 404. */
    private FileStore.Item find(Exchange exchange, String account, String path) throws IOException {
        FileStore.Item item = path == null ? null : store.find(account, path);
        if (item == null) {
            fail(exchange, 404, "Path '" + path + "' not found");
        }
        return item;
    }

    /** The folder at a path, made with any missing parents; null if a file is in the way. */
    private FileStore.Item folders(String account, String path) throws IOException {
        FileStore.Item folder = store.root(account);
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            FileStore.Item next = store.find(account, store.path(folder) + "/" + part);
            folder = next != null ? next : store.createFolder(folder.id, part);
            if (!folder.folder) {
                return null;
            }
        }
        return folder;
    }

    /** "name (1).ext", "name (2).ext", ... whichever is free first in the folder. */
    private String freeName(String account, String folder, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            String candidate = base + " (" + n + ")" + extension;
            if (store.find(account, folder + "/" + candidate) == null) {
                return candidate;
            }
        }
    }

    /** The path and rev of every item under a folder, by id. */
    private void collect(FileStore.Item folder, String path, Map<String, Seen> seen) {
        for (FileStore.Item child : store.children(folder.id)) {
            String childPath = path + "/" + child.name;
            seen.put(child.id, new Seen(childPath, rev(child)));
            if (child.folder) {
                collect(child, childPath, seen);
            }
        }
    }

    /** The account of a bearer token, an access_token query or an OAuth 1 PLAINTEXT header. */
    private static String account(Exchange exchange) {
        String authorization = exchange.header("Authorization");
        if (authorization != null && authorization.startsWith("OAuth ")) {
            Matcher matcher = OAUTH1_TOKEN.matcher(authorization);
            // Only the token in the header is read; the OAuth 1 consumer key and signature are
            // never checked, unlike on Dropbox.
            return matcher.find() ? StandInServer.accountOf(matcher.group(1)) : null;
        }
        return exchange.account();
    }

    /** The path after "<root>/" in a request path, made rooted; null for an unknown root. */
    private static String pathAfter(String path, String prefix) {
        String rest = path.substring(prefix.length());
        int slash = rest.indexOf('/');
        String root = slash < 0 ? rest : rest.substring(0, slash);
        for (String known : ROOTS) {
            if (known.equals(root)) {
                return normalize(slash < 0 ? "" : rest.substring(slash));
            }
        }
        return null;
    }

    private static String rooted(Map<String, String> params, String name) {
        String path = params.get(name);
        return path == null ? null : normalize(path);
    }

    /** A path with one leading slash, no empty segments and no trailing slash; "/" for the root. */
    private static String normalize(String path) {
        StringBuilder result = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                result.append('/').append(part);
            }
        }
        return result.length() == 0 ? "/" : result.toString();
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String lower(String path) {
        return path.toLowerCase(Locale.US);
    }

    private static List<Object> pair(String lcPath, Object metadata) {
        List<Object> pair = new ArrayList<>();
        pair.add(lcPath);
        pair.add(metadata);
        return pair;
    }

    private static Long parseCursor(String cursor) {
        try {
            return cursor == null ? null : Long.valueOf(cursor);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A file's rev changes with every write, as its modification time does; a folder's stays. */
    private static String rev(FileStore.Item item) {
        String id = Integer.toHexString(item.id.hashCode());
        return item.folder ? id : id + Long.toHexString(item.modified());
    }

    /** A numeric user id that stays the same for an account. */
    private static long uid(String account) {
        return account.hashCode() & 0x7fffffffL;
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String readable(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    private static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.US));
        if (type != null) {
            return type;
        }
        String lower = name.toLowerCase(Locale.US);
        String[][] known = {{".mp4", "video/mp4"}, {".mkv", "video/x-matroska"}, {".mov", "video/quicktime"},
                {".3gp", "video/3gpp"}, {".webm", "video/webm"}, {".webp", "image/webp"},
                {".mp3", "audio/mpeg"}, {".m4a", "audio/mp4"}, {".ogg", "audio/ogg"},
                {".doc", "application/msword"}, {".docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"}};
        for (String[] pair : known) {
            if (lower.endsWith(pair[0])) {
                return pair[1];
            }
        }
        return "application/octet-stream";
    }

    private static long size(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return file.isFile() ? file.length() : 0;
        }
        long total = 0;
        for (File child : files) {
            total += size(child);
        }
        return total;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fail(Exchange exchange, int status, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", message);
        exchange.json(status, error);
    }
}
