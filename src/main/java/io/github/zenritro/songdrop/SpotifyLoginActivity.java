/*
 * Runs an in-app Spotify web login and, once the sp_dc cookie appears, passes its value to a
 * background task. onCreate clears stored cookies, sets up a WebView with popups and third-party
 * cookies, strips the WebView marker from the user agent, loads the accounts login page and posts
 * pollTask to the main handler one second later. finishLoginFromCookies scans the cookie
 * store and, on success, swaps the page for a connecting screen; loginStarted makes every later
 * call return at once. onDestroy cancels the pending runnable before destroying the WebView.
 */
package io.github.zenritro.songdrop;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.ActivityWebViewClient;
import unnamed.AppUtil;
import unnamed.BackgroundTask;
import unnamed.CollectionJoiner;
import unnamed.CollectionUtils;
import unnamed.DelimitedRanges;
import unnamed.DelimiterMatcher;
import unnamed.IntProgression;
import unnamed.IntRange;
import unnamed.IterableAdapter;
import unnamed.ListUtils;
import unnamed.LoginPollTask;
import unnamed.SpotifyLoginChromeClient;
import unnamed.StringUtils;

public final class SpotifyLoginActivity extends Activity {
    public WebView webView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main-thread handler and removed in onDestroy, so it never runs against a
     * destroyed activity.
     */
    public final LoginPollTask pollTask = new LoginPollTask(this);
    public ProgressBar progressBar;
    /**
     * Set once sp_dc is found and never reset here, so the connecting screen and BackgroundTask
     * start at most once per activity.
     */
    public boolean loginStarted;

