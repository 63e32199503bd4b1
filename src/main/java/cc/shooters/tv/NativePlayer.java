/*
 * Bridges a WebView interface to native playback and device services: JavaScript calls arrive on
 * the bridge thread, and most of them are posted to the main-thread Handler, where either an
 * ExoPlayer (made by build(), tuned by applyPrefs() and loaded by startExo()) or a libVLC
 * MediaPlayer is driven. Results return to the page as window.onNative events through emit(), and
 * the tick runnable refreshes the info JSON every 700 ms. The transport controls check vp first
 * and player second, so whichever engine is live receives the command. When ExoPlayer fails, the
 * code tries these steps in turn: a one-time rebuild for decoder-creation errors, recover() and
 * restartHere() with a blacklisted decoder skipped, then toVlc() for VOD titles. The same bridge
 * also offers an HTTP relay, seat-key and device-id storage, diagnostics and a resumable
 * self-update staged in a PackageInstaller session.
 */
package cc.shooters.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.audiofx.LoudnessEnhancer;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/* JS bridge exposed to the web UI: playback through Media3/ExoPlayer with a
   libVLC fallback, plus device, network and self-update helpers. */
public class NativePlayer {

    /**
     * Host activity, used for system services, intents, shared prefs, receivers and the window's
     * brightness.
     */
    private final Activity act;
    private final WebView web;
    /**
     * TextureView that libVLC renders into; its alpha is kept at 0 while loading and set to 1 once
     * the first libVLC picture has appeared.
     */
    private final TextureView surface;
    /**
     * Container whose laid-out size applyRatio() measures; bounds() places it over the requested
     * rectangle of the web view.
     */
    private final FrameLayout vbox;
    /**
     * SurfaceView that ExoPlayer renders into, reattached after every stop or clear; applyRatio()
     * resizes it inside vbox.
     */
    private final SurfaceView hwView;
    /**
     * Cover view made visible by wipe() and by the start paths, and hidden by the first-frame
     * listener once ExoPlayer has drawn a frame.
     */
    private final View mask;
    /**
     * Main-looper handler: player state, view changes and evaluateJavascript all run through it,
     * so the fields below are mostly touched from this one thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Null until build() runs, and reset to null by release(); every use checks for null first.
     */
    private ExoPlayer player;
    /**
     * Created together with player in build(); applyPrefs, selectTrack, autoTrack and disableText
     * each rebuild its parameters and set them again.
     */
    private DefaultTrackSelector selector;
    /**
     * Only present while loudness normalisation is on and an audio session exists; see setLoud().
     */
    private LoudnessEnhancer loud;
    /**
     * Process-wide bandwidth meter; its estimate, in bits per second, is published as "bw" in
     * info.
     */
    private DefaultBandwidthMeter meter;
    /**
     * Latest status JSON, written by tick on the UI thread and returned by info() on the bridge
     * thread, which is why it is volatile.
     */
    private volatile String info = "{}";
    /**
     * Signature of the build-time prefs the current player was made with; an empty string forces
     * build() on the next startExo().
     */
    private String lastPrefs = "";
    /**
     * Set by destroy(); after that, emit() drops every queued event rather than touching the
     * WebView.
     */
    private volatile boolean dead = false;
    /**
     * User agent used by ExoPlayer HTTP, libVLC, external player intents, the update download and
     * doReq when no agent is given; setUa() accepts only 1 to 150 characters.
     */
    private volatile String ua = "XUI-TV/2.0 (Linux; Android TV)";
    /**
     * Created on the first libVLC playback and reused after that; only destroy() releases it.
     */
    private LibVLC lib;
    /**
     * Non-null exactly while libVLC is the active engine; releaseVlc() stops and clears it.
     */
    private MediaPlayer vp;
    /**
     * The title being played, kept so that a restart, rebuild or libVLC handoff can reopen the
     * same URL with the same prefs.
     */
    private String curUrl;
    /**
     * Start position in seconds; restartHere() and the rebuild path raise it to the current
     * position before reopening.
     */
    private double curStart;
    private String curPrefs;
    /**
     * Limits libVLC to one handoff per play() call; toVlc() sets it before trying, so a failed
     * attempt is not repeated.
     */
    private boolean vlcTried = false;
    /**
     * Static and never cleared: once the native library fails to load, no instance tries libVLC
     * again for the life of the process.
     */
    private static boolean vlcBroken = false;
    // Secret mixed into the key derivation of dec().
    private static final byte[] PROV = "MEDIA_KEY_SECRET_PLACEHOLDER".getBytes();
    // ISRG Root X1, trusted in addition to the system CAs (see tls()).
    private static final String ISRG_X1 = "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAwTzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2VhcmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJuZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBYMTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygch77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6UA5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sWT8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyHB5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UCB5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUvKBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWnOlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTnjh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbwqHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CIrU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkqhkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZLubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KKNFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7UrTkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdCjNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVcoyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPAmRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57demyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=";
    /**
     * Cached result of tls(), built on first use.
     */
    private SSLSocketFactory tls;
    // Extra request headers handed from reqH() to doReq() on the calling thread.
    private final ThreadLocal<String> hdrs = new ThreadLocal<>();
    /**
     * Private broadcast action carrying PackageInstaller results back to updRx; the intent is also
     * limited to this package.
     */
    private static final String UPD_ACTION = "tv.update.STATUS";
    /**
     * Registered once, by the first retryInstall() that gets past the permission check, and
     * unregistered in destroy().
     */
    private BroadcastReceiver updRx;
    /**
     * Static flag that makes a second installUpdate() return at once while a download thread is
     * running.
     */
    private static volatile boolean dlRunning = false;
    /**
     * Id of a fully written, not yet committed install session, or -1; failures reset it so the
     * next installUpdate() downloads again.
     */
    private static volatile int dlSession = -1;
    // Decoders that failed on the current title are skipped, and playback is
    // restarted in place with another decoder that also fits the track, so the
    // position and audio/subtitle prefs are kept.
    private final Set<String> badDec = Collections.synchronizedSet(new HashSet<String>());
    /**
     * When set, the codec selector gives no platform decoder to audio formats FFmpeg can handle; a
     * new URL in play() clears it.
     */
    private volatile boolean ffAudio = false;
    /**
     * Decoder names reported by the analytics listener. startExo() resets them, recover() and
     * blackCheck blacklist them, and tick shows them as "vd" and "ad".
     */
    private volatile String curVideoDec = "", curAudioDec = "";
    /**
     * rendered is reset by startExo() and set on the first ExoPlayer frame; vodMode is true unless
     * the prefs mark the stream as live, and it gates the libVLC fallbacks.
     */
    private boolean rendered = false, vodMode = false;
    // Bound auto-retries so an undecodable file ends in an error instead of
    // looping, and remember whether the player was already rebuilt once after
    // a decoder initialization failure.
    private int autoRetries = 0;
    /**
     * Guards the single player rebuild after a decoder-initialization failure; play() resets it.
     */
    private boolean hwRebuilt = false;
    private long startedAt = 0;
    // First-frame watchdog: if a video track is selected and playing but nothing
    // was rendered after 7s, first try another decoder, then (VOD) libVLC.
    private final Runnable blackCheck = new Runnable() { public void run() {
        try {
            // Does nothing if the player is gone, a frame was already drawn, or playback is
            // paused.
            if (player == null || rendered || !player.isPlaying()) return;
            boolean hasVideo = player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO);
            if (!hasVideo) return;
            Format vf = player.getVideoFormat();
            String mime = vf != null ? vf.sampleMimeType : null;
            // All terms must hold, in this order. badDec.add() returns false for a decoder already
            // blacklisted, so one decoder triggers at most one restart, and because it is added
            // first, hasOtherVideoDecoder() already excludes it. Example: on the fifth stall
            // autoRetries is 4, and the code falls through to libVLC.
            if (autoRetries < 4 && curVideoDec.length() > 0 && mime != null
                    && badDec.add(curVideoDec) && hasOtherVideoDecoder(mime)) {
                restartHere();
                return;
            }
            // The toast appears for live streams, or when toVlc() declines because it was already
            // tried, libVLC is broken, or the title is an inline manifest.
            if (!vodMode || !toVlc("no picture"))
                emit("toast", JSONObject.quote("L'image de ce film n'est pas décodée par cet appareil : essayez VLC (externe)"));
        } catch (Throwable ignored) {}
    }};
    /**
     * Video width, height and pixel aspect ratio from onVideoSizeChanged, read by applyRatio();
     * they stay 0 until the first size report.
     */
    private int vw = 0, vh = 0; private float par = 1.0f;
    /**
     * ratio is one of "fit", "fill", "stretch", "16:9" or "4:3", and any other value behaves as
     * fit. norm comes from the "norm" pref and drives setLoud().
     */
    private String ratio = "fit"; private boolean norm = false;

    public NativePlayer(Activity a, WebView w, TextureView v, FrameLayout b, SurfaceView s, View m) {
        // Only stores the views; no player or libVLC instance exists until play() is called.
        act = a; web = w; surface = v; vbox = b; hwView = s; mask = m;
    }

    @JavascriptInterface
    public void setUa(String u) { if (u != null && u.length() > 0 && u.length() <= 150) ua = u; }

    // Open the soft keyboard for the WebView: focus it and ask the
    // InputMethodManager directly.
    @JavascriptInterface
    public void showKeyboard() {
        // Focus is requested at once, then the keyboard call is posted 150 ms later on the same
        // main-thread handler.
        act.runOnUiThread(new Runnable() { public void run() {
            try { web.requestFocusFromTouch(); } catch (Throwable ignored) {}
            ui.postDelayed(new Runnable() { public void run() {
                try {
                    web.requestFocus();
                    InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
                } catch (Throwable ignored) {}
            }}, 150);
        }});
    }

    @JavascriptInterface
    public void hideKeyboard() {
        // Hiding uses the WebView's window token; failures are ignored, so the call never reaches
        // JavaScript as an error.
        act.runOnUiThread(new Runnable() { public void run() {
            try {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
            } catch (Throwable ignored) {}
        }});
    }

    /**
     * Always true, which lets the page detect that the native bridge is present.
     */
    @JavascriptInterface public boolean available() { return true; }
    /**
     * Returns "vlc" while libVLC is active, "exo" while an ExoPlayer exists, and an empty string
     * when neither engine exists.
     */
    @JavascriptInterface public String engine() { return vp != null ? "vlc" : (player != null ? "exo" : ""); }

    // Cast driver, created on first use.
    private Cast cast;
    /**
     * Synchronized because bridge calls arrive on a background thread; the driver is created at
     * most once per instance.
     */
    private synchronized Cast cast() { if (cast == null) cast = new Cast(act, this); return cast; }
    /**
     * Package-visible hook through which Cast sends its events to the page via emit().
     */
    void castEmit(String type, String json) { emit(type, json); }
    @JavascriptInterface public void castScan() { cast().scan(); }
    @JavascriptInterface public void castTo(String url, String mime, String title, String sub, String lang, double pos) {
        cast().play(url, mime, title, sub, lang, pos);
    }
    @JavascriptInterface public void castCmd(String op, double arg) { cast().cmd(op, arg); }
    /**
     * Returns "{}" without creating the cast driver if it was never used.
     */
    @JavascriptInterface public String castState() { return cast == null ? "{}" : cast.state(); }

    // Is an app installed (by package)? true = installed, false = not installed.
    @JavascriptInterface
    public boolean hasApp(String pkg) {
        // Any failure, including an unknown package, counts as not installed.
        try { act.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Throwable t) { return false; }
    }

    // Hand the link to an installed player (VLC by default) via an Android
    // intent; falls back to a chooser, then to the store page.
    @JavascriptInterface
    public void external(final String url, final String title, final String pkg, final double posSec) {
        ui.post(new Runnable() { public void run() {
            // An empty or null package name defaults to the VLC app.
            final String p = (pkg == null || pkg.length() == 0) ? "org.videolan.vlc" : pkg;
            // Both engines are paused before leaving, so the in-app stream does not keep playing
            // behind the external app.
            if (player != null) player.setPlayWhenReady(false);
            if (vp != null) { try { vp.pause(); } catch (Throwable ignored) {} }
            final int FALLBACK = 2;
            // Attempt 0: explicit type (+ VLC activity), 1: bare URI, 2: chooser.
            for (int i = 0; i < FALLBACK+1; i++) {
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri u = Uri.parse(url);
                    if (i == 1) it.setData(u); else it.setDataAndType(u, "video/*");
                    if (i == 0 && "org.videolan.vlc".equals(p))
                        it.setComponent(new ComponentName(p, "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                    else if (i < FALLBACK) it.setPackage(p);
                    it.putExtra("title", title);
                    // from_start is true when posSec is 1 second or less. Above that, position is
                    // sent in milliseconds: 90.5 s becomes 90500.
                    it.putExtra("from_start", posSec <= 1);
                    if (posSec > 1) it.putExtra("position", (long)(posSec*1000));
                    // The user agent is passed in two extra forms, so that the receiving player
                    // requests the stream with the same agent the app uses.
                    it.putExtra("headers", new String[]{"User-Agent", ua});
                    it.putExtra("http-user-agent", ua);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (i == FALLBACK) {
                        // When the package is not installed, the chooser is skipped and the loop
                        // is left for the store page below.
                        if (!hasApp(p)) break;
                        it = Intent.createChooser(it, "Ouvrir avec").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    act.startActivity(it);
                    return;
                } catch (Throwable ignored) {}
            }
            // Reached only when every intent attempt failed or the app is missing: the store page
            // opens, and if that fails too, a different toast is shown.
            try {
                act.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + p)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                emit("toast", JSONObject.quote("Installez VLC pour utiliser le lecteur externe"));
            } catch (Throwable e) { emit("toast", JSONObject.quote("VLC n'est pas installé sur cet appareil")); }
        }});
    }

    /**
     * Visibility changes on vbox are best-effort; errors are swallowed.
     */
    private void showBox(int vis) { try { vbox.setVisibility(vis); } catch (Throwable ignored) {} }

    private void releaseVlc() {
        // The listener is cleared before stop(), so the stopping player emits no events; views are
        // detached before release so the TextureView can be attached to the next player.
        if (vp != null) { try { vp.setEventListener(null); vp.stop(); vp.getVLCVout().detachViews(); vp.release(); } catch (Throwable ignored) {}
            vp = null; }
    }

    // Move the current stream to the software engine (libVLC), in-app, keeping
    // position + subtitle/audio prefs. Used when ExoPlayer cannot decode the
    // video (no/unsupported codec) or stalls without ever producing a frame.
    private boolean toVlc(String why) {
        // Handoff is refused when libVLC cannot load, was already tried for this play(), or there
        // is no URL.
        if (vlcBroken || vlcTried || curUrl == null) return false;
        // Titles given as an inline DASH manifest stay on ExoPlayer, because playVlc() would only
        // receive curUrl and not the manifest text.
        try { if (curPrefs != null && new JSONObject(curPrefs).optString("mpd").length() > 0) return false; } catch (Exception ignored) {}
        // Marked before the attempt, so a failed playVlc() is not retried by the next error or
        // watchdog.
        vlcTried = true;
        double pos = curStart;
        // The resume point is ExoPlayer's position when it is positive, otherwise the original
        // start; a load that failed at 0 resumes from curStart.
        try { if (player != null && player.getCurrentPosition() > 0) pos = player.getCurrentPosition() / 1000.0; } catch (Throwable ignored) {}
        // ExoPlayer is stopped and emptied so that only libVLC plays.
        try { if (player != null) { player.stop(); player.clearMediaItems(); } } catch (Throwable ignored) {}
        ui.removeCallbacks(blackCheck);
        JSONObject obj; try { obj = new JSONObject(curPrefs != null ? curPrefs : "{}"); } catch (Exception e) { obj = new JSONObject(); }
        Log.i("TVPlayer", "software engine: " + why);
        emit("retry", JSONObject.quote("Décodage logiciel…"));
        // On failure, vlcTried stays true and the caller goes on to report the ExoPlayer error.
        if (!playVlc(curUrl, pos, obj)) return false;
        // The tick chain is restarted so that info now carries the libVLC fields.
        ui.removeCallbacks(tick); ui.post(tick); return true;
    }

    // Play through libVLC (instance created once) rendering into the TextureView.
    // Returns false if libVLC can't be loaded (caller keeps ExoPlayer).
    private boolean playVlc(String url, double start, JSONObject p) {
        try {
            // The option list applies only when the shared LibVLC is first created; later calls
            // reuse it unchanged.
            if (lib == null) {
                ArrayList<String> o = new ArrayList<>();
                o.add("--http-reconnect"); o.add("--no-stats"); o.add("--drop-late-frames");
                o.add("--skip-frames"); o.add("--audio-time-stretch");
                o.add("--avcodec-skiploopfilter=1");
                o.add("--avcodec-threads=0"); o.add("--no-lua");
                o.add("--prefetch-buffer-size=262144");
                lib = new LibVLC(act, o);
            }
            // The surface is revealed only on the first Vout event.
            surface.setTransform(new Matrix());
            // Any previous libVLC player is torn down so that only one renders into the surface.
            releaseVlc();
            vp = new MediaPlayer(lib);
            // Captured so the listener can drop events from a player that has since been replaced.
            final MediaPlayer me = vp;
            final IVLCVout vo = vp.getVLCVout();
            vo.setVideoView(surface);
            // The view may not be laid out yet (width 0), so the window size is clamped to at
            // least 1 pixel.
            vo.setWindowSize(Math.max(1, surface.getWidth()), Math.max(1, surface.getHeight()));
            vo.attachViews();
            Media m = new Media(lib, Uri.parse(url));
            String bm = p.optString("buffer", "medium");
            // Cache sizes in milliseconds: small is 1000, large is 5000, anything else is 2500,
            // the same values build() uses for VOD start buffering.
            int c = "small".equals(bm) ? 1000 : ("large".equals(bm) ? 5000 : 2500);
            // Hardware decoding allowed, not forced.
            m.setHWDecoderEnabled(true, false);
            m.addOption(":network-caching=" + c);
            m.addOption(":file-caching=" + c);
            m.addOption(":http-user-agent=" + ua);
            m.addOption(":http-reconnect");
            // Preferred audio language; subtitles only when enabled.
            final String alang = p.optString("audioLang", "fr");
            if (alang.length() > 0) m.addOption(":audio-language=" + alang);
            if (p.optBoolean("subs", false)) m.addOption(":sub-language=" + p.optString("subLang", "fr"));
            else m.addOption(":no-sub-autodetect-file");
            // start-time is given in seconds and only when past 1 s, matching the threshold used
            // by external().
            if (start > 1) m.addOption(":start-time=" + start);
            // A separate audio stream, if given, is added as an input slave.
            String aud = p.optString("audio", "");
            // Only https audio URLs are attached as a slave input.
            if (aud.startsWith("https://")) m.addOption(":input-slave=" + aud);
            // The local Media reference is released once the player has been given the media.
            vp.setMedia(m); m.release();
            me.setEventListener(new MediaPlayer.EventListener() {
                @Override public void onEvent(MediaPlayer.Event e) {
                    // Events from a libVLC player that is no longer vp are ignored.
                    if (NativePlayer.this.vp != me) return;
                    switch (e.type) {
                        case MediaPlayer.Event.Vout:
                            // Video is rendered: reveal it after a tiny settle.
                            if (e.getVoutCount() > 0) {
                                applyVlcRatio();
                                // The delayed reveal checks only that libVLC is still active
                                // before showing the surface.
                                ui.postDelayed(new Runnable() { public void run() {
                                    if (vp != null) { surface.setAlpha(1f); emit("firstFrame", null); }
                                }}, 350);
                            }
                            break;
                        case MediaPlayer.Event.Opening: emit("buffering", null); break;
                        case MediaPlayer.Event.Playing: emit("ready", null); emit("playing", null); break;
                        case MediaPlayer.Event.Paused: emit("paused", null); break;
                        case MediaPlayer.Event.Buffering:
                            // Buffering at 100 percent is reported as ready; any lower percentage
                            // is reported as buffering.
                            emit(e.getBuffering() >= 100f ? "ready" : "buffering", null); break;
                        case MediaPlayer.Event.ESAdded: emit("tracks", null); break;
                        case MediaPlayer.Event.EndReached: emit("ended", null); break;
                        case MediaPlayer.Event.EncounteredError: {
                            // libVLC is the last software engine: none left.
                            try {
                                JSONObject d = new JSONObject();
                                d.put("code", 4001);
                                d.put("name", "ERROR_CODE_DECODING_FAILED");
                                d.put("detail", "Décodage logiciel impossible pour ce fichier");
                                emit("error", d.toString());
                            } catch (Exception ex) { emit("error", JSONObject.quote("VLC")); }
                            break; }
                        default: break;
                    }
                }
            });
            vp.play();
            return true;
        } catch (Throwable t) {
            // Any failure tears the player down. Only a missing native library or class sets
            // vlcBroken; other errors allow a later try.
            releaseVlc();
            if (t instanceof UnsatisfiedLinkError || t instanceof NoClassDefFoundError) vlcBroken = true;
            return false;
        }
    }

    // Apply the chosen ratio mode to libVLC: forced 16:9 / 4:3, stretch to the
    // surface, fill (crop) or fit.
    private void applyVlcRatio() {
        // No-op when libVLC is not active.
        if (vp == null) return;
        try {
            int cw = surface.getWidth(), ch = surface.getHeight();
            // The window size is refreshed first, because the surface may have been resized by
            // bounds().
            vp.getVLCVout().setWindowSize(Math.max(1, cw), Math.max(1, ch));
            vp.setScale(0f); // 0 = best fit to the surface
            if ("16:9".equals(ratio)) { vp.setAspectRatio("16:9"); }
            else if ("4:3".equals(ratio)) { vp.setAspectRatio("4:3"); }
            else if ("stretch".equals(ratio) && cw > 0 && ch > 0) {
                // Stretch passes the surface's own ratio; a 1920x1080 surface gives "1920:1080",
                // so the picture fills the box.
                vp.setAspectRatio(cw + ":" + ch); // surface ratio → fills the box
            } else if ("fill".equals(ratio)) {
                // crop to fill the surface
                vp.setAspectRatio(null); vp.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
            } else { vp.setAspectRatio(null); } // fit
        } catch (Throwable ignored) {}
    }

    // Append libVLC audio/subtitle tracks to the panel list, skipping the
    // "disable" entry and marking the current one as selected.
    private static void vlcTracks(JSONArray out, MediaPlayer.TrackDescription[] tds, int cur, String type, int g) throws Exception {
        // g is -1 for audio and -2 for subtitles, the values selectTrack() maps back; i is the
        // libVLC track id, not a list position.
        if (tds == null) return;
        for (MediaPlayer.TrackDescription td : tds) {
            if (td.id < 0) continue;                 // -1 == "Disable"
            JSONObject o = new JSONObject();
            o.put("type", type); o.put("g", g); o.put("i", td.id);
            o.put("label", td.name == null ? "" : td.name); o.put("lang", "");
            o.put("ok", true); o.put("sel", td.id == cur);
            out.put(o);
        }
    }

    private void emit(final String type, final String data) {
        // Posted to the main thread, where evaluateJavascript must run. data must already be a
        // JavaScript literal such as JSON or a quoted string, or null.
        ui.post(new Runnable() { public void run() {
            if (dead) return;
            try { web.evaluateJavascript("window.onNative&&window.onNative(" + JSONObject.quote(type) + "," + (data == null ? "null" : data) + ")", null); } catch (Throwable ignored) {}
        }});
    }

    private final Runnable tick = new Runnable() { @Override public void run() {
        // The libVLC branch reports its own fields and reschedules itself every 700 ms; only
        // removeCallbacks(tick) ends it.
        if (vp != null) {
            try {
                JSONObject o = new JSONObject();
                o.put("pos", vp.getTime() / 1000.0);
                // A length of zero or less (unknown, as for live streams) is reported as a
                // duration of 0.
                long ln = vp.getLength();
                o.put("dur", ln > 0 ? ln / 1000.0 : 0);
                o.put("playing", vp.isPlaying());
                o.put("engine", "vlc");
                IMedia.VideoTrack vt = vp.getCurrentVideoTrack();
                if (vt != null) {
                    o.put("w", vt.width); o.put("h", vt.height);
                    o.put("vc", vt.codec); o.put("vbr", vt.bitrate);
                    // fps is included only when the denominator is positive, which avoids a
                    // division by zero.
                    if (vt.frameRateDen > 0) o.put("fps", (double) vt.frameRateNum / vt.frameRateDen);
                }
                o.put("vd", "Décodage logiciel (VLC)");
                o.put("ad", "VLC");
                info = o.toString();
            } catch (Throwable ignored) {}
            ui.postDelayed(this, 700);
            return;
        }
        // With no engine left, the chain ends here, because nothing reposts it.
        if (player == null) return;
        try {
            JSONObject o = new JSONObject();
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
            o.put("pos", pos / 1000.0);
            // An unset duration, as in live streams, becomes 0 rather than a negative value.
            o.put("dur", dur == C.TIME_UNSET ? 0 : dur / 1000.0);
            o.put("playing", player.isPlaying());
            Format vf = player.getVideoFormat();
            Format af = player.getAudioFormat();
            if (vf != null) {
                o.put("w", vf.width); o.put("h", vf.height);
                o.put("vc", vf.codecs != null ? vf.codecs : vf.sampleMimeType);
                o.put("vbr", vf.bitrate);
                o.put("fps", vf.frameRate);
            }
            if (af != null) {
                o.put("ac", af.codecs != null ? af.codecs : af.sampleMimeType);
                o.put("ch", af.channelCount);
            }
            // curVideoDec and curAudioDec come from the analytics listener and are empty until the
            // decoders are created.
            o.put("vd", curVideoDec); o.put("ad", curAudioDec);
            o.put("bw", meter != null ? meter.getBitrateEstimate() : 0);
            info = o.toString();
        } catch (Throwable ignored) {}
        // One chain runs at a time, because every starter calls removeCallbacks(tick) before
        // posting it.
        ui.postDelayed(this, 700);
    }};

    @JavascriptInterface
    public void ratio(final String r) {
        ui.post(new Runnable() { public void run() {
            // A null mode becomes "fit". The libVLC engine applies the mode itself and skips the
            // view resize.
            ratio = r == null ? "fit" : r;
            if (vp != null) { applyVlcRatio(); return; }
            applyRatio();
        }});
    }

    // Size/place the video box over the web rect (fractions of the WebView size)
    // so the video sits behind the web UI; full screen when no rect is given.
    @JavascriptInterface
    public void bounds(final double x, final double y, final double w, final double h) {
        ui.post(new Runnable() { public void run() {
            try {
                // Fractions are scaled by the WebView size: x 0.5, y 0, w 0.5, h 0.5 on 1920x1080
                // gives 960x540 at left 960, top 0.
                int vw = web.getWidth(), vh = web.getHeight();
                FrameLayout.LayoutParams lp;
                // Any non-positive width or height, or an unmeasured WebView, gives a full-screen
                // box.
                if (w <= 0 || h <= 0 || vw <= 0 || vh <= 0) {
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                } else {
                    lp = new FrameLayout.LayoutParams((int) Math.round(w * vw), (int) Math.round(h * vh));
                    lp.leftMargin = (int) Math.round(x * vw); lp.topMargin = (int) Math.round(y * vh);
                }
                surface.setLayoutParams(lp);
                // vbox gets its own LayoutParams with the same size and margins, so both views
                // cover the same rectangle.
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(lp.width, lp.height);
                lp2.leftMargin = lp.leftMargin; lp2.topMargin = lp.topMargin;
                vbox.setLayoutParams(lp2);
                // Re-apply scale once the new surface has its real size.
                surface.post(new Runnable() { public void run() {
                    // Posted through the surface so it runs after the layout pass has given the
                    // views their new size.
                    if (vp != null) applyVlcRatio(); else applyRatio();
                }});
            } catch (Throwable ignored) {}
        }});
    }

    // Size the hardware video view inside the box for the current ratio mode
    // (no-op until the video size is known).
    private void applyRatio() {
        int cw = vbox.getWidth(), ch = vbox.getHeight();
        // Nothing happens until both the box and the video size are known.
        if (cw == 0 || ch == 0 || vw == 0 || vh == 0) return;
        // Example: a 4:3 mode in a 1920x1080 box gives targetAR 1.333 and boxAR 1.778. Fit sets sx
        // to 0.75, a 1440x1080 view. Fill sets sy to 1.333, a 1920x1440 view. Stretch keeps both
        // factors at 1.
        float videoAR = (float) vw * par / vh, targetAR = videoAR, sx = 1f, sy = 1f;
        if ("16:9".equals(ratio)) targetAR = 16f / 9f;
        else if ("4:3".equals(ratio)) targetAR = 4f / 3f;
        if (!"stretch".equals(ratio)) { // stretch: fill the exact box
            float boxAR = (float) cw / ch;
            // fit: shrink the short side; fill: enlarge it so the box is covered
            if ("fill".equals(ratio) ? !(targetAR > boxAR) : targetAR > boxAR) sy = boxAR / targetAR;
            else sx = targetAR / boxAR;
        }
        // The view is centered in vbox, so fit leaves equal bars on both sides and fill overflows
        // equally.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) Math.round(cw * sx), (int) Math.round(ch * sy), Gravity.CENTER);
        hwView.setLayoutParams(lp);
    }

    private void setLoud(int sessionId) {
        try {
            // Any previous enhancer is released first, so at most one is attached.
            if (loud != null) loud.release(); loud = null;
            // Session id 0 means no audio session, so no effect is created. The target gain of 600
            // is in millibels, which is 6 dB.
            if (norm && sessionId != 0) {
                // A failure while creating or enabling the effect leaves loud null, and playback
                // carries on without it.
                loud = new LoudnessEnhancer(sessionId); loud.setTargetGain(600); loud.setEnabled(true);
            }
        } catch (Throwable t) { loud = null; }
    }

    private void applyPrefs(JSONObject p) {
        // Requires build() to have run, since selector and player must both exist; startExo()
        // guarantees this order.
        DefaultTrackSelector.Parameters.Builder b = selector.buildUponParameters();
        int maxH = p.optInt("maxHeight", 0);
        // A maxHeight of 720 caps the height at 720 with unlimited width; 0 or a missing value
        // removes the size limits.
        if (maxH > 0) b.setMaxVideoSize(Integer.MAX_VALUE, maxH); else b.clearVideoSizeConstraints();
        // Direct quality choice (non-ABR): always take the best stream available
        // (ceilings above never block when the file is genuinely lower). ABR keeps
        // adapting in live, where forcing the top rendition stalls on bad links.
        boolean abr = p.optBoolean("live", false) && p.optBoolean("abr", false);
        // ABR is on only when both "live" and "abr" are true; every other case forces the highest
        // supported bitrate.
        b.setForceHighestSupportedBitrate(!abr);
        // ABR may switch between very different profiles (4K AVC → 1080p HEVC):
        // those need a flushing switch, and never refuse a rendition we can
        // decode on paper.
        b.setAllowVideoNonSeamlessAdaptiveness(true);
        b.setAllowVideoMixedMimeTypeAdaptiveness(true);
        // The three exceed-flags let the selector pick a track even when it exceeds the reported
        // capabilities or constraints, instead of selecting none.
        b.setExceedRendererCapabilitiesIfNecessary(true);
        b.setExceedAudioConstraintsIfNecessary(true);
        b.setExceedVideoConstraintsIfNecessary(true);
        // Audio and text languages default to "fr"; text tracks stay disabled unless "subs" is
        // true.
        b.setPreferredAudioLanguage(p.optString("audioLang", "fr"));
        b.setPreferredTextLanguage(p.optString("subLang", "fr"));
        b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !p.optBoolean("subs", false));
        selector.setParameters(b.build());
        // norm must be read before setLoud(), which uses it.
        norm = p.optBoolean("norm", false);
        setLoud(player.getAudioSessionId());
    }

    /**
     * Hides the libVLC surface and shows the cover, so no stale frame is visible.
     */
    private void wipe() { try { surface.setAlpha(0f); mask.setVisibility(View.VISIBLE); } catch (Throwable ignored) {} }

    private void release() {
        // Callbacks are removed first, so tick and the watchdog never run against a released
        // player.
        ui.removeCallbacks(tick);
        ui.removeCallbacks(blackCheck);
        releaseVlc();
        if (loud != null) { try { loud.release(); } catch (Throwable ignored) {} loud = null; }
        // player is set to null even if one of the teardown calls throws.
        if (player != null) { try { player.stop(); player.clearMediaItems(); player.clearVideoSurface(); player.release(); } catch (Throwable ignored) {} player = null; }
        wipe();
    }

    // ===== Seat key store ========================================================
    // Per-config seat key, stored on-device in private prefs.
    @JavascriptInterface
    public String getSeat(String cfg) {
        // cfg must be 6 to 32 digits; any other input returns an empty string without reading the
        // prefs.
        if (cfg == null || !cfg.matches("[0-9]{6,32}")) return "";
        return act.getSharedPreferences("xui_dev", Context.MODE_PRIVATE).getString("seat:" + cfg, "");
    }
    @JavascriptInterface
    public boolean setSeat(String cfg, String seat) {
        if (cfg == null || !cfg.matches("[0-9]{6,32}") || seat == null || !seat.matches("[a-f0-9]{36}")) return false;
        // commit() writes synchronously, so the returned boolean reports whether the write
        // succeeded.
        return act.getSharedPreferences("xui_dev", Context.MODE_PRIVATE).edit().putString("seat:" + cfg, seat).commit();
    }

    // Stable anonymous install identifier.
    // Hashed once on-device from android_id + a random UUID; never the raw id.
    @JavascriptInterface
    public String deviceId() {
        // The id is made once and then served from prefs; clearing app data produces a new id,
        // because of the random UUID.
        try {
            SharedPreferences sp = act.getSharedPreferences("xui_dev", Context.MODE_PRIVATE);
            String stored = sp.getString("id", null);
            if (stored != null) return stored;
            String aid = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing android_id becomes an empty string; the random UUID still makes the seed
            // unique.
            String seed = (aid == null ? "" : aid) + ":" + UUID.randomUUID().toString();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest((seed + ":" + act.getPackageName()).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Only the first 16 of the 32 digest bytes are used, giving 32 hex characters after
            // the "a-" prefix.
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", dig[i] & 0xff));
            String id = "a-" + sb.toString();
            // Any failure returns an empty string and stores nothing, so the next call tries
            // again.
            sp.edit().putString("id", id).apply();
            return id;
        } catch (Throwable t) { return ""; }
    }
    // Raw manufacturer + brand strings.
    @JavascriptInterface public String deviceBrand() {
        // The two strings are joined with "|" and not normalised.
        return Build.MANUFACTURER + "|" + Build.BRAND;
    }

    // Quit the whole app: end every Activity of ours.
    @JavascriptInterface public void exit() {
        ui.post(new Runnable() { public void run() {
            // finish() on this activity is the fallback if finishAffinity() throws.
            try { act.finishAffinity(); } catch (Throwable t) { act.finish(); }
        }});
    }
    // Lightweight on-device health snapshot, everything read locally; each
    // field is optional. Returns a small JSON string.
    @JavascriptInterface
    public String deviceDiagnostics() {
        // Each block has its own try, so one failing probe leaves the other fields in place.
        JSONObject r = new JSONObject();
        try { r.put("os", Build.VERSION.RELEASE); r.put("sdk", Build.VERSION.SDK_INT); } catch (Throwable ignored) {}
        try {
            ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); am.getMemoryInfo(mi);
            // Sizes are shifted right by 20 to give megabytes: 2147483648 bytes becomes 2048.
            r.put("ramFree", mi.availMem >> 20); r.put("ramTotal", mi.totalMem >> 20);
        } catch (Throwable ignored) {}
        try {
            StatFs st = new StatFs(Environment.getDataDirectory().getPath());
            long free = st.getAvailableBlocksLong() * st.getBlockSizeLong(), total = st.getBlockCountLong() * st.getBlockSizeLong();
            r.put("diskFree", free >> 20); r.put("diskTotal", total >> 20);
        } catch (Throwable ignored) {}
        try {
            ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo(); String net = "other";
            // Only ethernet, wifi and mobile are named; any other type, or no active network, is
            // reported as "other".
            if (ni != null) { int t = ni.getType(); net = (t == ConnectivityManager.TYPE_ETHERNET) ? "ethernet" : (t == ConnectivityManager.TYPE_WIFI) ? "wifi" : (t == ConnectivityManager.TYPE_MOBILE) ? "mobile" : "other"; }
            r.put("net", net);
            if ("wifi".equals(net)) {
                WifiManager wm = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // With 101 levels, the signal maps onto 0 to 100.
                r.put("wifi", WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 101)); // 0-100
            }
        } catch (Throwable ignored) {}
        try {
            Display d = act.getWindowManager().getDefaultDisplay(); Point sz = new Point(); d.getRealSize(sz);
            // The long side is written first whatever the orientation, for example "1920x1080 @
            // 60Hz".
            r.put("screen", Math.max(sz.x, sz.y) + "x" + Math.min(sz.x, sz.y) + " @ " + Math.round(d.getRefreshRate()) + "Hz");
        } catch (Throwable ignored) {}
        // Anonymous per-install id (32 hex), without its "a-" prefix.
        try { String did = deviceId(); if (did.startsWith("a-")) r.put("hw", did.substring(2)); } catch (Throwable ignored) {}
        // Only the fields whose probes succeeded are present in the JSON.
        return r.toString();
    }

    // Purge the volatile caches, keeping all user data (settings, prefs): the
    // WebView cache and every getCacheDir() file.
    @JavascriptInterface
    public void clearCache() {
        // The WebView cache is cleared on the main thread, while the file wipe runs directly on
        // the calling bridge thread.
        ui.post(new Runnable() { public void run() {
            try { if (web != null) web.clearCache(true); } catch (Throwable ignored) {}
        }});
        try { wipeDir(act.getCacheDir()); } catch (Throwable ignored) {}
    }
    private static void wipeDir(File d) {
        // A null or unreadable directory is skipped.
        File[] fs = d == null ? null : d.listFiles();
        if (fs == null) return;
        // Subdirectories are emptied before delete() is called on them; the root cache directory
        // itself is kept, and delete failures are ignored.
        for (File f : fs) { if (f.isDirectory()) wipeDir(f); f.delete(); }
    }

    // Android device model, read from the OS (not the user-agent).
    @JavascriptInterface
    public String deviceName() {
        // Trimmed so that an empty model leaves no trailing space.
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    @JavascriptInterface
    public void play(final String url, final double start, final String prefs) {
        ui.post(new Runnable() { public void run() {
            try {
                // Empty or null prefs are treated as "{}"; malformed JSON lands in the catch and
                // is reported as an error event.
                JSONObject p = new JSONObject((prefs == null || prefs.length() == 0) ? "{}" : prefs);
                // A "ua" pref is applied before startExo(), so the build signature and HTTP
                // factory see the new agent.
                if (p.optString("ua").length() > 0) setUa(p.optString("ua"));
                // New movie: forgive previous sessions' decoder blacklists.
                if (url == null || !url.equals(curUrl)) { badDec.clear(); ffAudio = false; }
                // These per-play counters reset on every play(), while the decoder blacklist
                // survives a replay of the same URL.
                vlcTried = false;
                releaseVlc();
                autoRetries = 0; hwRebuilt = false;
                // curPrefs keeps the normalized JSON text, so that retries can parse it again.
                curUrl = url; curStart = start; curPrefs = p.toString();
                // The libVLC engine is used first only when asked for and when no inline manifest
                // is given.
                if ("vlc".equals(p.optString("engine", "exo")) && p.optString("mpd").length() == 0) {
                    surface.setAlpha(0f); surface.setVisibility(View.VISIBLE); mask.setVisibility(View.VISIBLE); showBox(View.VISIBLE);
                    // On success, ExoPlayer is not started at all.
                    if (playVlc(url, start, p)) { ui.removeCallbacks(tick); ui.post(tick); return; }
                    vlcTried = false; // engine init failed: stay on Exo
                }
                // Also reached when libVLC failed to start, with vlcTried reset so a later
                // ExoPlayer error may still hand off.
                startExo(url, start, p);
            } catch (Throwable e) { emit("error", JSONObject.quote(String.valueOf(e.getMessage()))); }
        }});
    }

    private void startExo(String url, double start, JSONObject p) {
        try {
            surface.setTransform(new Matrix());
            // Only buffer, hw, live and ua need a new player, for example "mediumtruefalse" plus
            // the agent; all other prefs are applied through applyPrefs() on the existing one.
            String sig = p.optString("buffer") + p.optBoolean("hw", true) + p.optBoolean("live", false) + ua;
            // build() releases the old player, so a signature change also resets loudness and
            // callbacks.
            if (player == null || !sig.equals(lastPrefs)) { build(p); lastPrefs = sig; }
            applyPrefs(p);
            // The first-frame flag and watchdog are reset, so that blackCheck judges only the new
            // item.
            rendered = false; ui.removeCallbacks(blackCheck);
            curVideoDec = ""; curAudioDec = "";
            // Anything not marked live is treated as VOD, which enables the libVLC fallbacks.
            vodMode = !p.optBoolean("live", false);
            // Video is shown only once the first frame is rendered (see the
            // onRenderedFirstFrame listener); until then the mask covers it.
            surface.setAlpha(0f); surface.setVisibility(View.VISIBLE); mask.setVisibility(View.VISIBLE); showBox(View.VISIBLE);
            startedAt = System.currentTimeMillis();

            // The old item is stopped and cleared, the surface is detached and the cover shown,
            // then hwView is attached again before the new source is set.
            player.stop();
            player.clearMediaItems();
            player.clearVideoSurface();
            wipe();
            player.setVideoSurfaceView(hwView);

            // DASH manifest passed inline (YouTube), played in-app.
            String mpd = p.optString("mpd", "");
            // The manifest text is parsed against a fixed base URI, so relative segment URLs in it
            // resolve against that URI. Its HTTP factory uses the "ua" pref or "Mozilla/5.0", not
            // the field ua.
            if (mpd.length() > 0) {
                DefaultHttpDataSource.Factory hf = new DefaultHttpDataSource.Factory()
                    .setUserAgent(p.optString("ua", "Mozilla/5.0")).setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(12000).setReadTimeoutMs(20000);
                Uri mu = Uri.parse("https://www.youtube.com/kids.mpd");
                DashManifest man = new DashManifestParser()
                        .parse(mu, new ByteArrayInputStream(mpd.getBytes("UTF-8")));
                player.setMediaSource(new DashMediaSource.Factory(
                    new DefaultDataSource.Factory(act, hf)).createMediaSource(man, MediaItem.fromUri(mu)),
                    (long)(start * 1000));
            } else {
                MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(url));
                // The start is converted from seconds to milliseconds: 12.5 becomes 12500.
                player.setMediaItem(mb.build(), (long) (start * 1000));
            }
            player.prepare();
            // Playback begins as soon as the buffering threshold set by build() is reached.
            player.setPlayWhenReady(true);
            ui.removeCallbacks(tick);
            ui.post(tick);
        } catch (Throwable e) { emit("error", JSONObject.quote(String.valueOf(e.getMessage()))); }
    }

    // Hard-stop decoding/network for the currently loading movie, keeping the
    // player instance for the next one.
    @JavascriptInterface
    public void halt() {
        // Unlike stop(), the player instance and lastPrefs are kept, so the next play() can skip
        // build().
        ui.post(new Runnable() { public void run() {
            ui.removeCallbacks(blackCheck);
            surface.setAlpha(0f); // hide any decoded frame of the previous movie
            releaseVlc();
            // When libVLC was the only engine, the cover is shown and nothing else is needed.
            if (player == null) { wipe(); return; }
            player.stop();
            player.clearMediaItems();
            player.clearVideoSurface();
            wipe();
            player.setVideoSurfaceView(hwView);
        }});
    }

    // Adjust the window brightness (0..1, at least 0.05). Negative value
    // restores the system brightness.
    @JavascriptInterface
    public void brightness(final double v) {
        ui.post(new Runnable() { public void run() {
            try {
                WindowManager.LayoutParams lp = act.getWindow().getAttributes();
                // Values are clamped to 0.05 through 1, so 0.01 becomes 0.05 and 2 becomes 1; any
                // negative value hands control back to the system.
                lp.screenBrightness = v < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : (float) Math.max(0.05, Math.min(1, v));
                act.getWindow().setAttributes(lp);
            } catch (Throwable ignored) {}
        }});
    }

    @JavascriptInterface
    public void stop() {
        ui.post(new Runnable() { public void run() {
            // With player released, the next play() always builds; info falls back to "{}", so the
            // page sees no stale status.
            release(); lastPrefs = ""; info = "{}";
            surface.setAlpha(0f); surface.setVisibility(View.GONE); showBox(View.GONE);
        }});
    }

    @JavascriptInterface public void toggle() { ui.post(new Runnable() { public void run() {
        // Each control goes to libVLC when it is active and never falls through to ExoPlayer.
        if (vp != null) { if (vp.isPlaying()) vp.pause(); else vp.play(); return; }
        if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
    }}); }
    @JavascriptInterface public void pause() { ui.post(new Runnable() { public void run() {
        if (vp != null) { vp.pause(); return; } if (player != null) player.setPlayWhenReady(false);
    }}); }
    @JavascriptInterface public void seek(final double t) { ui.post(new Runnable() { public void run() {
        // Seconds are converted to milliseconds for both engines.
        if (vp != null) { vp.setTime((long) (t * 1000)); return; } if (player != null) player.seekTo((long) (t * 1000));
    }}); }
    @JavascriptInterface public void speed(final float s) { ui.post(new Runnable() { public void run() {
        if (vp != null) { vp.setRate(s); return; } if (player != null) player.setPlaybackSpeed(s);
    }}); }
    @JavascriptInterface public void audioDelay(final long ms) { ui.post(new Runnable() { public void run() {
        // Only libVLC supports the delay; it takes microseconds, so 250 ms becomes 250000. With
        // ExoPlayer active, the call does nothing.
        if (vp != null) { try { vp.setAudioDelay(ms * 1000L); } catch (Throwable ig) {} } // libVLC: µs
    }}); }
    @JavascriptInterface public void spuDelay(final long ms) { ui.post(new Runnable() { public void run() {
        if (vp != null) { try { vp.setSpuDelay(ms * 1000L); } catch (Throwable ig) {} }     // libVLC: µs
    }}); }
    // Attach an external subtitle (http URL) on the live libVLC session and
    // select it: a slave is loaded + enabled in one call, no restart.
    @JavascriptInterface public void addSubtitle(final String url) { ui.post(new Runnable() { public void run() {
        // Only http or https URLs with 3 to 400 characters after the scheme are accepted, and only
        // while libVLC is active.
        if (vp == null || url == null || !url.matches("(?i)^https?://.{3,400}$")) return;
        try { vp.addSlave(IMedia.Slave.Type.Subtitle, url, true); } catch (Throwable ig) {}
    }}); }

    /**
     * Returns the last tick snapshot, which can be up to about 700 ms old.
     */
    @JavascriptInterface public String info() { return info; }

    // Decrypt a credential blob.
    // Payload: base64( 12-byte nonce || AES-256-GCM ciphertext+tag )
    // Key: SHA-256( PROV + ":" + id ), computed locally, never stored.
    @JavascriptInterface public String dec(String idn, String b64) {
        try {
            // The first 12 bytes are the nonce; the rest is ciphertext followed by the 16-byte
            // tag.
            byte[] buf = Base64.decode(b64, Base64.DEFAULT);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // SHA-256 yields 32 bytes, which selects AES-256.
            byte[] key = md.digest((new String(PROV) + ":" + idn).getBytes("UTF-8"));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, buf, 0, 12));
            // A 40-byte payload gives 28 bytes to doFinal and 12 bytes of plaintext. Any failure,
            // including a tag mismatch, returns an empty string.
            return new String(c.doFinal(buf, 12, buf.length - 12), "UTF-8");
        } catch (Throwable e) { return ""; }
    }

    // Detect an active VPN or proxy on the link from local link state only:
    // "proxy", "vpn" or "".
    @JavascriptInterface public String netGuard() {
        try {
            // A JVM-level proxy setting is checked first.
            String ph = System.getProperty("http.proxyHost");
            if (ph != null && ph.length() > 0) return "proxy";
            ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From API 23 on, the active network's VPN transport and link proxy are checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network an = cm.getActiveNetwork();
                NetworkCapabilities nc = an == null ? null : cm.getNetworkCapabilities(an);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
                LinkProperties lp = an == null ? null : cm.getLinkProperties(an);
                if (lp != null && lp.getHttpProxy() != null && lp.getHttpProxy().getHost() != null) return "proxy";
            }
            // Interface names are the last check and run on every API level, for example an up
            // "tun0" counts as a VPN.
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                String n = ni.getName();
                if (ni.isUp() && (n.startsWith("tun") || n.startsWith("ppp") || n.startsWith("pptp"))) return "vpn";
            }
        } catch (Throwable ignored) {}
        // An empty string means none of the checks matched or a check threw.
        return "";
    }

    // ===== Self-update ===========================================================
    // The web UI hands us the APK URL. We download it (resumed with Range and
    // retried on network errors) into a PackageInstaller session, then commit
    // it; the user confirms the unknown-sources permission and the install.
    @JavascriptInterface
    public void retryInstall() {
        ui.post(new Runnable() { public void run() {
            try {
                // Without a staged download there is nothing to commit.
                if (dlSession < 0) { emit("update", JSONObject.quote("error:session")); return; }
                // Without install permission, the settings screen opens and nothing is committed;
                // a later call repeats this check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager().canRequestPackageInstalls()) {
                    Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.getPackageName()));
                    act.startActivity(s); emit("update", JSONObject.quote("perm")); return;
                }
                // The receiver is registered once and reused for later commits.
                if (updRx == null) {
                    updRx = new BroadcastReceiver() { public void onReceive(Context ctx, Intent in) {
                        int st = in.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
                        // Pending user action launches the system confirmation activity carried in
                        // the intent.
                        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            Intent c = in.getParcelableExtra(Intent.EXTRA_INTENT);
                            if (c != null) { c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(c); }
                        } else if (st != PackageInstaller.STATUS_SUCCESS) {
                            // Any other non-success status drops the session id, so the next
                            // installUpdate() downloads again; success needs no handling here.
                            dlSession = -1; emit("update", JSONObject.quote("error:install " + st));
                        }
                    }};
                    IntentFilter f = new IntentFilter(UPD_ACTION);
                    // From API 33 on, the receiver is registered as not exported.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) act.registerReceiver(updRx, f, Context.RECEIVER_NOT_EXPORTED);
                    else act.registerReceiver(updRx, f);
                }
                PackageInstaller pi = act.getPackageManager().getPackageInstaller();
                PackageInstaller.Session sess = pi.openSession(dlSession);
                Intent res = new Intent(UPD_ACTION).setPackage(act.getPackageName());
                // From API 31 on, the PendingIntent must be mutable so the installer can add its
                // status extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent pen = PendingIntent.getBroadcast(act, 7, res, flags);
                // The session is closed after commit; the result arrives asynchronously through
                // updRx.
                sess.commit(pen.getIntentSender()); sess.close();
            } catch (Throwable t) { dlSession = -1; emit("update", JSONObject.quote("error:" + t.getMessage())); }
        }});
    }

    @JavascriptInterface
    public void installUpdate(final String url) {
        // Only one download runs at a time.
        if (dlRunning) return;
        // If an APK is already staged, the install dialog is reopened instead of downloading
        // again.
        if (dlSession >= 0) { retryInstall(); return; } // download already done: just (re)open the install dialog
        dlRunning = true;
        // The download runs on its own thread, so the bridge call returns at once.
        new Thread(new Runnable() { public void run() {
            PackageInstaller pi = act.getPackageManager().getPackageInstaller();
            int sid = -1; PackageInstaller.Session sess = null; OutputStream os = null;
            try {
                long total = -1;
                // The size is used for the session hint and the percentage; if the HEAD request
                // fails, total stays -1.
                try { // HEAD for total size (nice-to-have, never fatal)
                    HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
                    if (h instanceof HttpsURLConnection) ((HttpsURLConnection) h).setSSLSocketFactory(tls());
                    h.setRequestMethod("HEAD"); h.setConnectTimeout(10000); h.setReadTimeout(10000);
                    h.setRequestProperty("User-Agent", ua); h.setRequestProperty("Accept-Encoding", "identity");
                    if (h.getResponseCode() == 200) total = h.getContentLength();
                    h.disconnect();
                } catch (Throwable ignored) {}
                PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                sp.setAppPackageName(act.getPackageName());
                if (total > 0) sp.setSize(total);
                // The session id is kept in sid, so that the catch block can abandon it even
                // before it is opened.
                sid = pi.createSession(sp);
                sess = pi.openSession(sid);
                // -1 tells the installer the length is unknown.
                os = sess.openWrite("update.apk", 0, total > 0 ? total : -1);
                // attempt counts consecutive failures; it returns to 0 as soon as any bytes
                // arrive.
                long done = 0, lastEmit = 0; int attempt = 0;
                long tStart = System.currentTimeMillis();
                byte[] buf = new byte[65536];
                while (true) {
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection) new URL(url).openConnection();
                        if (c instanceof HttpsURLConnection) ((HttpsURLConnection) c).setSSLSocketFactory(tls());
                        c.setConnectTimeout(15000); c.setReadTimeout(20000);
                        c.setRequestProperty("User-Agent", ua); c.setRequestProperty("Accept-Encoding", "identity");
                        // After a partial download, only the missing tail is requested.
                        if (done > 0) c.setRequestProperty("Range", "bytes=" + done + "-");
                        int code = c.getResponseCode();
                        // A full 200 response on a resume would repeat the bytes already written,
                        // so the download is aborted rather than appended.
                        if (done > 0 && code == 200) throw new IOException("norange"); // server ignored Range
                        if (code != 200 && code != 206) throw new IOException("http " + code);
                        if (code == 206) {
                            String cr = c.getHeaderField("Content-Range");
                            // A partial response must start exactly at done, or the session would
                            // get misaligned data.
                            if (cr == null || !cr.startsWith("bytes " + done + "-")) throw new IOException("range");
                        }
                        // With an unknown total, a resumed response fixes it: done 1,000,000 plus
                        // a content length of 4,000,000 gives 5,000,000.
                        if (total < 0) { long cl = c.getContentLength(); if (cl > 0) total = done + cl; }
                        InputStream in = c.getInputStream();
                        try {
                            int n;
                            while ((n = in.read(buf)) != -1) {
                                if (n == 0) continue; // spurious 0-byte read: do not spin on it
                                os.write(buf, 0, n); done += n; attempt = 0;
                                long now = System.currentTimeMillis();
                                if (now - lastEmit > 400) {
                                    lastEmit = now;
                                    // Progress is throttled to one event per 400 ms and capped at
                                    // 99 percent until the end; 2,500,000 of 5,000,000 bytes gives
                                    // 50. bps is the average since the start.
                                    int pct = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                                    long bps = done * 1000 / Math.max(1, now - tStart);
                                    emit("update", JSONObject.quote("p:" + pct + ":" + done + ":" + total + ":" + bps));
                                }
                            }
                        } finally { in.close(); }
                        // With an unknown total, the end of the stream counts as completion.
                        if (total <= 0 || done >= total) break; // complete (unknown size: server EOF is the only guide)
                        throw new IOException("short"); // premature EOF: resume via Range
                    } catch (IOException e) {
                        // Range errors are fatal because retrying cannot fix them; other IO errors
                        // are retried.
                        if ("norange".equals(e.getMessage()) || "range".equals(e.getMessage())) throw e;
                        if (++attempt > 12) throw e;  // about a minute of retries, then give up
                        emit("update", JSONObject.quote("w:" + attempt));
                        // Waits grow by 1 s per attempt up to 8 s: 1 through 8 seconds plus four
                        // waits of 8 seconds totals 68 s over 12 attempts.
                        try { Thread.sleep(Math.min(8000, 1000 * (long) attempt)); } catch (InterruptedException ignored) {}
                    } finally { if (c != null) c.disconnect(); }
                }
                // The data is flushed to disk and the session closed, not committed, so
                // retryInstall() can open it again by id.
                sess.fsync(os); os.close(); os = null; sess.close(); sess = null;
                dlSession = sid; // APK staged: the session is committed by retryInstall()
                dlRunning = false;
                // p:100 is sent only here, after the data has been flushed and the session staged.
                emit("update", JSONObject.quote("p:100"));
                emit("update", JSONObject.quote("done"));
                // open the install dialog right away
                ui.post(new Runnable() { public void run() { retryInstall(); }});
                return;
            } catch (Throwable e) {
                // On failure, the partial session is abandoned, so no half-written APK stays
                // staged.
                dlRunning = false;
                try { if (os != null) os.close(); } catch (Throwable ig1) {}
                // A session that was opened is abandoned directly; one that was only created is
                // abandoned by id.
                try { if (sess != null) sess.abandon(); else if (sid >= 0) pi.abandonSession(sid); } catch (Throwable ig2) {}
                emit("update", JSONObject.quote("error:" + e.getMessage()));
            }
        }}).start();
    }

    // Open a link in the system browser/YouTube app.
    @JavascriptInterface
    public void openUrl(final String u) {
        ui.post(new Runnable() { public void run() {
            try {
                // A failure to start the activity, for example no handler for the URI, shows the
                // trailer toast.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(i);
            } catch (Throwable t) { emit("toast", JSONObject.quote("Installez YouTube pour voir la bande-annonce")); }
        }});
    }

    // Synchronous so the JS track panel can populate immediately. Blocks the
    // caller (JS bridge thread) up to 1.5s until the UI thread has read the
    // current tracks.
    @JavascriptInterface public String tracks() {
        // These single-element arrays let the posted runnable pass its result and completion flag
        // back to the waiting thread.
        final String[] out = {"[]"};
        final Object lock = new Object();
        final boolean[] done = {false};
        // The tracks are read on the UI thread, where the player is accessed.
        ui.post(new Runnable() { @Override public void run() {
            JSONArray arr = new JSONArray();
            try {
              // libVLC engine: report its own audio/subtitle tracks.
              if (vp != null) {
                // libVLC tracks use groups -1 and -2, which selectTrack() recognises.
                vlcTracks(arr, vp.getAudioTracks(), vp.getAudioTrack(), "audio", -1);
                vlcTracks(arr, vp.getSpuTracks(), vp.getSpuTrack(), "text", -2);
              } else if (player != null) {
                Tracks tracks = player.getCurrentTracks();
                List<Tracks.Group> groups = tracks.getGroups();
                for (int gi = 0; gi < groups.size(); gi++) {
                    Tracks.Group g = groups.get(gi);
                    int t = g.getType();
                    // Track types other than audio, text and video are skipped.
                    String ts = t == C.TRACK_TYPE_AUDIO ? "audio"
                        : t == C.TRACK_TYPE_TEXT ? "text"
                        : t == C.TRACK_TYPE_VIDEO ? "video" : null;
                    if (ts == null) continue;
                    for (int i = 0; i < g.length; i++) {
                        // isTrackSupported reports whether a renderer on the device can play the
                        // track; the listing branches on this verdict.
                        boolean supported = g.isTrackSupported(i);
                        // Unsupported video/text tracks are hidden; audio tracks
                        // are listed anyway with their "ok" verdict and codec.
                        if (!supported && !"audio".equals(ts)) continue;
                        Format f = g.getTrackFormat(i);
                        JSONObject o = new JSONObject();
                        o.put("type", ts); o.put("g", gi); o.put("i", i);
                        o.put("ok", supported); o.put("ch", f.channelCount);
                        // The mime type becomes a short label by chained replaces: "audio/eac3"
                        // becomes "E-AC3" and is not touched by the later "ac3" rule;
                        // "audio/mp4a-latm" becomes "AAC" and "audio/mpeg" becomes "MP3".
                        String codec = f.sampleMimeType == null ? "" : f.sampleMimeType
                            .replace("audio/", "").replace("mp4a-latm", "AAC")
                            .replace("eac3", "E-AC3").replace("ac3", "AC3")
                            .replace("vnd.dts", "DTS").replace("mpeg", "MP3")
                            .replace("opus", "Opus");
                        if ("audio".equals(ts)) o.put("codec", codec);
                        o.put("label", f.label == null ? "" : f.label);
                        o.put("lang", f.language == null ? "" : f.language);
                        // Unknown values are passed through as Format.NO_VALUE, which is -1.
                        o.put("h", f.height); o.put("br", f.bitrate);
                        // sel reflects the current selection, so the panel can mark it.
                        o.put("sel", g.isTrackSelected(i));
                        arr.put(o);
                    }
                }
              }
            } catch (Throwable ignored) {}
            // The result is published under the lock, so the waiting thread sees both the string
            // and the flag.
            synchronized (lock) { out[0] = arr.toString(); done[0] = true; lock.notifyAll(); }
        }});
        // If the UI thread takes longer than 1.5 s, the caller gets the initial "[]".
        synchronized (lock) { try { if (!done[0]) lock.wait(1500); } catch (InterruptedException ignored) {} }
        return out[0];
    }

    // Apply a track selection coming from the track panel. The UI posts the
    // group+index from tracks(). If the track type is currently disabled (user
    // picked "off" earlier), it is re-enabled first.
    @JavascriptInterface public void selectTrack(final int group, final int index) {
        ui.post(new Runnable() { @Override public void run() {
            if (vp != null) {
                // Only groups -1 and -2 mean anything to libVLC; other groups are ignored there.
                if (group == -1) { vp.setAudioTrack(index); return; }
                if (group == -2) { vp.setSpuTrack(index); return; }
                return;
            }
            if (player == null) return;
            Tracks tracks = player.getCurrentTracks();
            List<Tracks.Group> groups = tracks.getGroups();
            // The group index is checked against the current tracks; the track index is passed on
            // as given.
            if (group < 0 || group >= groups.size()) return;
            Tracks.Group g = groups.get(group);
            // The type is re-enabled and its override replaced in one parameter update.
            selector.setParameters(selector.buildUponParameters()
                .setTrackTypeDisabled(g.getType(), false)
                .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), index))
                .build());
        }});
    }

    // Remove the override of a type (audio/text/video) so the selector falls
    // back to its automatic choice.
    @JavascriptInterface public void autoTrack(final String type) {
        ui.post(new Runnable() { @Override public void run() {
            if (selector == null) return;
            // Any type other than audio or text is treated as video.
            int t = "audio".equals(type) ? C.TRACK_TYPE_AUDIO : "text".equals(type) ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_VIDEO;
            selector.setParameters(selector.buildUponParameters()
                .clearOverridesOfType(t).build());
        }});
    }

    @JavascriptInterface public void disableText() {
        ui.post(new Runnable() { @Override public void run() {
            // Track id -1 turns libVLC subtitles off.
            if (vp != null) { vp.setSpuTrack(-1); return; }
            if (selector == null) return;
            selector.setParameters(selector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        }});
    }

    // Trusts the system CAs, falling back to the bundled ISRG Root X1 certificate.
    private synchronized SSLSocketFactory tls() throws Exception {
        // Synchronized, so the download thread and request threads build the factory once and
        // share it.
        if (tls != null) return tls;
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store that holds only the bundled root.
        ks.load(null, null);
        ks.setCertificateEntry("isrgx1", CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.decode(ISRG_X1, Base64.DEFAULT))));
        TrustManagerFactory sysTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store means the platform's default CA set.
        sysTmf.init((KeyStore) null);
        TrustManagerFactory extraTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        extraTmf.init(ks);
        final X509TrustManager sysTm = (X509TrustManager) sysTmf.getTrustManagers()[0];
        final X509TrustManager extraTm = (X509TrustManager) extraTmf.getTrustManagers()[0];
        X509TrustManager tm = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                sysTm.checkClientTrusted(chain, auth);
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
                // The bundled root is consulted only after the system check rejects a chain.
                try { sysTm.checkServerTrusted(chain, auth); }
                catch (CertificateException e) { extraTm.checkServerTrusted(chain, auth); }
            }
            // Advertised issuers come from the system set only.
            @Override public X509Certificate[] getAcceptedIssuers() { return sysTm.getAcceptedIssuers(); }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{tm}, null);
        // The factory is cached, so later calls return at once.
        return tls = ctx.getSocketFactory();
    }

    // HTTP request on behalf of the web UI; the result comes back as an "http"
    // event {id, status, body}.
    @JavascriptInterface public void req(String id, String url, String method, String body) {
        // No custom agent, so doReq falls back to ua.
        doReq(id, url, method, body, null);
    }
    @JavascriptInterface public void reqUa(String id, String url, String method, String body, String agent) {
        // An agent is used only when it is 1 to 200 characters long; otherwise ua applies.
        doReq(id, url, method, body, agent == null || agent.length() <= 0 || agent.length() > 200 ? null : agent);
    }
    // Same with extra headers (JSON object), for YouTube URLs only; any other
    // URL is answered with status 0.
    @JavascriptInterface public void reqH(String id, String url, String method, String body, String agent, String headers) {
        // Only https URLs on the www or s host of that domain, with a 1 to 4000 character path,
        // get the extra headers.
        if (url != null && url.matches("^https://(www|s)\\.youtube\\.com/.{1,4000}$")) {
            // The headers travel through the ThreadLocal and are consumed by doReq on this same
            // bridge thread.
            hdrs.set(headers);
            doReq(id, url, method, body, agent == null || agent.length() <= 0 || agent.length() > 200 ? null : agent);
            return;
        }
        try {
            JSONObject o = new JSONObject();
            // Rejected URLs still get an "http" event with status 0, so the caller's request id is
            // answered.
            o.put("id", id); o.put("status", 0); o.put("body", "");
            emit("http", o.toString());
        } catch (Throwable ignored) {}
    }

    private void doReq(final String id, final String url, final String method, final String body, final String agent) {
        // The extra headers are read and cleared before the worker starts, so they never leak into
        // a later request on this thread.
        final String extra = hdrs.get();
        hdrs.remove();
        new Thread(new Runnable() { public void run() {
            // The content type defaults to JSON and is only sent with a body.
            String ctype = "application/json";
            int status = 0;
            String text;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                if (c instanceof HttpsURLConnection) ((HttpsURLConnection) c).setSSLSocketFactory(tls());
                c.setRequestProperty("User-Agent", agent == null ? ua : agent);
                c.setRequestProperty("Accept", "application/json");
                c.setConnectTimeout(8000); c.setReadTimeout(12000);
                // An empty or null method means GET.
                c.setRequestMethod(method != null && method.length() != 0 ? method : "GET");
                if (extra != null && extra.length() > 0) {
                    JSONObject h = new JSONObject(extra);
                    Iterator<String> keys = h.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        // A content-type key in the extras is held back and applied only if a body
                        // is written.
                        if (k.equalsIgnoreCase("content-type")) { ctype = h.getString(k); continue; }
                        c.setRequestProperty(k, h.getString(k));
                    }
                }
                if (body != null && body.length() > 0) {
                    c.setDoOutput(true);
                    // The headers are set before the output stream opens, because they cannot
                    // change after the request starts.
                    c.setRequestProperty("content-type", ctype);
                    c.getOutputStream().write(body.getBytes("UTF-8"));
                }
                int code = c.getResponseCode();
                // Responses of 400 or above are read from the error stream, which may be null,
                // giving an empty body.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                if (in != null) {
                    int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    in.close();
                }
                // The body is decoded as UTF-8 regardless of the response charset.
                text = bo.toString("UTF-8");
                // status stays 0 and the body empty on any exception, including timeouts.
                status = code;
            } catch (Throwable e) { text = ""; } finally { if (c != null) c.disconnect(); }
            try {
                JSONObject o = new JSONObject();
                o.put("id", id); o.put("status", status); o.put("body", text);
                // The reply is sent to the page with the same id, so the caller can match it to
                // its request.
                emit("http", o.toString());
            } catch (Throwable ignored) {}
        }}).start();
    }

    /**
     * Playback is paused but nothing is released, so resuming continues in place.
     */
    public void onPause() { if (player != null) player.setPlayWhenReady(false); if (vp != null) { try { vp.pause(); } catch (Throwable ignored) {} } }
    /**
     * dead is set first, so events queued during teardown are dropped.
     */
    public void destroy() { dead = true; try { release(); } catch (Throwable ignored) {} try { if (cast != null) cast.close(); } catch (Throwable ig) {}
        // The receiver and the shared LibVLC are released last; each step has its own try.
        try { if (updRx != null) act.unregisterReceiver(updRx); } catch (Throwable ig) {} try { if (lib != null) lib.release(); } catch (Throwable ig) {} }

    private void build(JSONObject p) {
        // Any previous player is fully released before a new one is made.
        release();
        final boolean live = p.optBoolean("live", false);
        // Live starts playback after less buffering; VOD after the "buffer"
        // pref's amount, as libVLC's caches.
        final String bm = p.optString("buffer", "medium");
        // Live always waits for 1000 ms of buffer before starting; VOD uses the buffer pref, where
        // medium waits 2500 ms.
        final int startBuf = live ? 1000 : ("small".equals(bm) ? 1000 : ("large".equals(bm) ? 5000 : 2500));
        // The minimum and maximum buffers are both 50 s, playback starts after startBuf, and it
        // resumes after a rebuffer once 5 s are loaded.
        DefaultLoadControl.Builder lc = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(50000, 50000, startBuf, 5000);
        // hw defaults to true and decides the decoder order below.
        final boolean hw = p.optBoolean("hw", true);
        // Extension (FFmpeg) renderers enabled; decoder fallback lets Exo try
        // other decoders when one fails to initialize.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(act)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // Platform decoders, minus the ones that failed on this title, ordered
        // by the hardware/software preference.
        rf.setMediaCodecSelector(new MediaCodecSelector() {
            @Override
            public List<MediaCodecInfo> getDecoderInfos(String mime, boolean secure, boolean tunnel)
                    throws MediaCodecUtil.DecoderQueryException {
                // After an audio decoder failure on this title, audio formats
                // FFmpeg supports get no platform decoder, so FFmpeg takes them.
                if (ffAudio && mime != null && mime.startsWith("audio/") && ffSupports(mime)) {
                    // An empty list leaves the format to the FFmpeg extension renderer.
                    return new ArrayList<>();
                }
                List<MediaCodecInfo> all = new ArrayList<>();
                // Decoders blacklisted for this title are removed before ordering.
                for (MediaCodecInfo d : MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunnel))
                    if (!badDec.contains(d.name)) all.add(d);
                if (hw) {
                    // Hardware decoders first, software ones kept after as a
                    // safety net. Live video: only hardware decoders when any
                    // exist for the format.
                    List<MediaCodecInfo> swList = new ArrayList<>(), hwList = new ArrayList<>();
                    for (MediaCodecInfo d : all) (d.softwareOnly ? swList : hwList).add(d);
                    // Example: for live H.264 with one hardware and one software decoder, only the
                    // hardware one is returned.
                    if (live && mime != null && mime.startsWith("video/") && !hwList.isEmpty())
                        return hwList;
                    hwList.addAll(swList); return hwList;
                }
                // With hw off, software decoders come first and hardware ones follow.
                List<MediaCodecInfo> swList = new ArrayList<>(), hwList = new ArrayList<>();
                for (MediaCodecInfo d : all) (d.softwareOnly ? swList : hwList).add(d);
                swList.addAll(hwList); return swList;
            }
        });
        // Shared singleton, so bitrate history carries over between players.
        meter = DefaultBandwidthMeter.getSingletonInstance(act);
        // Quality goes up only after 8 s of buffer, goes down within 20 s, and uses 70 percent of
        // the measured bandwidth.
        selector = new DefaultTrackSelector(act, new AdaptiveTrackSelection.Factory(8000, 20000, 20000, 0.7f));
        // Sets the process-wide default for all HttpsURLConnection users; if that fails, only a
        // warning is logged.
        try { HttpsURLConnection.setDefaultSSLSocketFactory(tls()); } catch (Exception e) { Log.w("TVPlayer", "Additional certificate trust unavailable"); }

        // The agent is captured at build time, which is why ua is part of the rebuild signature.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent(ua).setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12000).setReadTimeoutMs(20000);
        // Constant-bitrate seeking always on, non-IDR TS keyframes allowed,
        // MP4 edit lists ignored.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
            .setConstantBitrateSeekingEnabled(true)
            .setConstantBitrateSeekingAlwaysEnabled(true)
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES)
            .setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
        // Audio is delivered as integer PCM, not floating point.
        rf.setEnableAudioFloatOutput(false);
        player = new ExoPlayer.Builder(act, rf).setLoadControl(lc.build())
            .setTrackSelector(selector).setBandwidthMeter(meter)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(act, http), extractors))
            .build();
        // The new player renders into hwView from the start.
        player.setVideoSurfaceView(hwView);
        // Record which decoder was picked (the failing one isn't reported reliably).
        player.addAnalyticsListener(new AnalyticsListener() {
            // A null decoder name is stored as an empty string.
            @Override public void onVideoDecoderInitialized(EventTime t, String decoderName, long ts, long d) { curVideoDec = decoderName == null ? "" : decoderName; }
            @Override public void onAudioDecoderInitialized(EventTime t, String decoderName, long ts, long d) { curAudioDec = decoderName == null ? "" : decoderName; }
        });
        // Captured so that callbacks from a replaced player can be recognised and ignored.
        ExoPlayer owner = player;
        owner.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int s) {
                // Every state change is forwarded; any state other than buffering, ready or ended
                // is reported as idle.
                emit(s == Player.STATE_BUFFERING ? "buffering" : s == Player.STATE_READY ? "ready" : s == Player.STATE_ENDED ? "ended" : "idle", null);
            }
            @Override public void onRenderedFirstFrame() {
                // Ignore frames from a replaced player or with no media item loaded.
                if (player != owner || player.getCurrentMediaItem() == null) return;
                // The watchdog is cancelled as soon as a real frame exists.
                rendered = true; ui.removeCallbacks(blackCheck);
                // A decoded frame exists: drop the mask shortly after.
                ui.postDelayed(new Runnable() { public void run() {
                    // The cover is dropped 160 ms later, and only if this player is still current.
                    if (player != owner) return;
                    mask.setVisibility(View.GONE); emit("firstFrame", null);
                }}, 160);
            }
            @Override public void onIsPlayingChanged(boolean playing) {
                emit(playing ? "playing" : "paused", null);
                // The watchdog is rearmed each time playback starts while no frame has been drawn,
                // so it fires 7 s after the most recent start.
                if (playing && !rendered) { ui.removeCallbacks(blackCheck); ui.postDelayed(blackCheck, 7000); }
            }
            @Override public void onPlayerError(PlaybackException e) {
                // The enriched cause is logged and reused in the error payload.
                String cause = describe(e);
                Log.w("TVPlayer", e.getErrorCodeName() + " " + cause, e);
                // Decoder creation failure: rebuild the player once and reopen
                // the title at its position; bounded by hwRebuilt so nothing
                // can loop. Runs before the decoder fallback below.
                if (!hwRebuilt && isInitFailure(e)) {
                    // Set before posting, so a second initialization failure falls through to the
                    // other handlers.
                    hwRebuilt = true;
                    // The title resumes at whichever is later: the requested start or the current
                    // position.
                    final double at = Math.max(curStart, player != null ? player.getCurrentPosition() / 1000.0 : 0);
                    ui.post(new Runnable() { public void run() {
                        try {
                            // Clearing lastPrefs makes startExo() build a new player.
                            lastPrefs = "";
                            curStart = at;
                            startExo(curUrl, at, new JSONObject(curPrefs == null ? "{}" : curPrefs));
                        } catch (Throwable t) { emit("error", JSONObject.quote(String.valueOf(t.getMessage()))); }
                    }});
                    // Returning here suppresses the error event while the rebuild runs.
                    return;
                }
                // Bounded auto-retries, then libVLC for VOD decoding failures.
                if (recover(e) || (vodMode && isVideoFailure(e) && toVlc(e.getErrorCodeName()))) return;
                // Only errors that no recovery path took reach the page.
                try {
                    JSONObject d = new JSONObject();
                    // The payload carries the media3 error code, its name and the enriched detail.
                    d.put("code", e.errorCode); d.put("name", e.getErrorCodeName()); d.put("detail", cause);
                    emit("error", d.toString());
                } catch (Exception ex) { emit("error", JSONObject.quote(e.getErrorCodeName())); }
            }
            @Override public void onTracksChanged(Tracks tracks) {
                // The page is told to refresh its track panel on every change.
                emit("tracks", null);
                try {
                    // VOD with a video track that could not be selected: play it
                    // in-app through libVLC, otherwise report it as unsupported.
                    if (vodMode && tracks.containsType(C.TRACK_TYPE_VIDEO) && !tracks.isTypeSelected(C.TRACK_TYPE_VIDEO)) {
                        // why stays empty if no video group has tracks.
                        String why = "";
                        for (Tracks.Group g : tracks.getGroups()) {
                            if (g.getType() != C.TRACK_TYPE_VIDEO || g.length <= 0) continue;
                            Format vf = g.getTrackFormat(0);
                            // Example: "video/hevc 3840×2160" when the format lists no codecs
                            // string.
                            why = vf.sampleMimeType + (vf.codecs != null ? " " + vf.codecs : "")
                                + " " + vf.width + "×" + vf.height;
                            break;
                        }
                        // For VOD, a handoff to libVLC is tried before any error is reported.
                        if (toVlc("video track unsupported " + why)) return;
                        JSONObject d = new JSONObject();
                        d.put("code", PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED);
                        d.put("name", "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED");
                        d.put("detail", "Vidéo non prise en charge par cet appareil · " + why);
                        // An unsupported video track is reported with the same error code media3
                        // uses.
                        emit("error", d.toString()); return;
                    }
                } catch (Throwable ignored) {}
            }
            // Each size change resizes hwView for the current ratio mode.
            @Override public void onVideoSizeChanged(VideoSize vs) { try { vw = vs.width; vh = vs.height; par = vs.pixelWidthHeightRatio; applyRatio(); } catch (Throwable ignored) {} }
            // The loudness effect follows the audio session, because a new session needs a new
            // effect.
            @Override public void onAudioSessionIdChanged(int sessionId) { setLoud(sessionId); }
            @Override public void onCues(CueGroup cueGroup) {
                // Forward the plain cue text to the web UI, which draws it.
                try {
                    // Cues without text are skipped.
                    StringBuilder sb = new StringBuilder();
                    // Cue texts are joined with newlines.
                    for (Cue c : cueGroup.cues) if (c.text != null) { if (sb.length() > 0) sb.append("\n"); sb.append(c.text.toString()); }
                    // An empty cue group sends an empty string, which lets the page clear the
                    // caption.
                    emit("cues", JSONObject.quote(sb.toString()));
                } catch (Throwable ignored) {}
            }
        });
    }

    private static boolean ffSupports(String mime) {
        try {
            // Errors from the extension, such as a missing native library, count as not supported.
            if (FfmpegLibrary.isAvailable()
                    && FfmpegLibrary.supportsFormat(mime)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    // Name of the decoder that failed, taken from the exception chain.
    private static String codecName(Throwable e) {
        // The cause chain is walked, and the first exception that carries codec info supplies the
        // name.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof MediaCodecDecoderException)
                { MediaCodecInfo ci = ((MediaCodecDecoderException) t).codecInfo; if (ci != null) return ci.name; }
            if (t instanceof MediaCodecRenderer.DecoderInitializationException)
                { MediaCodecInfo ci = ((MediaCodecRenderer.DecoderInitializationException) t).codecInfo; if (ci != null) return ci.name; }
        }
        // null means no decoder name was found, and callers fall back to curVideoDec.
        return null;
    }

    // True when the failure is at decoder-creation time.
    private static boolean isInitFailure(Throwable e) {
        // Only decoder-initialization exceptions anywhere in the chain count.
        for (Throwable t = e; t != null; t = t.getCause())
            if (t instanceof MediaCodecRenderer.DecoderInitializationException) return true;
        return false;
    }

    // A media3 PlaybackException says only "renderer error": enrich it with the
    // format (mime/codec/resolution) it choked on, the decoder name and the root cause.
    private String describe(PlaybackException e) {
        StringBuilder sb = new StringBuilder();
        try {
            if (e instanceof ExoPlaybackException) {
                ExoPlaybackException ee = (ExoPlaybackException) e;
                // Format details are added only for renderer errors that carry a format.
                if (ee.type == ExoPlaybackException.TYPE_RENDERER && ee.rendererFormat != null) {
                    Format f = ee.rendererFormat;
                    sb.append(f.sampleMimeType);
                    if (f.codecs != null) sb.append(' ').append(f.codecs);
                    if (f.width > 0) sb.append(' ').append(f.width).append('×').append(f.height);
                    if (f.channelCount > 0) sb.append(' ').append(f.channelCount).append("ch");
                }
            }
            String name = codecName(e);
            if (name != null) sb.append(" · ").append(name);
            // The deepest cause is found; its message is added only if it differs from the top
            // exception.
            Throwable root = e; while (root.getCause() != null) root = root.getCause();
            if (root != e && root.getMessage() != null) sb.append(" · ").append(root.getMessage());
        } catch (Throwable ignored) {}
        String s = sb.toString().trim();
        // Example: "video/hevc 3840×2160 · decoder name · root message", cut to 220 characters.
        return s.length() > 220 ? s.substring(0, 220) : s;
    }

    // Decoding, container-parsing and renderer failures, which libVLC may still handle.
    private boolean isVideoFailure(PlaybackException e) {
        int c = e.errorCode;
        // These error codes count as decode or container failures.
        if (c == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                || c == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                || c == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || c == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                || c == PlaybackException.ERROR_CODE_DECODING_FAILED
                || c == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || c == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED) return true;
        // Any other renderer error also qualifies, audio renderers included.
        return e instanceof ExoPlaybackException && ((ExoPlaybackException) e).type == ExoPlaybackException.TYPE_RENDERER;
    }

    // Is there any other (non-blacklisted) video decoder for this mime type?
    private boolean hasOtherVideoDecoder(String mime) {
        try {
            // The platform decoder list is queried directly, without secure or tunneled decoders,
            // and with no hardware or software ordering.
            List<MediaCodecInfo> ds = MediaCodecUtil.getDecoderInfos(mime, false, false);
            // Returns true as soon as one decoder is not blacklisted.
            for (MediaCodecInfo d : ds) if (!badDec.contains(d.name)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private boolean recover(PlaybackException e) {
        // Gives up once four automatic restarts have happened for this play().
        if (!(e instanceof ExoPlaybackException) || player == null || autoRetries >= 4) return false;
        ExoPlaybackException ee = (ExoPlaybackException) e;
        // Only renderer errors can be fixed by changing the decoder.
        if (ee.type != ExoPlaybackException.TYPE_RENDERER) return false;
        // The renderer index identifies whether the audio or the video renderer failed.
        int rt = player.getRendererType(ee.rendererIndex);
        String mime = ee.rendererFormat != null ? ee.rendererFormat.sampleMimeType : null;
        if (rt == C.TRACK_TYPE_AUDIO) {
            // Audio failure: retry once with FFmpeg when it supports the format.
            if (ffAudio || mime == null || !ffSupports(mime)) return false;
            // Set before the restart, so the codec selector hands this audio format to FFmpeg, and
            // a second audio failure is not retried.
            ffAudio = true;
        } else if (rt == C.TRACK_TYPE_VIDEO) {
            // Initialization failures are left to the rebuild path in onPlayerError.
            if (isInitFailure(e)) return false;
            String bad = codecName(e);
            // If the exception names no decoder, the one recorded at initialization is used.
            if (bad == null || bad.length() == 0) bad = curVideoDec;
            // badDec.add() failing means this decoder was already tried, which stops an endless
            // loop of restarts.
            if (bad == null || bad.length() == 0 || !badDec.add(bad) || mime == null || !hasOtherVideoDecoder(mime)) return false;
        } else {
            return false;
        }
        // Restarts only when a concrete change was made, either the FFmpeg flag or a newly
        // blacklisted decoder.
        restartHere();
        return true;
    }

    // Reload the same stream in place, keeping the exact playback position.
    private void restartHere() {
        // Counted before anything else, so recover() and blackCheck stop once four restarts are
        // reached.
        autoRetries++;
        long posMs = player != null ? player.getCurrentPosition() : 0;
        // Example: started at 60 s and failing at 125.4 s, the title reopens at 125.4 s.
        final double at = Math.max(curStart, posMs / 1000.0);
        emit("retry", JSONObject.quote("Autre décodeur…"));
        // The player is rebuilt so the codec selector runs again with the updated blacklist and
        // FFmpeg flag.
        try { lastPrefs = ""; curStart = at; startExo(curUrl, at, new JSONObject(curPrefs != null ? curPrefs : "{}")); }
        catch (Throwable t) { emit("error", JSONObject.quote(String.valueOf(t.getMessage()))); }
    }

}
