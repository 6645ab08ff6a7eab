/*
 * Calls SongDropBridge's page methods directly, each taking and returning a JSON string, and
 * checks their effects through Robolectric shadows of the audio, package, power and vibrator
 * services and of the started-activity queue. JUnit makes a new instance for each test, so the
 * fields start fresh. The static Build.MANUFACTURER and the shadow install permission outlive the
 * instance, so restore puts both back. Update tests build real APKs with aapt and register their
 * parsed info, so the bridge's checks see a chosen package, version and signer.
 */
package unnamed;

import static android.media.AudioDeviceInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import io.github.zenritro.songdrop.TestSupport;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The page's device jobs through SongDropBridge: audio outputs, battery, vibration, update install. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final String pkg = app.getPackageName();
    // As MainActivity.onCreate builds it for the page.
    final SongDropBridge bridge = new SongDropBridge(app);
    final ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
    final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    final File cache = app.getCacheDir();
    final String maker = Build.MANUFACTURER;
    static final String OK = "{\"ok\":true}";

    /**
     * MANUFACTURER is static final, so only reflection can change it, and the change holds for the
     * rest of the JVM until restore.
     */
    static void maker(String name) {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", name);
    }

    @After
    public void restore() {
        maker(maker);
        packages.setCanRequestPackageInstalls(false);
    }

    /**
     * The builder sets only the type; the id and product name sit on the hidden port, so they are
     * written into mPort's handle and name, where devices() reads them.
     */
    static AudioDeviceInfo output(int type, int id, String name) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", name);
        return device;
    }

    /**
     * The message goes in unescaped, so it must hold no quote or backslash.
     */
    static String error(String message) {
        return "{\"ok\":false,\"error\":\"" + message + "\"}";
    }

    /**
     * [^}]* keeps the match inside one entry, giving the id of the entry marked default; with no
     * default entry nothing matches, the whole JSON comes back and the comparison fails.
     */
    String defaultId() {
        return bridge.devices("{}").replaceAll(".*\"id\":(\\d+),[^}]*\"isDefault\":true.*", "$1");
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pageListsAndSwitchesOutputs() {
        AudioDeviceInfo speaker = output(TYPE_BUILTIN_SPEAKER, 1, "x");
        audio.setOutputDevices(List.of(speaker, output(TYPE_BLUETOOTH_SCO, 2, "Buds")));
        audio.setAvailableCommunicationDevices(List.of(speaker));
        // The speaker's product name x shows as Phone speaker. Only the speaker is switchable,
        // being the only available communication device, and before any choice Buds is the
        // default.
        assertEquals("{\"devices\":[{\"id\":1,\"name\":\"Phone speaker\",\"isDefault\":false,\"transport\":\"builtin\",\"switchable\":true},"
                + "{\"id\":2,\"name\":\"Buds\",\"isDefault\":true,\"transport\":\"bluetooth\",\"switchable\":false}]}", bridge.devices("{}"));
        assertEquals(OK, bridge.setDevice("{\"id\":1}"));
        assertEquals(speaker, app.getSystemService(AudioManager.class).getCommunicationDevice());
        assertEquals("1", defaultId());
        assertEquals(OK, bridge.openSound("{}"));
        assertEquals(Settings.ACTION_SOUND_SETTINGS, started().getAction());
    }

    @Test
    public void defaultFollowsPriorityAndNamesFallBack() {
        List<AudioDeviceInfo> outputs = new ArrayList<>(List.of(output(TYPE_BUILTIN_EARPIECE, 9, "e"),
                output(TYPE_BUILTIN_SPEAKER, 5, "s"), output(TYPE_HDMI, 4, " "), output(TYPE_BLUETOOTH_A2DP, 3, " "),
                output(TYPE_USB_DEVICE, 2, " "), output(TYPE_WIRED_HEADPHONES, 1, "h")));
        audio.setOutputDevices(outputs);
        // The regex keeps only each entry's name. The earpiece (id 9) is left out, blank names
        // show type labels, and headphones named h show as Headphones.
        assertEquals("{\"devices\":[Phone speaker,Hdmi,Bluetooth,Usb,Headphones]}",
                bridge.devices("{}").replaceAll("\\{\"id\":\\d+,\"name\":\"([^\"]*)\"[^}]*}", "$1"));
        // Dropping the last output each round walks the default down: headphones 1 with all six,
        // then USB 2, Bluetooth 3, HDMI 4, and the speaker 5 once only earpiece and speaker
        // remain.
        for (int id = 1; id <= 5; id++) {
            assertEquals("" + id, defaultId());
            outputs.remove(outputs.size() - 1);
            audio.setOutputDevices(outputs);
        }
    }

    @Test
    public void setDeviceErrorsAndAChoiceHoldsOnlyWhileListed() {
        AudioDeviceInfo speaker = output(TYPE_BUILTIN_SPEAKER, 1, ""), wired = output(TYPE_WIRED_HEADSET, 2, "");
        audio.setOutputDevices(List.of(speaker, wired));
        audio.setAvailableCommunicationDevices(List.of(speaker, wired));
        assertEquals(error("This output cannot be selected from the app. Use the system sound settings."), bridge.setDevice("{\"id\":7}"));
        audio.lockCommunicationDevice(true);
        // With the shadow locked the switch is refused, and the default stays on the wired headset
        // rather than the speaker.
        assertEquals(error("The system refused this output."), bridge.setDevice("{\"id\":1}"));
        assertEquals("2", defaultId());
        audio.lockCommunicationDevice(false);
        bridge.setDevice("{\"id\":1}");
        // The speaker chosen just above is no longer listed, so the choice lapses and the default
        // returns to the wired headset.
        audio.setOutputDevices(List.of(wired));
        assertEquals("2", defaultId());
        // From here, an intent that no activity resolves makes startActivity throw, and nothing
        // resolves the sound settings action.
        shadowOf(app).checkActivities(true);
        assertEquals(error("No sound settings screen on this phone."), bridge.openSound("{}"));
    }

    @Test
    public void pageReadsBatteryStateAndAsksForExemption() {
        assertEquals("{\"ignoring\":false,\"xiaomi\":false}", bridge.batteryStatus("{}"));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        maker("Xiaomi");
        assertEquals("{\"ignoring\":true,\"xiaomi\":true}", bridge.batteryStatus("{}"));
        assertEquals(OK, bridge.askBattery("{}"));
        Intent prompt = started();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals("package:" + pkg, prompt.getDataString());
    }

    @Test
    public void askBatteryFallsBackToMiuiOnXiaomiElseToAppDetails() {
        shadowOf(app).checkActivities(true);
        maker("POCO");
        // Nothing resolves, so the bridge reports failure with the app details action as the
        // message.
        assertEquals(error(Settings.ACTION_APPLICATION_DETAILS_SETTINGS), bridge.askBattery("{}"));
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
        packages.addResolveInfoForIntent(details, new ResolveInfo());
        bridge.askBattery("{}");
        assertEquals(details.getAction(), started().getAction());
        ComponentName miui = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        // With the vendor's hidden-apps activity present, the maker name set above sends the
        // bridge there first, with the package name as an extra, and it returns OK.
        packages.addActivityIfNotPresent(miui);
        assertEquals(OK, bridge.askBattery("{}"));
        Intent hidden = started();
        assertEquals(miui, hidden.getComponent());
        assertEquals(pkg, hidden.getStringExtra("package_name"));
        // Another maker goes to app details even though the vendor activity still exists, so that
        // route depends on Build.MANUFACTURER.
        maker("Google");
        bridge.askBattery("{}");
        assertEquals(details.getAction(), started().getAction());
    }

    @Test
    public void hapticVibrates16msAndIsQuietWithoutVibrator() {
        bridge.haptic();
        assertEquals(16, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.VIBRATOR_SERVICE);
        // With the vibrator service gone, haptic must return without throwing.
        bridge.haptic();
    }

    /**
     * An APK made by aapt. Robolectric parses its package and version, but can't collect an APK's
     * signer, so the parsed info gets the signer the system would report.
     */
    File apk(String name, String packageName, int version, String signer) throws Exception {
        File manifest = new File(cache, "AndroidManifest.xml"), apk = new File(cache, name);
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"" + version + "\"><application/></manifest>");
        // Packs only the manifest against the framework resources; aapt must be on the path, and a
        // nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
        PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        // A null signer leaves signingInfo unset, so the APK has no signer to match.
        if (signer != null) {
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(signer)});
        }
        // Pins this info to the path, so the bridge's archive lookup returns it with the signer
        // included.
        packages.setPackageArchiveInfo(apk.getPath(), info);
        return apk;
    }

    String install(File apk) {
        return bridge.installUpdate("{\"path\":\"" + apk + "\"}");
    }

    @Test
    public void newerUpdateOpensPermissionScreenThenInstaller() throws Exception {
        TestSupport.sign(app, "0a0b");
        File update = apk("songdrop-2.0-free.apk", pkg, 2, "0a0b");
        // Without the install-unknown-apps permission, the bridge returns OK but opens that
        // permission screen for this package instead of installing.
        assertEquals(OK, install(update));
        Intent permission = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        assertEquals("package:" + pkg, permission.getDataString());
        packages.setCanRequestPackageInstalls(true);
        assertEquals(OK, install(update));
        // The granted install opened a session; the status action that the bridge's receiver
        // listens for is built from the package and this session id.
        int id = app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        Intent status = new Intent(pkg + ".INSTALL_STATUS." + id).setPackage(pkg)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("confirm"));
        // A pending-user-action status makes the receiver start the confirmation intent it
        // carries.
        shadowOf(app).getReceiversForIntent(status).get(0).onReceive(app, status);
        assertEquals("confirm", started().getAction());
        // Robolectric's commit then posts a status with no pending action: the receiver unregisters.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(app).hasReceiverForIntent(status));
    }

    @Test
    public void installUpdateRefusesWrongFiles() throws Exception {
        // Neither the app nor this APK has a signer yet, and that still counts as a mismatch.
        assertEquals(error("APK signature does not match"), install(apk("songdrop-3.apk", pkg, 3, null)));
        TestSupport.sign(app, "0a0b");
        assertEquals(error("APK signature does not match"), install(apk("songdrop-4.apk", pkg, 4, "0c0d")));
        // Same signer and package, but version 1 is refused as not newer; the -paid suffix itself
        // passes the name check.
        assertEquals(error("The update must be newer"), install(apk("songdrop-1-paid.apk", pkg, 1, "0a0b")));
        assertEquals(error("The APK belongs to another app"), install(apk("songdrop-5.apk", "org.example.other", 5, "0a0b")));
        File text = new File(cache, "songdrop-6.apk");
        Files.writeString(text.toPath(), "no APK");
        assertEquals(error("Invalid APK"), install(text));
        // The name check runs before the file is looked for: these names are rejected although the
        // files don't exist, while songdrop-7.apk passes it and is reported missing.
        for (String name : new String[]{"update-6.apk", "songdrop-.apk", "songdrop-6-beta.apk"}) {
            assertEquals(error("Not a SongDrop update file: " + name), install(new File(cache, name)));
        }
        assertEquals(error("The update file is missing: songdrop-7.apk"), install(new File(cache, "songdrop-7.apk")));
    }
}
