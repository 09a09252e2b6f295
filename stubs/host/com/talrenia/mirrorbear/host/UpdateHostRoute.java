// Host setting for a run: sends https requests for the fixed host updates.example to the address
// in the system property mirrorbear.updates (host:port on this machine), trusting the update
// server stand-in's certificate for this run only. Every other host keeps the JDK's handler.
package com.talrenia.mirrorbear.host;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

final class UpdateHostRoute extends URLStreamHandler {
    static final String HOST = "updates.example";
    static final String PROPERTY = "mirrorbear.updates";
    private final URL jdkBase;
    private final SSLContext tls;

    private UpdateHostRoute(URL jdkBase, SSLContext tls) {
        this.jdkBase = jdkBase;
        this.tls = tls;
    }

    /** Installs the route once per JVM (a system property, since each sandbox loads this class anew). */
    static synchronized void install(SSLContext tls) throws MalformedURLException {
        if (System.getProperty(PROPERTY + ".installed") != null) return;
        URL base = new URL("https://127.0.0.1/");
        UpdateHostRoute route = new UpdateHostRoute(base, tls);
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? route : null);
        System.setProperty(PROPERTY + ".installed", "true");
    }

    @Override protected URLConnection openConnection(URL url) throws IOException {
        String target = System.getProperty(PROPERTY);
        if (!HOST.equalsIgnoreCase(url.getHost()) || target == null)
            return new URL(jdkBase, url.toString()).openConnection();
        HttpsURLConnection connection = (HttpsURLConnection)
            new URL(jdkBase, "https://" + target + url.getFile()).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        return connection;
    }
}
