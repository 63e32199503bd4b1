/*
 * Runs casting end to end against a local stub renderer, reached by writing the ssdp pref before
 * each scan. One test walks through scan, cast, pause, seek, state and stop. The other scans with
 * nothing answering and expects an empty list, a castError and an empty state.
 */
package cc.shooters.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import org.json.JSONObject;
import org.junit.Test;

import stubs.DlnaRenderer;

public class CastTest extends Base {

    /**
     * Cast reads this pref at every scan, so the M-SEARCH goes to the loopback port. commit()
     * writes it synchronously, before castScan runs.
     */
    void ssdp(int port) { app.get().getSharedPreferences("xui_dev", 0).edit().putString("ssdp", "127.0.0.1:" + port).commit(); }

    @Test
    public void castsToTheRendererTheScanFinds() throws Exception {
        DlnaRenderer tv = new DlnaRenderer(0);
        try {
            ssdp(tv.port);
            np.castScan();
            until(() -> !events("castList").isEmpty());
            assertEquals("[{\"i\":0,\"name\":\"Stub TV\"}]", events("castList").get(0));
            np.castTo("http://127.0.0.1/film.mp4", "video/mp4", "Film & co", "http://127.0.0.1/film.srt", "fr", 90);
            until(() -> events("castState").stream().anyMatch(s -> s.contains("\"PLAYING\"")));
            // castTo was given 90 s, so a position of at least 90 shows that Seek followed Play.
            assertTrue(tv.position() >= 90);
            assertEquals("http://127.0.0.1/film.mp4", tv.uri);
            // The title's & must arrive escaped once in the metadata, the protocolInfo must come
            // from the mime type, and the caption URL must carry its language.
            assertTrue(tv.meta, tv.meta.contains("<dc:title>Film &amp; co</dc:title>") && tv.meta.contains("http-get:*:video/mp4:*")
                && tv.meta.contains("xml:lang=\"fr\">http://127.0.0.1/film.srt<"));
            np.castCmd("pause", 0);
            until(() -> "PAUSED_PLAYBACK".equals(tv.state));
            np.castCmd("seek", 600);
            until(() -> tv.position() == 600);
            // By now the cast is active, so castState queries the renderer and reports its name,
            // state, position and duration.
            JSONObject st = new JSONObject(np.castState());
            assertEquals("Stub TV", st.getString("name"));
            assertEquals("PAUSED_PLAYBACK", st.getString("state"));
            assertEquals(600, st.getDouble("pos"), 0);
            assertEquals(3600, st.getDouble("dur"), 0);
            np.castCmd("stop", 0);
            until(() -> events("castState").stream().anyMatch(s -> s.contains("\"STOPPED\"")));
        } finally { tv.close(); }
    }

    @Test
    public void castWithNoRendererAnsweringIsAnError() throws Exception {
        // The socket is bound and then closed to obtain a port where nothing listens. The M-SEARCH
        // goes unanswered, and the scan publishes [] after its full listen window.
        DatagramSocket none = new DatagramSocket();
        ssdp(none.getLocalPort());
        none.close();
        np.castScan();
        until(() -> !events("castList").isEmpty());
        assertEquals("[]", events("castList").get(0));
        // With an empty list, castTo emits castError, and castState has no target, so it returns
        // "{}".
        np.castTo("http://127.0.0.1/film.mp4", "video/mp4", "Film", "", "", 0);
        until(() -> !events("castError").isEmpty());
        assertEquals("{}", np.castState());
    }
}
