/*
 * Calls the page's window.__callOver, only if the page defines it, through the current
 * MainActivity instance.
 */
package unnamed;

import io.github.zenritro.songdrop.MainActivity;

public final class CallOverRunnable implements Runnable {
    @Override
    public final void run() {
        AppUtil.evaluateOnUiThread("window.__callOver&&window.__callOver()", MainActivity.instance);
    }
}
