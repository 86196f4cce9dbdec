// Stand-in for the cloud services' servers (Box, Google Drive, Dropbox, OneDrive/Live), which
// can't be reached here: one HTTP server on loopback that keeps each service's files in a folder
// and answers the REST calls the app and the SDK stand-ins make. Requests reach it as
// http://127.0.0.1:PORT/<real host>/<path>, through com.welnelin.boxlibrary.util.Hosts.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Starts once per process; each service keeps its files under its own folder of the root.
 */
public final class StandInServer {

    private static StandInServer instance;

    private final File root;
    private final String baseUrl;
    private final HttpServer server;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, FileStore> stores = new HashMap<>();

    /** Answers the requests for one host. */
    public interface Service {
        void handle(Exchange exchange) throws IOException;
    }

    private StandInServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", http -> {
            Exchange exchange = new Exchange(http);
            Service service = services.get(exchange.host);
            try {
                if (service == null) {
                    exchange.error(404, "no service for host " + exchange.host);
                } else {
                    service.handle(exchange);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.error(500, String.valueOf(e));
            } finally {
                http.close();
            }
        });
        register(new BoxService(store("box")), "api.box.com", "upload.box.com", "app.box.com");
        register(new DriveService(store("drive")), "www.googleapis.com", "accounts.google.com", "upload", "drive.google.com");
        register(new DropboxService(store("dropbox")), "api.dropbox.com", "api-content.dropbox.com", "www.dropbox.com");
        register(new LiveService(store("onedrive")), "apis.live.net", "login.live.com");
        server.start();
    }

    /**
     * Starts the server on the given folder (or returns the running one) and points the app's
     * service hosts at it.
     */
    public static synchronized StandInServer start(File root) throws IOException {
        if (instance == null) {
            instance = new StandInServer(root);
        }
        System.setProperty("unclouded.standin", instance.baseUrl);
        return instance;
    }

    /** The running server, or null. */
    public static synchronized StandInServer get() {
        return instance;
    }

    /** The files of one service: box, drive, dropbox, onedrive or mega. */
    public synchronized FileStore store(String service) {
        FileStore store = stores.get(service);
        if (store == null) {
            store = new FileStore(new File(root, service));
            stores.put(service, store);
        }
        return store;
    }

    private void register(Service service, String... hosts) {
        for (String host : hosts) {
            services.put(host, service);
        }
    }

    /** The account an access token was given for: sign-in hands out "token-" + account. */
    public static String accountOf(String token) {
        if (token == null) {
            return null;
        }
        if (token.startsWith("Bearer ")) {
            token = token.substring("Bearer ".length());
        }
        return token.startsWith("token-") ? token.substring("token-".length()) : null;
    }

    /** The token that sign-in hands out for an account. */
    public static String tokenFor(String account) {
        return "token-" + account;
    }
}
