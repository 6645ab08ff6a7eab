/*
 * Runnable that performs one PlaybackService step chosen by action. 0 removes the notification and
 * stops the service, and 1 clears idleScheduled and releases locks. Any other value refreshes the
 * media session, but 2 does so only while a service instance is registered.
 */
package unnamed;

import android.app.Service;

import io.github.zenritro.songdrop.PlaybackService;

public final class PlaybackTask implements Runnable {
    public final PlaybackService service;
    public final int action;

    public PlaybackTask(PlaybackService service, int action) {
        this.action = action; this.service = service;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                // The notification is removed before the service stops itself.
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
                return;
            } case 1: {
                service.idleScheduled = false;
                service.releaseLocks();
                return;
            } case 2: {
                // Checks the static instance rather than this task's own service, so the update is
                // skipped when no instance is registered.
                if (PlaybackService.instance != null) {
                    service.updateSession();
                    return;
                }
                return;
            } case 3: {
                service.updateSession();
                return;
            } default: {
                service.updateSession();
                return;
            }
        }
    }
}
