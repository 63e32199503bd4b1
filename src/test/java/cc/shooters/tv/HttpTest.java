/*
 * Exercises the bridge's HTTP calls against an echo handler on the local server. Each answer
 * arrives as an "http" event carrying id, status and body, and body() waits for the event with a
 * given id.
 */
package cc.shooters.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class HttpTest extends Base {

    /**
     * Records what the handler received, so a test can check that no request was made at all.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();

    // Answers 201 with the request's method, body and user agent.
    @Before
    public void echo() {
        server.createContext("/echo", x -> {
            String s = x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8") + " " + x.getRequestHeaders().getFirst("User-Agent");
            seen.add(s);
            // The declared length is the character count, which matches the byte count only
            // because every body here is ASCII.
            x.sendResponseHeaders(201, s.length());
            x.getResponseBody().write(s.getBytes("UTF-8"));
            x.close();
        });
    }

    String body(String id) throws Exception {
        until(() -> events("http").stream().anyMatch(e -> e.contains("\"id\":\"" + id + "\"")));
        for (String e : events("http")) {
            JSONObject o = new JSONObject(e);
            if (o.getString("id").equals(id)) return o.getInt("status") + " " + o.getString("body");
        }
        return null;
    }

    @Test
    public void requestsGiveTheServersStatusAndBodyWithTheUserAgent() throws Exception {
        np.req("1", url("/echo"), "POST", "{\"a\":1}");
        np.reqUa("2", url("/echo"), "GET", "", "Agent/2");
        // With no agent given, req sends the app's default agent. A GET sends an empty body, hence
        // the two spaces.
        assertEquals("201 POST {\"a\":1} XUI-TV/2.0 (Linux; Android TV)", body("1"));
        assertEquals("201 GET  Agent/2", body("2"));
        np.req("5", url("/none"), "GET", "");
        assertTrue(body("5").startsWith("404 <h1>404 Not Found</h1>"));
    }

    @Test
    public void extraHeadersAreSentToYouTubeOnly() throws Exception {
        // The URL is not a YouTube one, so no request is expected: status 0, an empty body, and
        // the handler never runs.
        np.reqH("3", url("/echo"), "GET", "", "", "{\"X-Test\":\"1\"}");
        assertEquals("0 ", body("3"));
        assertTrue(seen.isEmpty());
    }

    @Test
    public void setUaIsUsedByLaterRequestsUnlessEmptyOrTooLong() throws Exception {
        // The empty agent and the 151-character agent are expected to be ignored, leaving Test/4
        // in use.
        np.setUa("Test/4");
        np.setUa("");
        np.setUa("x".repeat(151));
        np.req("4", url("/echo"), "GET", null);
        assertEquals("201 GET  Test/4", body("4"));
    }
}
