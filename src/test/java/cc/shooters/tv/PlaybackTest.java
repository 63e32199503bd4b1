/*
 * Plays media from the local server through the bridge and checks the ExoPlayer state it builds.
 * That state is read by reflection from the bridge's player and selector fields and from the
 * player's load control. The tests cover transport commands and prefs, an inline DASH manifest's
 * tracks, a decoder that cannot start, the vlc engine falling back to ExoPlayer, and the video box
 * bounds and ratio modes.
 */
package cc.shooters.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public class PlaybackTest extends Base {

    final List<String> requests = new CopyOnWriteArrayList<>();

    // Serves the bytes, noting each request's user agent and range.
    void serve(String path, byte[] body) {
        // Ignores any Range header and always sends the whole body with status 200.
        server.createContext(path, x -> {
            requests.add(x.getRequestHeaders().getFirst("User-Agent") + " " + x.getRequestHeaders().getFirst("Range"));
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
    }

    // A PCM WAV file of that many seconds, 8 kHz mono.
    static byte[] wav(int secs) {
        // 16000 bytes per second: 8000 samples of 2 bytes each. For example, 60 s gives 960000
        // data bytes after the 44-byte header.
        int n = 16000 * secs;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The fields are, in order: RIFF size 36+n, a 16-byte fmt chunk, PCM format 1, one
        // channel, 8000 Hz, byte rate 16000, block align 2, 16 bits, then the data chunk size n.
        // The samples stay zero, i.e. silence.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        return b.array();
    }

    ExoPlayer player() throws Exception { return (ExoPlayer) field("player").get(np); }

    // How much the player buffers before playback starts, read from its load control.
    long startBufferUs() throws Exception {
        // Follows three private fields by name, from the player into its load control's start
        // threshold in microseconds.
        Object o = player();
        for (String name : new String[]{"internalPlayer", "loadControl", "bufferForPlaybackUs"}) {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            o = f.get(o);
        }
        return (long) o;
    }

    DefaultTrackSelector.Parameters selection() throws Exception { return ((DefaultTrackSelector) field("selector").get(np)).getParameters(); }

    @Test
    public void playsAServedFileUnderTheWebUisControl() throws Exception {
        serve("/a.wav", wav(60));
        // Starts at 2 s with an agent, a height cap, audio and subtitle languages, and subtitles
        // on; the checks below expect each of these.
        np.play(url("/a.wav"), 2, "{\"ua\":\"Test/1\",\"maxHeight\":720,\"audioLang\":\"en\",\"subLang\":\"de\",\"subs\":true}");
        // info() is the tick's snapshot: wait until it holds the duration and the audio format.
        until(() -> { JSONObject o = new JSONObject(np.info()); return !events("playing").isEmpty() && o.optDouble("dur") > 0 && o.has("ac"); });
        String js = Events.js.toString();
        // Compares first occurrences in the script log, so the states must arrive as buffering,
        // then ready, then playing.
        assertTrue(js, js.indexOf("\"buffering\"") < js.indexOf("\"ready\"") && js.indexOf("\"ready\"") < js.indexOf("\"playing\""));
        JSONObject info = new JSONObject(np.info());
        assertEquals(60, info.getDouble("dur"), 0.01);
        assertTrue(info.getDouble("pos") >= 2);
        assertEquals("audio/raw", info.getString("ac"));
        assertEquals("exo", np.engine());
        assertTrue(requests.get(0).startsWith("Test/1 "));
        View box = root.getChildAt(0);
        assertEquals(View.VISIBLE, box.getVisibility());
        DefaultTrackSelector.Parameters sp = selection();
        assertEquals(720, sp.maxVideoHeight);
        assertEquals(List.of("en"), sp.preferredAudioLanguages);
        assertEquals(List.of("de"), sp.preferredTextLanguages);
        assertFalse(sp.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        // Expected to be true when abr is not asked for; the DASH test expects the opposite.
        assertTrue(sp.forceHighestSupportedBitrate);
        ExoPlayer pl = player();
        np.seek(30);
        until(() -> pl.getCurrentPosition() >= 30000);
        np.speed(1.5f);
        until(() -> pl.getPlaybackParameters().speed == 1.5f);
        np.pause();
        until(() -> !pl.getPlayWhenReady() && events("paused").size() > 0);
        np.toggle();
        until(pl::getPlayWhenReady);
        // Pausing the activity runs its onPause on this thread, so the player must be paused
        // without waiting on the looper.
        app.pause();
        assertFalse(pl.getPlayWhenReady());
        np.halt();
        until(() -> pl.getMediaItemCount() == 0);
        np.play(url("/a.wav"), 0, "{\"ua\":\"Test/2\"}");
        // A new play with a different agent must send a fresh request that carries Test/2.
        until(() -> requests.get(requests.size() - 1).startsWith("Test/2 "));
        np.play(url("/a.wav"), 0, "{\"buffer\":\"large\"}");
        // The large buffer is expected to wait for 5 s (5000000 µs) before starting, and a live
        // title for 1 s.
        until(() -> startBufferUs() == 5000000);
        // A live channel after a VOD title with the same prefs gets a player built for live.
        np.play(url("/a.wav"), 0, "{\"buffer\":\"large\",\"live\":true}");
        until(() -> startBufferUs() == 1000000);
        np.stop();
        until(() -> np.engine().isEmpty());
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("{}", np.info());
    }

    @Test
    public void inlineDashManifestPlaysWithItsTracksInThePanel() throws Exception {
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT60S\" minBufferTime=\"PT2S\"><Period>"
            + "<AdaptationSet mimeType=\"audio/mp4\" lang=\"en\"><Representation id=\"a\" codecs=\"ac-3\" bandwidth=\"192000\"><BaseURL>" + url("/a.mp4") + "</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\" lang=\"fr\"><Representation id=\"e\" codecs=\"ec-3\" bandwidth=\"256000\"><BaseURL>" + url("/e.mp4") + "</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet>"
            + "<AdaptationSet mimeType=\"text/vtt\" lang=\"de\"><Representation id=\"t\" bandwidth=\"100\"><BaseURL>" + url("/t.vtt") + "</BaseURL></Representation></AdaptationSet>"
            + "</Period></MPD>";
        // An empty URL, with the manifest passed inline in the prefs.
        np.play("", 0, new JSONObject().put("mpd", mpd).put("live", true).put("abr", true).toString());
        until(() -> !events("tracks").isEmpty());
        assertFalse(selection().forceHighestSupportedBitrate);
        // tracks waits on the UI thread, so call() runs it off the main thread while the looper
        // turns.
        JSONArray t = new JSONArray(call(np::tracks));
        assertEquals(3, t.length());
        assertEquals("AC3 en 192000", t.getJSONObject(0).getString("codec") + " " + t.getJSONObject(0).getString("lang") + " " + t.getJSONObject(0).getInt("br"));
        assertEquals("E-AC3 fr", t.getJSONObject(1).getString("codec") + " " + t.getJSONObject(1).getString("lang"));
        // The text set is the third adaptation set, so its group index g is 2. selectTrack(2, 0)
        // below picks it, which must add one override.
        assertEquals("text de 2", t.getJSONObject(2).getString("type") + " " + t.getJSONObject(2).getString("lang") + " " + t.getJSONObject(2).getInt("g"));
        np.disableText();
        until(() -> selection().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        np.selectTrack(2, 0);
        until(() -> !selection().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertEquals(1, selection().overrides.size());
        np.autoTrack("text");
        until(() -> selection().overrides.isEmpty());
    }

    // The device lists an AAC decoder that fails to start; the title is an ADTS AAC stream.
    void playThroughAFailingDecoder(String prefs) throws Exception {
        // Registers an AAC decoder in the shadow codec list and gives it a config whose callbacks
        // do nothing.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.aac.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build()).build());
        ShadowMediaCodec.addDecoder("c2.test.aac.decoder", new ShadowMediaCodec.CodecConfig(-1, -1, (in, out) -> {}));
        // 2000 frames of 207 bytes, each starting with the same 7-byte header, with zeros after
        // it.
        byte[] aac = new byte[207 * 2000];
        for (int o = 0; o < aac.length; o += 207) System.arraycopy(new byte[]{-1, -15, 0x50, (byte) 0x80, 0x19, (byte) 0xFF, (byte) 0xFC}, 0, aac, o, 7);
        serve("/a.aac", aac);
        np.play(url("/a.aac"), 5, prefs);
        until(() -> player() != null);
        ExoPlayer first = player();
        until(() -> !events("error").isEmpty());
        JSONObject e = new JSONObject(events("error").get(0));
        // The first error event must carry the decoder-init code and name, plus the failing
        // decoder's name in its detail.
        assertEquals(4001, e.getInt("code"));
        assertEquals("ERROR_CODE_DECODER_INIT_FAILED", e.getString("name"));
        assertTrue(e.getString("detail").contains("c2.test.aac.decoder"));
        // The failure must have led to a new player instance.
        assertNotSame(first, player());
        // Exactly two requests are expected to have gone out without a Range header.
        assertEquals(2, requests.stream().filter(r -> r.endsWith(" null")).count());
    }

    @Test
    public void decoderThatCannotStartRebuildsOnceThenTriesLibVlcThenEndsInAnError() throws Exception {
        playThroughAFailingDecoder("{}");
        // Video on demand: a single retry event announcing software decoding is expected before
        // the final error.
        assertEquals(List.of("\"Décodage logiciel…\""), events("retry"));
    }

    @Test
    public void liveDecoderFailureEndsWithoutLibVlc() throws Exception {
        playThroughAFailingDecoder("{\"live\":true}");
        // For a live title, no retry event may appear.
        assertTrue(events("retry").isEmpty());
    }

    @Test
    public void vlcEngineFallsBackToExoPlayer() throws Exception {
        serve("/a.wav", wav(5));
        // Without libVLC's native library here, its loader's exit is vetoed in Base, and the
        // bridge is expected to play through ExoPlayer instead.
        np.play(url("/a.wav"), 0, "{\"engine\":\"vlc\"}");
        until(() -> !events("playing").isEmpty());
        assertEquals("exo", np.engine());
    }

    @Test
    public void videoBoxTakesItsBoundsAndTheRatioSizesTheSurface() throws Exception {
        serve("/a.wav", wav(5));
        np.play(url("/a.wav"), 0, "{}");
        ViewGroup box = (ViewGroup) root.getChildAt(0);
        // Robolectric's WebView has no engine to take a frame: it is given the screen's, as on a device.
        Field right = View.class.getDeclaredField("mRight"), bottom = View.class.getDeclaredField("mBottom");
        right.setAccessible(true);
        bottom.setAccessible(true);
        right.setInt(web, root.getWidth());
        bottom.setInt(web, root.getHeight());
        // The arguments are x, y, width and height as fractions. On a 1000x800 root, for example,
        // the box is expected to be 500x400 with a left margin of 500 and a top margin of 200.
        np.bounds(0.5, 0.25, 0.5, 0.5);
        until(() -> box.getWidth() == root.getWidth() / 2);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) box.getLayoutParams();
        assertEquals(root.getHeight() / 2, lp.height);
        assertEquals(root.getWidth() / 2, lp.leftMargin);
        assertEquals(Math.round(root.getHeight() * 0.25), lp.topMargin);
        // Sets a 16:9 video size so each mode has a ratio to fit.
        field("vw").setInt(np, 1600);
        field("vh").setInt(np, 900);
        int cw = box.getWidth(), ch = box.getHeight();
        View hw = box.getChildAt(0);
        // For a 500x400 box: fit gives 500x281.25, fill 711.1x400, stretch 500x400 and 4:3
        // 500x375, each within 1 pixel.
        for (Object[] m : new Object[][]{{"fit", cw, cw * 9 / 16f}, {"fill", ch * 16 / 9f, ch}, {"stretch", cw, ch}, {"4:3", cw, cw * 3 / 4f}}) {
            np.ratio((String) m[0]);
            // Runs the looper once so the posted layout change is applied before the checks.
            until(() -> true);
            assertEquals((String) m[0], ((Number) m[1]).floatValue(), hw.getLayoutParams().width, 1);
            assertEquals((String) m[0], ((Number) m[2]).floatValue(), hw.getLayoutParams().height, 1);
        }
    }
}
