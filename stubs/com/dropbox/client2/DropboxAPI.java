// Stand-in for the Dropbox Android SDK v1 (not served on Maven Central): a thin client of the stand-in server.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnelin.boxlibrary.util.Hosts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The Dropbox API v1 calls the app makes, on the session's access token. Paths are from the root
 * of the user's Dropbox ("auto" root).
 */
public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    public static final int VERSION = 1;
    public static final String SERVER = "api.dropbox.com";
    private static final String CONTENT_SERVER = "api-content.dropbox.com";

    private static final String ROOT = "auto";

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("session is null");
        }
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** The user's name, id and quota. */
    public Account accountInfo() throws DropboxException {
        JsonObject info = call("GET", SERVER, "/account/info", null, null).getAsJsonObject();
        Account account = new Account();
        account.uid = info.get("uid").getAsLong();
        account.displayName = RESTUtility.string(info, "display_name");
        JsonObject quota = info.getAsJsonObject("quota_info");
        account.quota = quota.get("quota").getAsLong();
        account.quotaNormal = quota.get("normal").getAsLong();
        account.quotaShared = quota.get("shared").getAsLong();
        return account;
    }

    /** The changes since a cursor, or everything (with reset set) for a null cursor. */
    public DeltaPage<Entry> delta(String cursor) throws DropboxException {
        JsonObject page = call("POST", SERVER, "/delta", null, new String[] {"cursor", cursor})
                .getAsJsonObject();
        List<DeltaEntry<Entry>> entries = new ArrayList<>();
        for (JsonElement element : page.getAsJsonArray("entries")) {
            JsonArray pair = element.getAsJsonArray();
            JsonElement metadata = pair.get(1);
            entries.add(new DeltaEntry<>(pair.get(0).getAsString(),
                    metadata.isJsonNull() ? null : Entry.fromJson(metadata.getAsJsonObject())));
        }
        return new DeltaPage<>(page.get("reset").getAsBoolean(), entries,
                RESTUtility.string(page, "cursor"), page.get("has_more").getAsBoolean());
    }

    public Entry createFolder(String path) throws DropboxException {
        return Entry.fromJson(call("POST", SERVER, "/fileops/create_folder", null,
                new String[] {"root", ROOT, "path", path}).getAsJsonObject());
    }

    public void delete(String path) throws DropboxException {
        call("POST", SERVER, "/fileops/delete", null, new String[] {"root", ROOT, "path", path});
    }

    public Entry move(String fromPath, String toPath) throws DropboxException {
        return Entry.fromJson(call("POST", SERVER, "/fileops/move", null,
                new String[] {"root", ROOT, "from_path", fromPath, "to_path", toPath}).getAsJsonObject());
    }

    /**
     * The metadata of a file or folder, with the folder's contents when list is set. A null hash
     * or rev is not sent; a file limit of 0 or less means the server's default.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        String[] params = {"file_limit", fileLimit > 0 ? String.valueOf(fileLimit) : null,
                "hash", hash, "list", String.valueOf(list), "rev", rev};
        return Entry.fromJson(call("GET", SERVER, "/metadata/" + ROOT + rooted(path), params, null)
                .getAsJsonObject());
    }

    /**
     * Uploads a file without overwriting: when a file is already at the path and its rev is not
     * parentRev, the server stores the upload under another name.
     */
    public Entry putFile(String path, InputStream is, long length, String parentRev,
            ProgressListener listener) throws DropboxException {
        String url = RESTUtility.buildURL(CONTENT_SERVER, VERSION, "/files_put/" + ROOT + rooted(path),
                new String[] {"overwrite", "false", "parent_rev", parentRev});
        HttpURLConnection connection = RESTUtility.open("PUT", url, authorization());
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (length >= 0) {
                connection.setFixedLengthStreamingMode(length);
            } else {
                connection.setChunkedStreamingMode(8192);
            }
            try (OutputStream out = connection.getOutputStream()) {
                RESTUtility.copy(is, out, length, listener);
            }
            RESTUtility.check(connection);
            return Entry.fromJson(RESTUtility.readJson(connection).getAsJsonObject());
        } catch (IOException e) {
            throw new DropboxIOException(e);
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads a file (the given rev, or the latest for null) into the stream. */
    public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener)
            throws DropboxException {
        String url = RESTUtility.buildURL(CONTENT_SERVER, VERSION, "/files/" + ROOT + rooted(path),
                new String[] {"rev", rev});
        HttpURLConnection connection = RESTUtility.open("GET", url, authorization());
        try {
            RESTUtility.check(connection);
            try (InputStream in = connection.getInputStream()) {
                RESTUtility.copy(in, os, connection.getContentLengthLong(), listener);
            }
            String type = connection.getContentType();
            int semicolon = type == null ? -1 : type.indexOf(';');
            // Only the mime type is kept; the SDK's DropboxFileInfo also gives the metadata, file
            // size and charset.
            return new DropboxFileInfo(semicolon < 0 ? type : type.substring(0, semicolon).trim());
        } catch (IOException e) {
            throw new DropboxIOException(e);
        } finally {
            connection.disconnect();
        }
    }

    /** A public link to a file or folder. */
    public DropboxLink share(String path) throws DropboxException {
        JsonObject link = call("POST", SERVER, "/shares/" + ROOT + rooted(path), null,
                new String[] {"short_url", "false"}).getAsJsonObject();
        // The server names its own host; the link is made reachable the way every host is.
        return new DropboxLink(Hosts.url(RESTUtility.string(link, "url")));
    }

    private JsonElement call(String method, String host, String target, String[] params, String[] form)
            throws DropboxException {
        String url = RESTUtility.buildURL(host, VERSION, target, params);
        return RESTUtility.request(method, url, form, authorization());
    }

    /** The Authorization header: the OAuth 2 bearer token, else the OAuth 1 pair in PLAINTEXT. */
    private String authorization() throws DropboxUnlinkedException {
        String token = session.getOAuth2AccessToken();
        if (token != null) {
            return "Bearer " + token;
        }
        AccessTokenPair pair = session.getAccessTokenPair();
        if (pair == null) {
            throw new DropboxUnlinkedException("no access token");
        }
        AppKeyPair app = session.getAppKeyPair();
        return "OAuth oauth_version=\"1.0\", oauth_signature_method=\"PLAINTEXT\", oauth_consumer_key=\""
                + app.key + "\", oauth_token=\"" + pair.key + "\", oauth_signature=\"" + app.secret + "&"
                + pair.secret + "\"";
    }

    private static String rooted(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    /** The user's account. */
    public static class Account {
        public long uid;
        public String displayName;
        /** The quota in bytes. */
        public long quota;
        /** Bytes used by the user's own files. */
        public long quotaNormal;
        /** Bytes used by files shared with the user. */
        public long quotaShared;
    }

    /** The metadata of a file or folder. */
    public static class Entry {
        /** The path from the root, in the case it is stored in. */
        public String path;
        public boolean isDir;
        public long bytes;
        /** The last change, such as "Sat, 21 Aug 2010 22:31:20 +0000". */
        public String modified;
        public String rev;
        public String mimeType;

        /**
         * Reads no contents, hash or deletion flag, so a folder listed by metadata has no children
         * here, unlike the SDK's Entry.contents.
         */
        static Entry fromJson(JsonObject json) {
            Entry entry = new Entry();
            entry.path = RESTUtility.string(json, "path");
            entry.isDir = json.has("is_dir") && json.get("is_dir").getAsBoolean();
            entry.bytes = json.has("bytes") ? json.get("bytes").getAsLong() : 0;
            entry.modified = RESTUtility.string(json, "modified");
            entry.rev = RESTUtility.string(json, "rev");
            entry.mimeType = RESTUtility.string(json, "mime_type");
            return entry;
        }

        /** The last path segment, "" for the root. */
        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The folder part of the path with its trailing slash ("/a/" for "/a/b"), "" for the root. */
        public String parentPath() {
            return path.equals("/") ? "" : path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    /** One page of changes. */
    public static class DeltaPage<MD> {
        /** Whether the local state has to be cleared before these entries are applied. */
        public final boolean reset;
        public final List<DeltaEntry<MD>> entries;
        /** Where the next delta call starts. */
        public final String cursor;
        /** Whether more changes wait for an immediate next call. */
        public final boolean hasMore;

        DeltaPage(boolean reset, List<DeltaEntry<MD>> entries, String cursor, boolean hasMore) {
            this.reset = reset;
            this.entries = entries;
            this.cursor = cursor;
            this.hasMore = hasMore;
        }
    }

    /** One change: the lowercased path and its new metadata, or null when the path is gone. */
    public static class DeltaEntry<MD> {
        public final String lcPath;
        public final MD metadata;

        DeltaEntry(String lcPath, MD metadata) {
            this.lcPath = lcPath;
            this.metadata = metadata;
        }
    }

    /** What getFile downloaded. */
    public static class DropboxFileInfo {
        private final String mimeType;

        DropboxFileInfo(String mimeType) {
            this.mimeType = mimeType;
        }

        /** The Content-Type of the download, without parameters. */
        public String getMimeType() {
            return mimeType;
        }
    }

    /** A shared link. */
    public static class DropboxLink {
        /**
         * No expiry is kept, unlike the SDK's DropboxLink, which also carries expires.
         */
        public final String url;

        DropboxLink(String url) {
            this.url = url;
        }
    }
}
