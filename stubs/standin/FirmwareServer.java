// Stand-in for the firmware update server (https://firmware.example/FirmwareUpdate/...): a small
// HTTP server on a loopback port. getip.php names the server holding the images (this one),
// index.jsp its latest version, and <version>/ serves that version's image. The JVM's https
// handler sends requests for firmware.example here, so the app's URL stays as it is.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

public final class FirmwareServer {
    public static final String HOST = "firmware.example";
    public static final String ADDRESS_PROPERTY = "firmware.server";
    public final HttpServer server;
    public volatile String latest;

    public FirmwareServer(String latest) throws IOException {
        this.latest = latest;
        server = HttpServer.create(new InetSocketAddress(Broker.HOST, 0), 0);
        server.createContext("/FirmwareUpdate/", this::answer);
    }

    public static FirmwareServer start(String latest) throws IOException {
        FirmwareServer firmware = new FirmwareServer(latest);
        firmware.server.start();
        routeHttps();
        System.setProperty(ADDRESS_PROPERTY, firmware.address());
        return firmware;
    }

    public String address() {
        return Broker.HOST + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/FirmwareUpdate/".length());
        String body = null;
        if (path.equals("getip.php")) {
            body = "ipaddress=" + address() + "/FirmwareUpdate/\r\n";
        } else if (path.equals("index.jsp")) {
            body = "version=" + latest + "\r\n";
        } else if (path.equals(latest + "/")) {
            body = "firmware " + latest;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Sends https requests for firmware.example to the server named by the firmware.server property. */
    static void routeHttps() {
        try {
            final URL platform = new URL("https://" + HOST + "/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOST.equals(url.getHost())) {
                        return new URL(platform, url.toExternalForm()).openConnection();
                    }
                    return new URL("http://" + System.getProperty(ADDRESS_PROPERTY) + url.getFile()).openConnection();
                }
            });
        } catch (Error | IOException alreadyRouted) {
            // The JVM takes one factory; an earlier one already routes by the property.
        }
    }
}
