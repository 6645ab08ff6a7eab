/*
 * Puts the playback service in the foreground under notification id 7, typed as media playback;
 * this startForeground overload needs API level 29 or later.
 */
package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import io.github.zenritro.songdrop.PlaybackService;

public abstract class ServiceNotifications {
    public static void startForegroundNotification(PlaybackService service, Notification note) {
        service.startForeground(7, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
