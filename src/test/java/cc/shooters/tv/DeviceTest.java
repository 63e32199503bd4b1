/*
 * Checks the bridge's device-facing calls against Robolectric shadows: brightness limits, the soft
 * keyboard, view intents to an external player or link with a store fallback and toasts, seat
 * storage per config, the device id and diagnostics, cache clearing, exit, blob decryption, and
 * VPN and proxy detection. Effects on the window, the keyboard or started activities are awaited
 * with until(), which runs the main looper. Values returned directly are asserted at once.
 */
package cc.shooters.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class DeviceTest extends Base {

    /**
     * Waits for the next started activity and then consumes it, so successive calls return intents
     * in the order they were started.
     */
    Intent started() throws Exception {
        until(() -> shadowOf(app.get()).peekNextStartedActivity() != null);
        return shadowOf(app.get()).getNextStartedActivity();
    }

    float brightness() { return app.get().getWindow().getAttributes().screenBrightness; }

    @Test
    public void brightnessIsClampedAndANegativeValueRestoresTheSystems() throws Exception {
        // The expected results are: 0.01 raised to the 0.05 floor, 2 capped at 1, and a negative
        // value restoring BRIGHTNESS_OVERRIDE_NONE, which gives control back to the system
        // setting.
        np.brightness(0.01);
        until(() -> brightness() == 0.05f);
        np.brightness(2);
        until(() -> brightness() == 1f);
        np.brightness(-1);
        until(() -> brightness() == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    @Test
    public void softKeyboardIsShownAndHiddenForTheWebView() throws Exception {
        InputMethodManager imm = app.get().getSystemService(InputMethodManager.class);
        np.showKeyboard();
        until(() -> shadowOf(imm).isSoftInputVisible());
        np.hideKeyboard();
        until(() -> !shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void externalPlayerAndLinksOpenThroughViewIntents() throws Exception {
        // The agent set here is expected to reach the player as its http-user-agent extra.
        np.setUa("Test/3");
        // An empty package means the default VLC video activity. The 90 s position is expected as
        // 90000 ms in the intent.
        np.external("http://127.0.0.1/f.mkv", "Film", "", 90);
        Intent it = started();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("org.videolan.vlc.gui.video.VideoPlayerActivity", it.getComponent().getClassName());
        assertEquals("http://127.0.0.1/f.mkv", it.getDataString());
        assertEquals("Film", it.getStringExtra("title"));
        assertEquals(90000L, it.getLongExtra("position", 0));
        assertEquals("Test/3", it.getStringExtra("http-user-agent"));
        // A named package targets that app. With position 0, the intent is expected to ask for
        // from_start.
        np.external("http://127.0.0.1/f.mkv", "Film", "org.other.player", 0);
        it = started();
        assertEquals("org.other.player", it.getPackage());
        assertTrue(it.getBooleanExtra("from_start", false));
        np.openUrl("https://www.youtube.com/watch?v=1");
        assertEquals("https://www.youtube.com/watch?v=1", started().getDataString());
    }

    @Test
    public void withoutAnAppToOpenThemTheyToast() throws Exception {
        // With checkActivities on, starting an intent that nothing resolves fails, as on a device
        // without the app.
        shadowOf(app.get().getApplication()).checkActivities(true);
        assertFalse(np.hasApp("org.videolan.vlc"));
        // Only the store's market link for VLC resolves. external() is expected to toast and open
        // that page, while openUrl only toasts.
        ResolveInfo store = new ResolveInfo();
        store.isDefault = true;
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = store.activityInfo.name = "store";
        shadowOf(app.get().getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc")), store);
        np.external("http://127.0.0.1/f.mkv", "Film", "", 0);
        until(() -> events("toast").size() == 1);
        assertEquals("market://details?id=org.videolan.vlc", shadowOf(app.get()).getNextStartedActivity().getDataString());
        np.openUrl("https://www.youtube.com/watch?v=1");
        until(() -> events("toast").size() == 2);
        // Installing the package is enough to make hasApp true.
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        shadowOf(app.get().getPackageManager()).installPackage(vlc);
        assertTrue(np.hasApp("org.videolan.vlc"));
    }

    @Test
    public void seatIsStoredPerConfigAndInvalidOnesAreRefused() {
        // A 36-character lowercase hex seat. setSeat is expected to refuse a 5-digit config and an
        // upper-case seat, and a config never stored reads as "".
        String seat = "0123456789abcdef0123456789abcdef0123";
        assertTrue(np.setSeat("123456", seat));
        assertEquals(seat, np.getSeat("123456"));
        assertEquals("", np.getSeat("654321"));
        assertFalse(np.setSeat("12345", seat));
        assertFalse(np.setSeat("123456", seat.toUpperCase()));
        assertEquals("", np.getSeat("12345a"));
    }

    @Test
    public void deviceIdIsStableAndDiagnosticsDescribeTheDevice() throws Exception {
        String id = np.deviceId();
        // The id is "a-" followed by 32 lowercase hex characters. It must repeat across calls and
        // appear without its prefix as hw in the diagnostics.
        assertTrue(id, id.matches("a-[0-9a-f]{32}"));
        assertEquals(id, np.deviceId());
        assertEquals(Build.MANUFACTURER + "|" + Build.BRAND, np.deviceBrand());
        JSONObject d = new JSONObject(np.deviceDiagnostics());
        for (String k : new String[]{"os", "sdk", "ramFree", "ramTotal", "diskFree", "diskTotal", "net", "screen"}) assertTrue(d.toString(), d.has(k));
        assertEquals(id.substring(2), d.getString("hw"));
    }

    @Test
    public void clearCacheEmptiesTheCacheDirAndKeepsOtherData() throws Exception {
        // The cache dir gets a nested file and the files dir gets one too, so the test can check
        // that only the cache is emptied.
        File cache = app.get().getCacheDir(), kept = new File(app.get().getFilesDir(), "kept");
        new File(cache, "img").mkdirs();
        assertTrue(new File(cache, "img/a").createNewFile() && kept.createNewFile());
        np.clearCache();
        // Waits for the WebView's cache clear, then expects the cache dir to be empty and the file
        // outside it to survive.
        until(() -> shadowOf(web).wasClearCacheCalled());
        assertEquals(0, cache.list().length);
        assertTrue(kept.exists());
    }

    @Test
    public void exitFinishesTheActivity() throws Exception {
        np.exit();
        until(() -> app.get().isFinishing());
    }

    @Test
    public void decOpensABlobMadeForTheIdAndNothingElse() throws Exception {
        // The key is the SHA-256 of the PROV bytes, read by reflection, then ":" and the id. The
        // blob is the 12-byte GCM nonce followed by the ciphertext and 128-bit tag, all in Base64.
        byte[] key = MessageDigest.getInstance("SHA-256").digest((new String((byte[]) field("PROV").get(null)) + ":42").getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
        byte[] sealed = c.doFinal("user:pass".getBytes("UTF-8"));
        String b64 = Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(new byte[12]).put(sealed).array());
        assertEquals("user:pass", np.dec("42", b64));
        // Id 43 derives a different key, so the tag check fails and dec returns "". Input that is
        // not Base64 also gives "".
        assertEquals("", np.dec("43", b64));
        assertEquals("", np.dec("42", "%%"));
    }

    @Test
    public void netGuardTellsAProxyAndAVpn() {
        // With no VPN transport and no proxy property the answer is "". Once a VPN is set it reads
        // "vpn", and the proxy property is expected to take precedence over that.
        assertEquals("", np.netGuard());
        ConnectivityManager cm = app.get().getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        assertEquals("vpn", np.netGuard());
        System.setProperty("http.proxyHost", "proxy.lan");
        // The property is cleared in finally so that later tests in the same JVM don't see a
        // proxy.
        try { assertEquals("proxy", np.netGuard()); } finally { System.clearProperty("http.proxyHost"); }
    }
}
