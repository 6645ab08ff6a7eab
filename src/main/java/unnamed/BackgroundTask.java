/*
 * Does one of two jobs chosen by kind. With kind 2, target is a SpotifyLoginActivity and value a
 * string: it is sent to the main page as a script argument, and then the activity is finished.
 * Otherwise target is a PlaybackService and value an artwork URL. The image is downloaded and
 * decoded, and it is published only while PlaybackService.artworkUrl still equals value.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.github.zenritro.songdrop.PlaybackService;
import io.github.zenritro.songdrop.SpotifyLoginActivity;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Kind 2 hands the sp_dc cookie of a SpotifyLoginActivity to the main page and finishes the
 * sign-in; any other kind fetches a PlaybackService's artwork.
 */
public final class BackgroundTask implements Runnable {
    public final Object target;
    public final String value;
    public final int kind;

    public BackgroundTask(Object target, String value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    /**
     * The two-argument form always builds the artwork job, because run treats every kind other
     * than 2 that way.
     */
    public BackgroundTask(PlaybackService service, String url) {
        this(service, url, 1);
    }

    @Override
    public final void run() {
        if (this.kind == 2) {
            SpotifyLoginActivity activity = (SpotifyLoginActivity) this.target;
            // JSONObject.quote turns value into an escaped JS string literal, so quotes inside it
            // can't end the call early. The && guard makes the script do nothing on a page that
            // has no __spotifyLogin.
            activity.handler.post(new EngineTask(1, "window.__spotifyLogin&&window.__spotifyLogin(" + JSONObject.quote(this.value) + ")"));
            // Both tasks go to the same handler in order, so finish runs only after the script
            // task has been handed on.
            activity.handler.post(new EngineTask(2, activity));
            return;
        }
        PlaybackService service = (PlaybackService) this.target;
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(this.value).openConnection();
            // These bound the fetch: 5 s to connect and 8 s of silence between reads.
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream())) {
                byte[] bytes = ShareCardRenderer.readArtwork(input);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // A failed fetch leaves bitmap null, so the check below stores nothing and posts
            // nothing.
            Log.w("SongDrop", "artwork fetch failed: " + e.getClass().getSimpleName());
        }
        // A newer track may have replaced the URL while this one loaded.
        if (bitmap != null && this.value.equals(PlaybackService.artworkUrl)) {
            PlaybackService.artwork = bitmap;
            service.getHandler().post(new PlaybackTask(service, 2));
        }
    }
}
