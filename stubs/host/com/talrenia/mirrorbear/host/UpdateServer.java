// Stand-in for the update server (updates.example is not here): a small HTTPS server on loopback
// that serves the release manifest computed from a real APK file, and that file.
package com.talrenia.mirrorbear.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private final HttpsServer server;
    private final File apk;
    private final String version;
    private final long versionCode;
    private final int minSdk;
    private final String movedTo;

    private UpdateServer(SSLContext tls, File apk, String version, long versionCode, int minSdk,
            String movedTo) throws IOException {
        this.apk = apk;
        this.version = version;
        this.versionCode = versionCode;
        this.minSdk = minSdk;
        this.movedTo = movedTo;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    /** Serves this APK file as the given release, on a free loopback port. */
    public static UpdateServer serve(SSLContext tls, File apk, String version, long versionCode, int minSdk)
            throws IOException {
        return new UpdateServer(tls, apk, version, versionCode, minSdk, null);
    }

    /** A server that has moved: every request is answered with a redirect to location. */
    public static UpdateServer moved(SSLContext tls, String location) throws IOException {
        return new UpdateServer(tls, null, null, 0, 0, location);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (movedTo != null) {
                exchange.getResponseHeaders().set("Location", movedTo);
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/api/releases/latest")) {
                byte[] body = manifest().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, body);
            } else if (path.equals("/downloads/MirrorBear-" + version + ".apk")) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                send(exchange, Files.readAllBytes(apk.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Size and SHA-256 are recomputed from the file on each manifest request, so they match what
     * the download path serves while the file is unchanged. The url names updates.example, not
     * this server's loopback address.
     */
    private String manifest() throws IOException {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder hash = new StringBuilder();
        try {
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
                hash.append(String.format("%02x", value & 0xff));
        } catch (Exception impossible) {
            throw new IOException(impossible);
        }
        return "{\"version\":\"" + version + "\",\"versionCode\":" + versionCode
            + ",\"packageName\":\"com.talrenia.mirrorbear\",\"url\":\"https://updates.example/downloads/MirrorBear-"
            + version + ".apk\",\"bytes\":" + bytes.length + ",\"sha256\":\"" + hash
            + "\",\"minSdk\":" + minSdk + ",\"notes\":\"MirrorBear " + version + "\"}";
    }
}
