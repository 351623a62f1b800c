// Stand-in for the farm portal (https://portal.example/), which these machines can't reach; not the real portal.
// It answers the one call the app makes itself, the update check, from its own configured latest release.
// Alone: java stubs/PortalStub.java PORT VERSION_NAME VERSION_CODE DOWNLOAD_PATH CHANGELOG
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public final class PortalStub {
    public final HttpServer server;

    public PortalStub(int port, String versionName, int versionCode, String downloadPath, String changelog)
            throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/app/version", exchange -> {
            int status = 400;
            String body = "{\"error\":\"bad version_code\"}";
            try {
                int current = Integer.parseInt(param(exchange.getRequestURI().getRawQuery(), "version_code"));
                status = 200;
                body = current >= versionCode ? "{\"update\":\"none\"}"
                    : "{\"update\":\"available\",\"latest\":{\"version_name\":" + quote(versionName)
                        + ",\"version_code\":" + versionCode + ",\"download_url\":" + quote(downloadPath)
                        + ",\"changelog\":" + quote(changelog) + "}}";
            } catch (NumberFormatException e) { }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static String param(String query, String name) {
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** Points https://portal.example/ at 127.0.0.1, port in the property portal.port; once per JVM. */
    public static synchronized void routeHere() {
        if (System.getProperty("portal.routed") != null) return;
        System.setProperty("portal.routed", "true");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!"portal.example".equals(u.getHost())) throw new UnknownHostException(u.getHost());
                return new URL("http", "127.0.0.1", Integer.getInteger("portal.port"), u.getFile()).openConnection();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        new PortalStub(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), args[3], args[4]);
    }
}
