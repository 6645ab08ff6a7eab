package io.github.zenritro.songdrop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import unnamed.ActivityWebViewClient;
import unnamed.EngineTask;
import unnamed.ChromeClient;
import unnamed.LocalDevice;

/** Set-up shared by the tests. */
public final class TestSupport {
    /**
     * The signature check refuses every build made here, so tests begin behind it: this sets what
     * a passed check in onCreate sets (web with the app's clients, instance).
     */
    public static MainActivity genuine(MainActivity activity) {
        WebView web = new WebView(activity);
        web.setWebViewClient(new ActivityWebViewClient(activity, 0));
        web.setWebChromeClient(new ChromeClient(0, activity));
        activity.genuineFail = false;
        activity.web = web;
        MainActivity.instance = activity;
        return activity;
    }

    /** The last script the page ran, once the main looper has run what was posted to it. */
    public static String lastScript(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    /**
     * Gives the app a signing certificate, which Robolectric's package leaves out; its digest is
     * not the expected one, so the signature check still refuses.
     */
    public static void sign(Context context, String certificateHex) throws Exception {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(certificateHex)});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signingInfo;
    }

    /** Signs the app and runs the engine (EngineTask kind 0) on its own thread until its page answers. */
    public static Thread startEngine(Context context) throws Exception {
        sign(context, "0102");
        Thread engine = new Thread(new EngineTask(0, context), "songdrop-engine");
        engine.start();
        for (int i = 0; i < 200 && LocalDevice.cachedDeviceInfo == null; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(LocalDevice.serverUrl).openConnection();
                if (connection.getResponseCode() == 200) return engine;
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("engine did not answer: " + LocalDevice.cachedDeviceInfo);
    }

    /**
     * An HTTPS server on 127.0.0.1 with a new self-signed certificate that this JVM's HTTPS
     * connections trust; each path answers with its bytes, any other with 404. Stop it after use.
     */
    public static HttpsServer https(Map<String, byte[]> pages) throws Exception {
        File store = File.createTempFile("songdrop-tls", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "test", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,ip:203.0.113.7",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "songdrop")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new AssertionError("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "songdrop".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "songdrop".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Stops the stand-in engine, which frees its port. */
    public static void stopEngine(Thread engine) throws InterruptedException {
        engine.interrupt();
        engine.join(5_000);
        LocalDevice.cachedDeviceInfo = null;
    }
}
