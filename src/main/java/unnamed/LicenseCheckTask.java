package unnamed;

import android.os.SystemClock;

import io.github.zenritro.songdrop.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Waits off the main thread for the engine: until it answers at the server URL, until the engine
 * thread has left its status (failed or stopped), or for about a minute; then posts StartPageLoader.
 */
public final class LicenseCheckTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public LicenseCheckTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        boolean answered = false;
        long deadline = SystemClock.uptimeMillis() + 60_000L;
        while (!answered && LocalDevice.cachedDeviceInfo == null && SystemClock.uptimeMillis() < deadline) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(LocalDevice.serverUrl).openConnection();
                connection.setConnectTimeout(1_000);
                connection.setReadTimeout(5_000);
                answered = connection.getResponseCode() > 0;
                connection.disconnect();
            } catch (Exception notYet) {
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
        activity.runOnUiThread(new StartPageLoader(activity, answered));
    }
}
