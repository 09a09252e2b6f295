// Host part (Robolectric stands in for the device): sets up, for the start command and the tests,
// the stand-ins for what this machine lacks: granted permissions, the release signer, the update
// server and its route, microphones, cameras and a USB video device.
package com.talrenia.mirrorbear.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;

public final class Host implements AutoCloseable {
    public static final String PACKAGE = "com.talrenia.mirrorbear";
    public static final File UPDATE_APK = new File("target/update/update.apk");
    private static final char[] STORE_PASSWORD = "mirrorbear".toCharArray();

    public final SSLContext tls;
    public UpdateServer updates;

    private Host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signingInfo = releaseSigning();
        tls = tls();
        UpdateHostRoute.install(tls);
        serve(UpdateServer.serve(tls, UPDATE_APK, "1.1.0", 2, 26));
    }

    /** Sets up every stand-in; close() stops the update server. */
    public static Host install() throws Exception {
        return new Host();
    }

    /** Points updates.example at this server, stopping the one served before. */
    public void serve(UpdateServer server) {
        if (updates != null) updates.stop();
        updates = server;
        System.setProperty(UpdateHostRoute.PROPERTY, "127.0.0.1:" + server.port());
    }

    /** The key that signs both the installed app and its updates. */
    public static SigningInfo releaseSigning() {
        return signing("MirrorBear release key");
    }

    public static SigningInfo signing(String key) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(key.getBytes())});
        return info;
    }

    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/update/server.p12")) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("update", keys.getCertificate("update"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    @Override public void close() {
        if (updates != null) updates.stop();
        System.clearProperty(UpdateHostRoute.PROPERTY);
    }
}
