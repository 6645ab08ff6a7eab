/*
 * Serves cached share images through a read-only content provider, mapping a content URI to a PNG
 * inside the app's cache share folder. Every read path goes through getShareFile, which accepts
 * only the exact URI shape and file-name pattern and throws on anything else. openFile and query
 * then use the resolved file, and every write operation throws.
 */
package io.github.zenritro.songdrop;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import unnamed.AppUtil;

public final class SongImageProvider extends ContentProvider {
    public final File getShareFile(Uri uri) {
        try {
            String authority = uri.getAuthority();
            Context context = getContext();
            if (context != null) {
                // Exactly two path segments are required, so a bare song path and one with extra
                // segments are both rejected.
                if (AppUtil.areEqual(authority, context.getPackageName() + ".song-images") && uri.getPathSegments().size() == 2 && AppUtil.areEqual(uri.getPathSegments().get(0), "song")) {
                    String name = uri.getPathSegments().get(1);
                    AppUtil.checkNotNull(name);
                    Pattern compile = Pattern.compile("[0-9a-f-]{36}\\.png");
                    AppUtil.checkNotNullExpressionValue("compile(...)", compile);
                    if (compile.matcher(name).matches()) {
                        Context context2 = getContext();
                        if (context2 != null) {
                            File file = new File(new File(context2.getCacheDir(), "share"), name);
                            File canonicalFile = file.getCanonicalFile();
                            AppUtil.checkNotNullExpressionValue("getCanonicalFile(...)", canonicalFile);
                            return canonicalFile;
                        }
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    // A name that fails the pattern, such as ../x.png, ends up here.
                    throw new FileNotFoundException("Unknown share image");
                }
                throw new FileNotFoundException("Unknown share URI");
            }
            throw new IllegalArgumentException("Required value was null.");
        } catch (Throwable th) {
            // The checked FileNotFoundException is rethrown unchanged even though this method does
            // not declare it, so callers of openFile and query still receive it.
            throw rethrowUnchecked(th);
        }
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        AppUtil.checkNotNullParameter("uri", uri);
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public final String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        AppUtil.checkNotNullParameter("uri", uri);
        AppUtil.checkNotNullParameter("mimeTypeFilter", mimeTypeFilter);
        // Returns the PNG type when it matches the filter, wildcards such as image/* and */*
        // included; otherwise null means no stream is offered.
        if (ClipDescription.compareMimeTypes("image/png", mimeTypeFilter)) {
            return new String[]{"image/png"};
        }
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        AppUtil.checkNotNullParameter("uri", uri);
        return "image/png";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        AppUtil.checkNotNullParameter("uri", uri);
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        AppUtil.checkNotNullParameter("uri", uri);
        AppUtil.checkNotNullParameter("mode", mode);
        // Delegates to the base implementation; openFile below enforces the read-only rule.
        return super.openAssetFile(uri, mode, signal);
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        AppUtil.checkNotNullParameter("uri", uri);
        AppUtil.checkNotNullParameter("mode", mode);
        // Any mode other than exactly r, including w or rw, is refused.
        if (mode.equals("r")) {
            ParcelFileDescriptor open = ParcelFileDescriptor.open(getShareFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
            AppUtil.checkNotNullExpressionValue("open(...)", open);
            return open;
        }
        throw new FileNotFoundException("Read-only share image");
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AppUtil.checkNotNullParameter("uri", uri);
        // A null projection defaults to the display-name and size columns.
        if (projection == null) {
            projection = new String[]{"_display_name", "_size"};
        }
        MatrixCursor matrixCursor = new MatrixCursor(projection);
        File shareFile = getShareFile(uri);
        ArrayList row = new ArrayList(projection.length);
        for (int i = 0; i < projection.length; i++) {
            // Known columns get the file name or the file length, and any other requested column
            // gets null. The selection arguments are ignored, and exactly one row is returned.
            row.add(AppUtil.areEqual(projection[i], "_display_name") ? shareFile.getName() : AppUtil.areEqual(projection[i], "_size") ? Long.valueOf(shareFile.length()) : null);
        }
        matrixCursor.addRow(row);
        return matrixCursor;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        AppUtil.checkNotNullParameter("uri", uri);
        throw new UnsupportedOperationException("Read-only");
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The generic cast is unchecked at run time, so the original throwable leaves unchanged.
        // The RuntimeException return type lets callers write throw rethrowUnchecked(th).
        throw (T) thrown;
    }
}
