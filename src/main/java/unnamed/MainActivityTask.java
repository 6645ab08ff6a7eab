package unnamed;

import io.github.zenritro.songdrop.MainActivity;

/** Kind 1 recreates the activity after its web renderer died, so a new WebView comes up. */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.recreate();
    }
}