    public static final void finishLoginFromCookies(final SpotifyLoginActivity activity) {
        // Repeated calls after a successful find do nothing.
        if (!activity.loginStarted) {
            Iterable origins = ListUtils.listOf(new String[]{"https://open.spotify.com", "https://accounts.spotify.com", "https://www.spotify.com"});
            ArrayList originCookies = new ArrayList();
            for (String url : (Iterable<String>) origins) {
                // Cookies are read for three Spotify origins; a cookie visible to several of them
                // can appear more than once, and only the first sp_dc match is used.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {
                    originCookies.add(cookie);
                }
            }
            // The per-origin cookie strings are joined with "; " into one string, which is empty
            // when no cookies were found.
            String cookies = CollectionJoiner.joinToString(originCookies, "; ", null, null, null, 62);
            // Split the joined cookie header on ";".
            String[] delimiters = {";"};
            String delimiter = delimiters[0];
            List parts;
            ArrayList splitList;
            if (delimiter.length() == 0) {
                StringUtils.requireNonNegativeLimit(0);
                List delimiterList = Arrays.asList(delimiters);
                AppUtil.checkNotNullExpressionValue("asList(...)", delimiterList);
                DelimitedRanges ranges = new DelimitedRanges(cookies, 0, 0, new DelimiterMatcher(delimiterList, false));
                IterableAdapter rangeIterable = new IterableAdapter(ranges);
                splitList = new ArrayList(CollectionUtils.collectionSizeOrDefault(rangeIterable));
                parts = splitList;
                Iterator rangeIterator = ranges.iterator();
                while (rangeIterator.hasNext()) {
                    IntProgression range = (IntRange) rangeIterator.next();
                    AppUtil.checkNotNullParameter("range", range);
                    int end = range.last + 1;
                    splitList.add(cookies.subSequence(range.first, end).toString());
                }
            } else {
                StringUtils.requireNonNegativeLimit(0);
                // Collects each piece between semicolons; for "a=1; sp_dc=XYZ" the pieces are
                // "a=1" and " sp_dc=XYZ", with a leading space.
                int indexOf = StringUtils.indexOf(cookies, delimiter, 0, false);
                if (indexOf != -1) {
                    splitList = new ArrayList(10);
                    parts = splitList;
                    int start = 0;
                    do {
                        splitList.add(cookies.subSequence(start, indexOf).toString());
                        start = delimiter.length() + indexOf;
                        indexOf = StringUtils.indexOf(cookies, delimiter, start, false);
                    } while (indexOf != -1);
                    // The text after the last semicolon becomes the final piece, so a string
                    // without a trailing semicolon still yields its last cookie.
                    splitList.add(cookies.subSequence(start, cookies.length()).toString());
                } else {
                    // With no semicolon at all, the whole string is one piece, including the empty
                    // string when no cookies were found.
                    parts = Collections.singletonList(cookies.toString());
                    AppUtil.checkNotNullExpressionValue("singletonList(...)", parts);
                }
            }
            ArrayList trimmed = new ArrayList(CollectionUtils.collectionSizeOrDefault(parts));
            Iterator partIterator = parts.iterator();
            while (partIterator.hasNext()) {
                // Trimming removes the space left by each "; " join so the prefix check below
                // matches; the earlier example gives "sp_dc=XYZ".
                trimmed.add(StringUtils.trim((String) partIterator.next()).toString());
            }
            // Find the first "sp_dc" cookie.
            Iterator trimmedIterator = trimmed.iterator();
            String spDc;
            Object match;
            String candidate;
            do {
                boolean hasNext = trimmedIterator.hasNext();
                // spDc is reset on each pass and stays null unless a non-empty value is found
                // below.
                spDc = null;
                if (!hasNext) {
                    match = null;
                    break;
                }
                match = trimmedIterator.next();
                candidate = (String) match;
                AppUtil.checkNotNullParameter("<this>", candidate);
            } while (!candidate.startsWith("sp_dc="));
            String cookieValue = (String) match;
            if (cookieValue != null) {
                if (cookieValue.startsWith("sp_dc=")) {
                    // Drops the six-character sp_dc= prefix, so sp_dc=XYZ becomes XYZ.
                    cookieValue = cookieValue.substring(6);
                    AppUtil.checkNotNullExpressionValue("substring(...)", cookieValue);
                }
                if (cookieValue.length() > 0) {
                    spDc = cookieValue;
                }
                // An empty value such as "sp_dc=" returns without setting loginStarted, so a later
                // call can try again.
                if (spDc == null) {
                    return;
                }
                activity.loginStarted = true;
                activity.setTitle("Connecting…");
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER);
                linearLayout.setBackgroundColor(Color.rgb(18, 18, 18));
                linearLayout.addView(new ProgressBar(activity));
                TextView textView = new TextView(activity);
                textView.setText("Connecting your Spotify account…");
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(16.0f);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(40, 32, 40, 0);
                linearLayout.addView(textView);
                // A spinner and message replace the WebView on screen, but the WebView object
                // stays alive until onDestroy.
                activity.setContentView(linearLayout);
                // The work runs off the main thread; BackgroundTask receives the activity and the
                // cookie value.
                new Thread(new BackgroundTask(activity, spDc, 2)).start();
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle("Connect Spotify");
        CookieManager cookieManager = CookieManager.getInstance();
        // Stored cookies are cleared before the login page loads; otherwise a leftover sp_dc could
        // be picked up by the cookie scan before the user signs in.
        cookieManager.removeAllCookies(null);
        this.webView = new WebView(this);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        // Popup windows are allowed; SpotifyLoginChromeClient handles them and also receives the
        // cookie manager.
        this.webView.getSettings().setSupportMultipleWindows(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        WebSettings settings = this.webView.getSettings();
        String userAgentString = this.webView.getSettings().getUserAgentString();
        AppUtil.checkNotNullExpressionValue("getUserAgentString(...)", userAgentString);
        // Remove the "; wv" WebView marker from the user agent.
        int indexOf = StringUtils.indexOf(userAgentString, "; wv", 0, false);
        if (indexOf >= 0) {
            // A match removes four characters, so the builder starts at that size; the length
            // cannot go below zero here because the marker was found.
            int length = userAgentString.length() - 4;
            if (length < 0) {
                throw new OutOfMemoryError();
            }
            StringBuilder sb = new StringBuilder(length);
            int i = 0;
            do {
                sb.append((CharSequence) userAgentString, i, indexOf).append("");
                // Skips past the four-character marker; for example, (Linux; Android 13; wv)
                // becomes (Linux; Android 13).
                i = indexOf + 4;
                if (indexOf >= userAgentString.length()) {
                    break;
                } else {
                    indexOf = StringUtils.indexOf(userAgentString, "; wv", indexOf + 4, false);
                }
            } while (indexOf > 0);
            sb.append((CharSequence) userAgentString, i, userAgentString.length());
            userAgentString = sb.toString();
            AppUtil.checkNotNullExpressionValue("toString(...)", userAgentString);
        }
        settings.setUserAgentString(userAgentString);
        // Third-party cookies are accepted for this WebView only, so cookies set by the different
        // Spotify hosts are kept.
        cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        this.webView.setWebViewClient(new ActivityWebViewClient(this, 1));
        this.webView.setWebChromeClient(new SpotifyLoginChromeClient(this, cookieManager));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(30, 215, 96)));
        this.progressBar = progressBar;
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(this.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The progress bar overlays the WebView as a 12-pixel strip across the full width.
        frameLayout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 12, Gravity.TOP));
        setContentView(frameLayout);
        this.webView.loadUrl("https://accounts.spotify.com/en/login?continue=https%3A%2F%2Fopen.spotify.com%2F");
        // pollTask first runs one second after the page starts loading.
        this.handler.postDelayed(this.pollTask, 1000L);
    }

    @Override
    public final void onDestroy() {
        this.handler.removeCallbacks(this.pollTask);
        // Only the runnable is cancelled here; a BackgroundTask thread that has already started
        // keeps running.
        this.webView.destroy();
        super.onDestroy();
    }
}
