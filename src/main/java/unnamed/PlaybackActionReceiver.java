/*
 * Receives playback button broadcasts and turns each recognised action into a play, pause, next or
 * prev command for PlaybackService.notifyWebMedia.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.github.zenritro.songdrop.PlaybackService;

public final class PlaybackActionReceiver extends BroadcastReceiver {
    public final PlaybackService service;

    /**
     * Commands go to this service instance, captured when the receiver is created.
     */
    public PlaybackActionReceiver(PlaybackService playbackService) {
        this.service = playbackService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        AppUtil.checkNotNullParameter("context", context);
        AppUtil.checkNotNullParameter("intent", intent);
        String action = intent.getAction();
        // An intent without an action is ignored.
        if (action != null) {
            switch (action) {
                // Actions compare as exact strings: these are the names PlaybackService's buttons
                // send and its receiver registers for.
                case "io.github.exampledev.songdrop.PLAY":
                    PlaybackService.notifyWebMedia(service, "play"); return;
                case "io.github.exampledev.songdrop.PAUSE":
                    PlaybackService.notifyWebMedia(service, "pause"); return;
                case "io.github.exampledev.songdrop.NEXT":
                    PlaybackService.notifyWebMedia(service, "next"); return;
                case "io.github.exampledev.songdrop.PREV":
                    PlaybackService.notifyWebMedia(service, "prev"); return;
                // Any unlisted action is ignored; matching is case-sensitive, so a name with
                // different casing also ends up here.
                default: return;
            }
        }
    }
}
