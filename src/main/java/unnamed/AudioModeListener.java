package unnamed;

import android.media.AudioManager;
import android.os.Handler;

import io.github.zenritro.songdrop.MainActivity;

/**
 * When the audio mode returns to normal after a call, tells the page that the call is over.
 */
public final class AudioModeListener implements AudioManager.OnModeChangedListener {
    public final ModeFlag modeFlag;
    public final MainActivity activity;

    public AudioModeListener(ModeFlag modeFlag, MainActivity activity) {
        this.modeFlag = modeFlag;
        this.activity = activity;
    }

    @Override
    public final void onModeChanged(int mode) {
        // The flag holds whether the previous mode was not normal; it is updated on every
        // change.
        boolean wasInCall = modeFlag.value;
        modeFlag.value = mode != AudioManager.MODE_NORMAL;
        // Only a change from a non-normal mode back to the normal mode counts as a call ending;
        // the page is told 1.5 s later on the main looper.
        if (wasInCall && mode == AudioManager.MODE_NORMAL) {
            new Handler(activity.getMainLooper()).postDelayed(new CallOverRunnable(), 1500L);
        }
    }
}
