package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.webkit.WebView;

import io.github.zenritro.songdrop.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared checks and helpers: null checks that name what was null, the signing-certificate digest,
 * page scripts, shared links, status answers and the vault key.
 */
public abstract class AppUtil {
    /**
     * The maker's masked expected digest is not in these sources; these tables hide no real
     * digest, so the signature check refuses every build.
     */
    public static final int[] byteMasks = new int[32];
    public static final int[] maskedBytes = new int[32];

    private static final String VAULT_KEY_ALIAS = "songdrop-vault";

    public static void checkNotNull(Object value) {
        if (value == null) throw new NullPointerException();
    }

    public static void checkNotNullParameter(String name, Object value) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static void checkNotNullExpressionValue(String expression, Object value) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void throwUninitializedProperty(String name) {
        throw new AppException("lateinit property " + name + " has not been initialized");
    }

    /** Lowercase hex SHA-256 of the app's first signing certificate. */
    public static String getSignatureDigest(Context context) throws Exception {
        SigningInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
        Signature[] signers = info == null ? null : info.getApkContentsSigners();
        if (signers == null || signers.length == 0) throw new AppException("No signing certificate");
        return ByteUtils.joinBytes(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()), new FunctionAdapter(1));
    }

    /** Runs script in the activity's page on the UI thread; nothing without an activity. */
    public static void evaluateOnUiThread(String script, MainActivity activity) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            WebView web = activity.web;
            if (web != null) web.evaluateJavascript(script, null);
        });
    }

    /** The first http(s) link in an ACTION_SEND text, else null. */
    public static String extractSharedUrl(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return null;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null) return null;
        Matcher matcher = Pattern.compile("https?://\\S+").matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /** {"status":status,"ok":status isn't "error"} plus "error" when one is given. */
    public static String buildStatusJson(String status, String error) {
        try {
            JSONObject object = new JSONObject().put("status", status).put("ok", !"error".equals(status));
            if (error != null) object.put("error", error);
            return object.toString();
        } catch (JSONException e) {
            throw new AppException(e.getMessage());
        }
    }

    /** The AES-GCM key in the Android Keystore that wraps the vault secret, made on first use. */
    public static SecretKey getOrCreateVaultKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(VAULT_KEY_ALIAS, null);
        if (key != null) return key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(VAULT_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /** Reads LocalDevice's vault.key: tag 1, IV and ciphertext ("keystore"), or tag 0 and 32 raw bytes ("file"). */
    public static VaultKey readVaultKeyFile(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length == 33 && data[0] == 0) {
            return new VaultKey(ByteUtils.joinBytes(Arrays.copyOfRange(data, 1, 33), new FunctionAdapter(1)), "file");
        }
        if (data.length > 13 && data[0] == 1) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateVaultKey(), new GCMParameterSpec(128, data, 1, 12));
            byte[] secret = cipher.doFinal(data, 13, data.length - 13);
            return new VaultKey(ByteUtils.joinBytes(secret, new FunctionAdapter(1)), "keystore");
        }
        throw new IOException("Unreadable vault key file");
    }
}
