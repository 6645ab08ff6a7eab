/*
 * Polling Runnable that calls finishLoginFromCookies and then reposts itself on the activity's
 * handler every second until loginStarted is true.
 */
package unnamed;

import io.github.zenritro.songdrop.SpotifyLoginActivity;

public final class LoginPollTask
implements Runnable {
    public final SpotifyLoginActivity activity;

    public LoginPollTask(SpotifyLoginActivity spotifyLoginActivity) {
        this.activity = spotifyLoginActivity;
    }

    @Override
    public final void run() {
        SpotifyLoginActivity.finishLoginFromCookies(this.activity);
        // Once loginStarted is set, no further repost is scheduled and the polling stops.
        if (!this.activity.loginStarted) {
            this.activity.handler.postDelayed(this, 1000L);
        }
    }
}
