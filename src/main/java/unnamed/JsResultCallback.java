package unnamed;

import android.webkit.ValueCallback;

import io.github.zenritro.songdrop.MainActivity;

/** The page's answer to a back press: anything but true moves the task to the back. */
public final class JsResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public JsResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (!"true".equals(value)) {
            activity.moveTaskToBack(true);
        }
    }
}
