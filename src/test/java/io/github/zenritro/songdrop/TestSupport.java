package io.github.zenritro.songdrop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.ActivityWebViewClient;
import unnamed.BackgroundTask2;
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

    /** Signs the app and runs the engine (BackgroundTask2 kind 0) on its own thread until its page answers. */
    public static Thread startEngine(Context context) throws Exception {
        sign(context, "0102");
        Thread engine = new Thread(new BackgroundTask2(0, context), "songdrop-engine");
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

    /** Stops the stand-in engine, which frees its port. */
    public static void stopEngine(Thread engine) throws InterruptedException {
        engine.interrupt();
        engine.join(5_000);
        LocalDevice.cachedDeviceInfo = null;
    }
}
