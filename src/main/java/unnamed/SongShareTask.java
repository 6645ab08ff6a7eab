/*
 * Two-stage Runnable that shares a song card image. Kind 0 renders the card into the file with
 * ShareCardRenderer.renderCard and posts a kind 1 copy of itself to the renderer's main handler;
 * if rendering fails, it posts an error JSON instead. Any non-zero kind builds a content URI for
 * the file and an Intent aimed at Instagram or the system chooser, depending on destination. It
 * launches that Intent from the activity returned by the renderer's callback and posts a status
 * JSON. The kind 0 failure path and each kind 1 result are paired with setting the renderer's
 * finished flag to false.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class SongShareTask
implements Runnable {
    /**
     * 0 selects rendering; every other value falls through the switch to the launch step after it.
     */
    public final int kind;
    public final ShareCardRenderer controller;
    public final ShareRequest request;
    public final File file;
    public final String source;

    public SongShareTask(ShareCardRenderer shareCardRenderer, ShareRequest shareRequest, File file, String source, int kind) {
        this.kind = kind;
        this.controller = shareCardRenderer;
        this.request = shareRequest;
        this.file = file;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Renders the card image, then posts the share step (kind 1) to the main handler.
                ShareCardRenderer shareCardRenderer = this.controller;
                try {
                    ShareCardRenderer.renderCard(this.request, this.file);
                    shareCardRenderer.mainHandler.post(new SongShareTask(shareCardRenderer, this.request, this.file, this.source, 1));
                }
                catch (Throwable throwable) {
                    Log.w("SongDropShare", "Could not prepare song share", throwable);
                    // Clears the renderer's finished flag, just as the launch step does for each
                    // of its outcomes.
                    shareCardRenderer.finished.set(false);
                    try {
                        JSONObject object = new JSONObject().put("status", "error").put("ok", false);
                        object.put("error", "image_preparation_failed");
                        String result = object.toString();
                        AppUtil.checkNotNullExpressionValue("toString(...)", result);
                        shareCardRenderer.postResult(result);
                    }
                    catch (JSONException jsonException) {
                        // JSONException is checked; rethrowUnchecked throws it unchanged and
                        // unwrapped, so run needs no throws clause.
                        throw SongShareTask.rethrowUnchecked(jsonException);
                    }
                }
                return;
            }
            default: 
        }
        ShareCardRenderer shareCardRenderer = this.controller;
        // The callback supplies the current Activity, which may be null; a null or destroyed
        // activity ends the share with an activity_unavailable error.
        Activity activity = (Activity) shareCardRenderer.callback.invoke();
        AtomicBoolean finished = shareCardRenderer.finished;
        if (activity == null || activity.isDestroyed()) {
            finished.set(false);
            shareCardRenderer.postResult(AppUtil.buildStatusJson("error", "activity_unavailable"));
            return;
        }
        String fileName = this.file.getName();
        AppUtil.checkNotNullExpressionValue("getName(...)", fileName);
        Context context = shareCardRenderer.context;
        AppUtil.checkNotNullParameter("context", context);
        Uri uri = new Uri.Builder().scheme("content").authority(context.getPackageName() + ".song-images").appendPath("song").appendPath(fileName).build();
        AppUtil.checkNotNullExpressionValue("build(...)", uri);
        ShareRequest shareRequest = this.request;
        boolean storyShare = AppUtil.areEqual(shareRequest.destination, "instagramStory");
        String title = shareRequest.title;
        String artist = shareRequest.artist;
        String url = shareRequest.url;
        // Empty parts are dropped before joining with newlines; for example, title "Song", artist
        // "" and url "u" give "Song\nu".
        Iterable iterable = ListUtils.listOf(new String[]{title, artist, url});
        ArrayList collection = new ArrayList();
        Iterator iterator = iterable.iterator();
        while (iterator.hasNext()) {
            Object part = iterator.next();
            if (((String) part).length() <= 0) continue;
            collection.add(part);
        }
        String shareText = CollectionJoiner.joinToString(collection, "\n", null, null, null, 62);
        boolean systemShare = AppUtil.areEqual(shareRequest.destination, "system");
        // instagramStory uses Instagram's add-to-story action; every other destination uses
        // ACTION_SEND.
        Intent intent = new Intent(storyShare ? "com.instagram.share.ADD_TO_STORY" : "android.intent.action.SEND");
        // Any destination other than system is pinned to the Instagram package.
        if (!systemShare) {
            intent.setPackage("com.instagram.android");
        }
        intent.setType("image/png");
        intent.putExtra("android.intent.extra.STREAM", uri);
        intent.putExtra("android.intent.extra.TEXT", shareText);
        // The URI also goes into ClipData so that the read-grant flag covers it for the receiving
        // app.
        intent.setClipData(ClipData.newUri(context.getContentResolver(), "SongDrop song", uri));
        // The read grant lets the receiving app open the image URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Story shares also set the data and type on the intent itself, the source application
        // value and two fixed background colours.
        if (storyShare) {
            intent.setDataAndType(uri, "image/png");
            intent.putExtra("source_application", this.source);
            intent.putExtra("top_background_color", "#121212");
            intent.putExtra("bottom_background_color", "#1ED760");
        }
        try {
            if (!systemShare) {
                // Throws NameNotFoundException when Instagram is not installed, which leads to the
                // instagram_unavailable result; this check is skipped for the system chooser.
                activity.getPackageManager().getPackageInfo("com.instagram.android", 0);
            }
            // Grants Instagram read access directly, in addition to the intent flag, and does so
            // on the system chooser path as well.
            context.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(systemShare ? Intent.createChooser(intent, "Share song") : intent);
            // Posts opened_system_share for system, opened_instagram_story_composer for
            // instagramStory, and opened_instagram_share for anything else.
            shareCardRenderer.postResult(AppUtil.buildStatusJson(systemShare ? "opened_system_share" : storyShare ? "opened_instagram_story_composer" : "opened_instagram_share", null));
        }
        catch (PackageManager.NameNotFoundException | ActivityNotFoundException activityNotFoundException) {
            shareCardRenderer.postResult(AppUtil.buildStatusJson("error", "instagram_unavailable"));
        }
        catch (Throwable throwable) {
            Log.w("SongDropShare", "Could not launch Instagram", throwable);
            shareCardRenderer.postResult(AppUtil.buildStatusJson("error", "share_launch_failed"));
        }
        finally {
            // Runs after every outcome of the try, including both error results.
            finished.set(false);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
