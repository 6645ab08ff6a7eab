/*
 * Each transport control becomes one command string for PlaybackService.notifyWebMedia; stop sends
 * the same pause command as pause, and seek sends its position in seconds.
 */
package unnamed;

import android.media.session.MediaSession;

import io.github.zenritro.songdrop.PlaybackService;

/**
 * Forwards media session transport controls to the page.
 */
public final class MediaSessionCallback extends MediaSession.Callback {
    public final PlaybackService service;

    public MediaSessionCallback(PlaybackService service) {
        this.service = service;
    }

    @Override
    public final void onPlay() { PlaybackService.notifyWebMedia(service, "play"); }

    @Override
    public final void onPause() { PlaybackService.notifyWebMedia(service, "pause"); }

    @Override
    public final void onSkipToNext() { PlaybackService.notifyWebMedia(service, "next"); }

    @Override
    public final void onSkipToPrevious() { PlaybackService.notifyWebMedia(service, "prev"); }

    @Override
    public final void onStop() { PlaybackService.notifyWebMedia(service, "pause"); }

    @Override
    public final void onSeekTo(long pos) {
        // Converts milliseconds to seconds as a double: pos 90500 sends seek:90.5, and pos 0 sends
        // seek:0.0.
        double seconds = pos / 1000.0;
        PlaybackService.notifyWebMedia(service, "seek:" + seconds);
    }
}
