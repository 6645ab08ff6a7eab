/*
 * Runnable that performs one of three actions, chosen by an integer kind, with target cast to the
 * type that action needs. Kind 0 creates storage directories under the app's internal files,
 * external music and cache locations. It then calls the Chaquopy module "android_host" and waits
 * for it to return, leaving a status string in LocalDevice.cachedDeviceInfo. Kind 1 hands a string
 * to AppUtil.evaluateOnUiThread together with MainActivity.instance. Any other kind finishes a
 * SpotifyLoginActivity.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;

import io.github.zenritro.songdrop.MainActivity;
import io.github.zenritro.songdrop.SpotifyLoginActivity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class EngineTask
implements Runnable {
    /**
     * Picks the branch in run: 0, 1, or anything else. For kinds other than 0, a target of the
     * wrong type throws ClassCastException. For kind 0 the cast sits inside the try, so a wrong
     * type is caught and logged as a start failure.
     */
    public final int kind;
    public final Object target;

    public EngineTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Context context = (Context)this.target;
                try {
                    File filesDir = context.getFilesDir();
                    File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                    // getExternalFilesDir returns null when shared storage is unavailable, so
                    // music falls back to a Music folder inside internal files.
                    if (externalFilesDir == null) {
                        externalFilesDir = new File(filesDir, "Music");
                    }
                    externalFilesDir.mkdirs();
                    // The order matters: indices 0 to 3 (data, Downloads, Local Files, cache
                    // audio) are read back below as the first four Python arguments.
                    List directories = ListUtils.listOf(new File[]{new File(filesDir, "data"), new File(externalFilesDir, "Downloads"), new File(externalFilesDir, "Local Files"), new File(context.getCacheDir(), "audio")});
                    Iterator iterator = directories.iterator();
                    while (iterator.hasNext()) {
                        ((File)iterator.next()).mkdirs();
                    }
                    // The order of this array is the positional order in which "run" receives its
                    // arguments; the value at index 5 is passed as-is.
                    Object[] arguments = new Object[7];
                    File engineDir = LocalDevice.prepareStaticEngine(context);
                    String deviceInfo = LocalDevice.buildDeviceInfoJson(context);
                    Log.i("SongDropEngine", "starting; downloads in " + directories.get(1));
                    PyObject module = Python.getInstance().getModule("android_host");
                    arguments[0] = ((File)directories.get(0)).getPath();
                    arguments[1] = ((File)directories.get(1)).getPath();
                    arguments[2] = ((File)directories.get(2)).getPath();
                    arguments[3] = ((File)directories.get(3)).getPath();
                    arguments[4] = engineDir.getPath();
                    arguments[5] = 8778;
                    arguments[6] = deviceInfo;
                    // Blocks until the Python engine returns.
                    module.callAttr("run", arguments);
                    // Reached only after the Python call returns normally; the status text
                    // replaces the cached device info.
                    LocalDevice.cachedDeviceInfo = "The engine stopped.";
                }
                catch (Throwable throwable) {
                    // Only the exception's class name is logged, not its message or stack trace.
                    Log.e("SongDropEngine", "engine failed: ".concat(throwable.getClass().getSimpleName()));
                    LocalDevice.cachedDeviceInfo = "The engine failed to start.";
                }
                return;
            }
            case 1: {
                AppUtil.evaluateOnUiThread((String)this.target, MainActivity.instance);
                return;
            }
            default: {
                ((SpotifyLoginActivity)this.target).finish();
                return;
            }
        }
    }
}
