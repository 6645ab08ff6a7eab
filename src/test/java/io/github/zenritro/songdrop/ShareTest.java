/*
 * Exercises sharing through the bridge: shareSong and shareText take loose JSON with single quotes
 * and bare keys, answer at once, and report later results through the page's last script and the
 * chooser the activity starts. The Card shadow records the bitmap size and destination rectangle
 * of the latest drawBitmap call, so artwork placement can be checked without pixels. serve starts
 * a local TLS server and a loopback proxy, and sets them as the JVM's http and https proxy, so
 * artwork URLs at a TEST-NET address reach local content through CONNECT tunnels. The provider
 * tests write a small card file in the cache share folder and read it back through
 * SongImageProvider.
 */
package io.github.zenritro.songdrop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import unnamed.*;

/** Sharing: the song card, the share images provider and plain text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareTest.Card.class)
public class ShareTest {
    /** Legacy graphics (pure Java, any CPU) paint no scaled bitmap: keep its size and place. */
    @Implements(Canvas.class)
    public static class Card extends ShadowLegacyCanvas {
        /**
         * Static and shared across renders; reset and each loop pass clear it. For the 3x2 test
         * PNG drawn into the card, it reads like SQUARE: an 864 by 864 square, 972 − 108 and 1134
         * − 270.
         */
        static String art;

        @Implementation
        protected void drawBitmap(Bitmap b, Rect s, RectF d, Paint p) {
            // Only records the call; nothing is painted, so the card image holds no artwork
            // pixels.
            art = b.getWidth() + "x" + b.getHeight() + " " + d;
        }
    }

    /**
     * SONG is the provider's URI prefix for card files; a file name follows it.
     */
    static final String SQUARE = "3x2 RectF(108.0, 270.0, 972.0, 1134.0)", SONG = "content://io.github.zenritro.songdrop.song-images/song/";
    Context app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> ui = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = TestSupport.genuine(ui.get());
    SongDropBridge bridge = new SongDropBridge(app);
    /**
     * A random UUID name in the same 36-character form as real card files, kept for the provider
     * tests.
     */
    String name = UUID.randomUUID() + ".png";
    Uri uri = Uri.parse(SONG + name);
    byte[] png;
    HttpsServer tls;
    ServerSocket proxy;

    @After
    public void reset() throws Exception {
        MainActivity.instance = null;
        Card.art = null;
        // Clears the proxy settings serve set, so later tests connect directly.
        for (String p : "http.proxyHost http.proxyPort https.proxyHost https.proxyPort".split(" ")) System.clearProperty(p);
        if (tls != null) tls.stop(0);
        if (proxy != null) proxy.close();
    }

    /** shareSong's answer, then the page's last script once the share has run. */
    String share(String json) throws Exception {
        // shareSong answers straight away while the card is made on a thread named songdrop-share.
        // Joining every thread of that name, up to 20 s each, waits until it has posted its
        // script, and a join on an ended thread returns at once.
        String answer = bridge.shareSong(json);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("songdrop-share")) t.join(20_000);
        return answer + TestSupport.lastScript(activity);
    }

    /**
     * got doubles as the failure message, so a failed part shows the whole answer.
     */
    static void expect(String got, String... parts) {
        for (String part : parts) assertTrue(got, got.contains(part));
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Intent chooser) {
        // The text lives on the send intent that the chooser wraps, not on the chooser itself.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A 3x2 PNG at https://203.0.113.7 (TEST-NET, never reached): the proxy tunnels CONNECT here, else gives the PNG. */
    void serve() throws Exception {
        var image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", image);
        png = image.toByteArray();
        // max.png is padded with zero bytes to exactly 5 << 20 = 5,242,880 bytes and big.png to
        // one byte more; t.txt is not an image at all.
        tls = TestSupport.https(Map.of("/a.png", png, "/t.txt", "x".getBytes(),
                "/max.png", Arrays.copyOf(png, 5 << 20), "/big.png", Arrays.copyOf(png, (5 << 20) + 1)));
        // /r answers with a 302 to /a.png and no body, length -1.
        tls.createContext("/r", e -> {
            e.getResponseHeaders().set("Location", "/a.png");
            e.sendResponseHeaders(302, -1);
            e.close();
        });
        // Port 0 picks a free port; the socket listens only on loopback.
        proxy = new ServerSocket(0, 9, InetAddress.getLoopbackAddress());
        // The accept loop ends when reset closes the socket, which makes accept throw.
        new Thread(() -> {
            try {
                for (;;) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        for (String scheme : "http https".split(" ")) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "" + proxy.getLocalPort());
        }
    }

    /**
     * Answers every request with 200 before looking at it. A CONNECT becomes a byte pipe to the
     * local TLS server, whatever host it named, so the client's TLS handshake is with that server;
     * any other request gets the PNG as an HTTP/1.0 body ended only by closing the socket.
     */
    void tunnel(Socket client) {
        try (client; Socket server = new Socket("127.0.0.1", tls.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream(), up = server.getOutputStream();
            String head = "";
            // Reads the request head one byte at a time until the blank line or the end of the
            // stream.
            for (int b = 0; !head.endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head += (char) b;
            out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
            if (!head.startsWith("CONNECT")) {
                out.write(png);
                return;
            }
            // Client-to-server copying runs on its own thread while this thread copies
            // server-to-client; once the server side ends, both sockets close.
            new Thread(() -> {
                try {
                    in.transferTo(up);
                } catch (IOException closed) {
                }
            }).start();
            server.getInputStream().transferTo(out);
        } catch (IOException closed) {
        }
    }

    @Test
    public void songCardGoesToTheShareSheet() throws Exception {
        // The answer is the "preparing" JSON, and the script then reports the opened system sheet.
        // The title ' T ' is trimmed to T and the empty artist is left out.
        expect(share("{title:' T ',artist:'',url:u,destination:system}"), "{\"status\":\"preparing\",\"ok\":true}window", "opened_system_share");
        File card = new File(app.getCacheDir(), "share").listFiles()[0];
        assertTrue(card.getName().matches("[0-9a-f-]{36}\\.png"));
        var image = ImageIO.read(card);
        assertEquals("1080x1920", image.getWidth() + "x" + image.getHeight());
        // The card is a 1080x1920 PNG in the cache share folder, offered through the provider
        // under its own file name.
        Intent chooser = started(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        uri = Uri.parse(SONG + card.getName());
        assertEquals("Share song", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertEquals(uri, chooser.getClipData().getItemAt(0).getUri());
        // The low two bits hold the read and write URI grants; a result equal to the read flag
        // means read access is granted without write.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, chooser.getFlags() & 3);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("T\nu", text(chooser));
        // With no package set, the system sheet lets the user pick any app.
        assertNull(send.getPackage());
    }

    @Test
    public void songCardGoesToInstagramWhenInstalled() throws Exception {
        // With no destination given, the card goes to the Instagram package: it fails as
        // unavailable until that package is installed, then targets it directly.
        expect(share("{title:T}"), "instagram_unavailable");
        var instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(instagram);
        expect(share("{title:T}"), "opened_instagram_share");
        Intent send = started();
        assertEquals(Intent.ACTION_SEND + " com.instagram.android", send.getAction() + " " + send.getPackage());
    }

    @Test
    public void shareErrorsAnswerThePageAndReleaseTheClaim() throws Exception {
        // These checks answer synchronously with an error and never reach "preparing": a blank
        // title, an unknown destination, and a story share without an app id.
        assertEquals("{\"status\":\"error\",\"ok\":false,\"error\":\"title_required\"}", bridge.shareSong("{title:' '}"));
        expect(bridge.shareSong("{title:T,destination:x}"), "unsupported_destination");
        expect(bridge.shareSong("{title:T,destination:instagramStory}"), "stories_app_id_required");
        File folder = new File(app.getCacheDir(), "share");
        // A plain file where the share folder should be makes writing the card fail after
        // "preparing" was already answered.
        folder.createNewFile();
        expect(share("{title:T}"), "preparing", "image_preparation_failed");
        folder.delete();
        // Not waiting here leaves the claim held, so the next share answers share_in_progress,
        // while the script shows the first share opening the sheet.
        expect(bridge.shareSong("{title:T,destination:system}"), "preparing");
        expect(share("{title:T}"), "share_in_progress", "opened_system_share");
        ui.destroy();
        MainActivity.instance = activity;
        // A destroyed activity set as the instance makes the share fail as activity_unavailable.
        // The following share is "preparing" again, so the claim was released after the failure.
        expect(share("{title:T}"), "preparing", "activity_unavailable");
        expect(share("{title:T}"), "preparing");
    }

    @Test
    public void httpsArtworkIsDrawnIntoTheSquare() throws Exception {
        serve();
        share("{title:T,art:'https://203.0.113.7/a.png',destination:system}");
        assertEquals(SQUARE, Card.art);
    }

    @Test
    public void artworkRulesAndTitleWrapping() throws Exception {
        Thread engine = TestSupport.startEngine(app);
        try {
            serve();
            Files.write(new File(app.getFilesDir(), "engine/static/a.png").toPath(), png);
            String drawn = "";
            // Digit i of drawn is 1 when URL i filled the square. The loopback address on port
            // 8778 and the exactly 5 MiB max.png are drawn. Plain http elsewhere, loopback on the
            // proxy's port, the redirect, the text file, and the file one byte over 5 MiB are not.
            for (String art : new String[]{"http://127.0.0.1:8778/a.png", "https://203.0.113.7/max.png",
                    "http://203.0.113.7/a.png", "http://127.0.0.1:" + proxy.getLocalPort() + "/a.png",
                    "https://203.0.113.7/r", "https://203.0.113.7/t.txt", "https://203.0.113.7/big.png"}) {
                Card.art = null;
                // renderCard runs on the test thread, so Card.art is final once it returns.
                ShareCardRenderer.renderCard(new ShareRequest("T", "", art, "", ""), new File(app.getCacheDir(), "c"));
                drawn += SQUARE.equals(Card.art) ? 1 : 0;
            }
            assertEquals("1100000", drawn);
        } finally {
            TestSupport.stopEngine(engine);
        }
        // Legacy graphics measure a character as 1.
        Canvas canvas = new Canvas();
        // With each character one unit wide, lines hold at most five characters and at most two
        // are drawn. The longer title overflows, so its second line keeps four characters and an
        // ellipsis; the shorter title fits exactly.
        for (String title : new String[]{"aa bb cc dd ee ff gg", "aa bb cc dd"}) ShareCardRenderer.Companion.drawWrappedText(canvas, new Paint(), title, 0, 1, 5, 2);
        Card text = Shadow.extract(canvas);
        String lines = "";
        for (int i = 0; i < text.getTextHistoryCount(); i++) lines += text.getDrawnTextEvent(i).text + "|";
        assertEquals("aa bb|cc d…|aa bb|cc dd|", lines);
    }

    /**
     * Writes a 3-byte card under the random name and registers the provider under the URI's
     * authority.
     */
    SongImageProvider provider() throws Exception {
        File card = new File(app.getCacheDir(), "share/" + name);
        card.getParentFile().mkdirs();
        Files.write(card.toPath(), "png".getBytes());
        return Robolectric.setupContentProvider(SongImageProvider.class, uri.getAuthority());
    }

    @Test
    public void otherAppsReadTheCardThroughTheProvider() throws Exception {
        provider();
        var fd = app.getContentResolver().openFileDescriptor(uri, "r");
        try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("png", new String(in.readAllBytes()));
        }
        try {
            // A RuntimeException from closing the descriptor is swallowed; the contents were
            // already checked.
            fd.close();
        } catch (RuntimeException needsJavaIoOpened) {
        }
        try (Cursor query = app.getContentResolver().query(uri, null, null, null, null)) {
            query.moveToFirst();
            // The single row gives the display name and the size, 3 bytes for "png".
            assertEquals(name + " 3", query.getString(0) + " " + query.getLong(1));
        }
        assertEquals("image/png", app.getContentResolver().getType(uri));
    }

    @Test
    public void providerRefusesOtherUrisAndWrites() throws Exception {
        var provider = provider();
        new File(app.getCacheDir(), "x.png").createNewFile();
        // A different authority, an extra path segment, a different path prefix and an encoded ../
        // escape are each refused as a missing file, even though x.png exists one folder up.
        for (String bad : new String[]{SONG.replace("images", "x") + name, SONG + name + "/x",
                SONG.replace("song/", "img/") + name, SONG + "..%2Fx.png"})
            assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse(bad), "r"));
        // Write mode is refused too, and insert, update and delete are not supported at all.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, "w"));
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.update(uri, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
    }

    @Test
    public void textGoesToTheShareSheet() {
        // The text ' hi ' is trimmed to "hi", and the given title becomes the chooser title.
        assertEquals("{\"ok\":true}", bridge.shareText("{text:' hi ',title:Song}"));
        Intent chooser = started();
        assertEquals("Song hi", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + " " + text(chooser));
    }

    @Test
    public void textIsTrimmedCappedTitledAndChecked() {
        // After trimming, the 2001 characters are cut to 2000, and the chooser title falls back to
        // "Share" when none is given.
        bridge.shareText("{text:' " + "x".repeat(2001) + "'}");
        Intent chooser = started();
        assertEquals("Share " + "x".repeat(2000), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + " " + text(chooser));
        assertEquals("{\"ok\":false,\"error\":\"Nothing to share.\"}", bridge.shareText("{text:'  '}"));
        // Malformed JSON still answers ok false with an error string.
        expect(bridge.shareText("{"), "{\"ok\":false,\"error\":\"");
    }
}
