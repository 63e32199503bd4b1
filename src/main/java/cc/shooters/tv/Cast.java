/*
 * Finds network media renderers by sending one SSDP M-SEARCH and fetching each responder's
 * description, then drives the chosen renderer with AVTransport SOAP calls. scan() replaces the
 * shared devs list and resets sel under the devs lock. play(), cmd() and state() all read their
 * target through target() under that same lock, so a scan must have found something first:
 * otherwise play() reports "no device", cmd() does nothing and state() returns "{}". The first
 * play() starts a poll thread that calls state() every second until the renderer stops or close()
 * runs. Network work runs on new threads, except state(), which blocks its caller for two SOAP
 * round trips.
 */
package cc.shooters.tv;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/* Casting to the DLNA/UPnP AV media renderers (TVs) of the local network:
   SSDP discovery, then AVTransport SOAP actions on the chosen renderer.
   Events reach the web UI through NativePlayer.castEmit(): "castList"
   (an array of {i, name}), "castState" (as state()) and "castError". */
class Cast {

    /**
     * Used three ways: as the M-SEARCH search target, inside the SOAPACTION header, and as the
     * namespace of each action element.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    // SSDP address; the "ssdp" key of the app's prefs points it at another host:port.
    private static final String SSDP = "239.255.255.250:1900";
    private final Activity act;
    private final NativePlayer np;
    // Renderers found by the last scan: {name, AVTransport control URL}.
    private final List<String[]> devs = new ArrayList<>();
    /**
     * Index of the target in devs. Each scan resets it to 0, and target() clamps it to the last
     * entry.
     */
    private volatile int sel = 0;
    /**
     * active holds from the first successful play() until poll() sees a stopped renderer or
     * close() runs; it gates both starting the poll thread and the SOAP queries in state(). closed
     * only ends polling, and nothing sets it back to false.
     */
    private volatile boolean active = false, closed = false;

    Cast(Activity a, NativePlayer p) { act = a; np = p; }

    // M-SEARCH for AVTransport renderers; each answer's LOCATION gives the
    // device description, read for its name and control URL.
    void scan() {
        // The scan runs on its own thread because it listens for about three seconds. found and
        // seen stay local to that thread, and devs is swapped only at the end, so readers never
        // see a half-built list.
        new Thread(new Runnable() { public void run() {
            List<String[]> found = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            DatagramSocket s = null;
            try {
                // The pref is split on ":" into host and port. A value without a port, or an IPv6
                // literal, throws here, and the scan then ends with an empty list. The HOST header
                // below keeps the standard address even when the packet is sent elsewhere.
                String[] hp = act.getSharedPreferences("xui_dev", Context.MODE_PRIVATE).getString("ssdp", SSDP).split(":");
                byte[] q = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + AVT + "\r\n\r\n").getBytes("UTF-8");
                s = new DatagramSocket();
                s.send(new DatagramPacket(q, q.length, InetAddress.getByName(hp[0]), Integer.parseInt(hp[1])));
                // One buffer serves every answer. A datagram longer than 4096 bytes is cut short,
                // which can drop its LOCATION header.
                byte[] buf = new byte[4096];
                long end = System.currentTimeMillis() + 3000;
                // Each receive gets only the time still left as its timeout. For example, an
                // answer at 2400 ms leaves 600 ms for the next one. left is always above 0 here,
                // which matters because a timeout of 0 would block forever.
                for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                    DatagramPacket pk = new DatagramPacket(buf, buf.length);
                    s.setSoTimeout((int) left);
                    try { s.receive(pk); } catch (SocketTimeoutException e) { break; }
                    // The (?im) flags make the match case-insensitive and let ^ match at the start
                    // of each header line. The URL runs up to the first whitespace.
                    Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(new String(pk.getData(), 0, pk.getLength(), "UTF-8"));
                    // Answers with no LOCATION, or with one already seen, are skipped, so a
                    // renderer that answers several times is fetched only once.
                    if (!m.find() || !seen.add(m.group(1))) continue;
                    try {
                        URL loc = new URL(m.group(1));
                        String xml = read(loc.openConnection().getInputStream());
                        // The first <service> block that mentions AVTransport supplies the control
                        // URL. That URL is resolved against LOCATION, so a relative path such as
                        // /ctl becomes absolute on the same host and port. friendlyName is taken
                        // from the first match anywhere in the description.
                        Matcher sv = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(xml);
                        while (sv.find()) {
                            if (!sv.group(1).contains("AVTransport")) continue;
                            found.add(new String[]{tag(xml, "friendlyName"), new URL(loc, tag(sv.group(1), "controlURL")).toString()});
                            break;
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Throwable ignored) {
            } finally { if (s != null) s.close(); }
            JSONArray a = new JSONArray();
            synchronized (devs) {
                // Swapping the list and resetting sel share a lock with target() and select, so an
                // index picked from an older list is discarded. The JSON is built inside the lock
                // so its indices match the stored list.
                devs.clear(); devs.addAll(found); sel = 0;
                try { for (int i = 0; i < devs.size(); i++) a.put(new JSONObject().put("i", i).put("name", devs.get(i)[0])); } catch (Exception ignored) {}
            }
            np.castEmit("castList", a.toString());
        }}).start();
    }

    // Send a title to the target renderer: SetAVTransportURI with its
    // DIDL-Lite metadata, Play, then Seek to pos.
    void play(final String url, final String mime, final String title, final String sub, final String lang, final double pos) {
        new Thread(new Runnable() { public void run() {
            // The target is read once, so a scan or select during these calls does not redirect
            // them.
            String[] d = target();
            if (d == null) { np.castEmit("castError", JSONObject.quote("no device")); return; }
            try {
                // Every value goes through esc(), and the whole DIDL is escaped again when it is
                // placed inside CurrentURIMetaData. A title "Film & co" therefore becomes Film
                // &amp; co in the DIDL and Film &amp;amp; co in the SOAP body. The caption element
                // is added only for a non-empty sub, and xml:lang only for a non-empty lang.
                String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                    + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:sec=\"http://www.sec.co.kr/\">"
                    + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + esc(title) + "</dc:title>"
                    + "<upnp:class>object.item.videoItem</upnp:class>"
                    + "<res protocolInfo=\"http-get:*:" + esc(mime) + ":*\">" + esc(url) + "</res>"
                    + (sub == null || sub.length() == 0 ? "" : "<sec:CaptionInfoEx sec:type=\"srt\""
                        + (lang == null || lang.length() == 0 ? "" : " xml:lang=\"" + esc(lang) + "\"") + ">" + esc(sub) + "</sec:CaptionInfoEx>")
                    + "</item></DIDL-Lite>";
                // The URI must be set before Play, and Seek only comes after Play. A pos of 1
                // second or less skips Seek, so a start at 0 or 0.8 plays from the beginning. If
                // any step throws, the rest is skipped and castError is emitted.
                soap(d, "SetAVTransportURI", "<CurrentURI>" + esc(url) + "</CurrentURI><CurrentURIMetaData>" + esc(didl) + "</CurrentURIMetaData>");
                soap(d, "Play", "<Speed>1</Speed>");
                if (pos > 1) soap(d, "Seek", seekTo(pos));
                if (!active) { active = true; poll(); }
            } catch (Throwable e) { np.castEmit("castError", JSONObject.quote(String.valueOf(e.getMessage()))); }
        }}).start();
    }

    // Transport commands on the target renderer; "select" picks it in the
    // scan's list (the first one until then).
    void cmd(String op, double arg) {
        final String action, args;
        // A null op becomes "" and falls through to default, which does nothing.
        switch (op == null ? "" : op) {
            // select only changes sel and makes no network call. An index outside the list is
            // ignored, and a fraction such as 1.7 is truncated to 1.
            case "select": synchronized (devs) { if (arg >= 0 && arg < devs.size()) sel = (int) arg; } return;
            case "pause": action = "Pause"; args = ""; break;
            case "resume": action = "Play"; args = "<Speed>1</Speed>"; break;
            case "seek": action = "Seek"; args = seekTo(arg); break;
            case "stop": action = "Stop"; args = ""; break;
            default: return;
        }
        // The target is resolved on the caller's thread. With no devices the command is dropped
        // silently, unlike play(), which reports castError.
        final String[] d = target();
        if (d == null) return;
        // Each command gets its own thread, so two commands sent quickly may reach the renderer in
        // either order.
        new Thread(new Runnable() { public void run() {
            try { soap(d, action, args); }
            catch (Throwable e) { np.castEmit("castError", JSONObject.quote(String.valueOf(e.getMessage()))); }
        }}).start();
    }

    // {name, state, pos, dur} of the target renderer; transport and position
    // are asked while a cast plays.
    String state() {
        // Runs on the caller's thread and can block for up to two SOAP timeouts.
        String[] d = target();
        if (d == null) return "{}";
        JSONObject o = new JSONObject();
        try {
            o.put("name", d[0]);
            // Without an active cast only the name is reported, and no request is made.
            if (active) {
                // A failing query is swallowed, and the object keeps the fields already put. For
                // example, it holds only name and state if GetPositionInfo fails.
                o.put("state", tag(soap(d, "GetTransportInfo", ""), "CurrentTransportState"));
                String pi = soap(d, "GetPositionInfo", "");
                // RelTime and TrackDuration are H:MM:SS strings. secs() turns 0:10:00 into 600.0,
                // and an empty or non-numeric value into 0.
                o.put("pos", secs(tag(pi, "RelTime"))); o.put("dur", secs(tag(pi, "TrackDuration")));
            }
        } catch (Throwable ignored) {}
        return o.toString();
    }

    /**
     * Only stops polling at its next check. No Stop action is sent to the renderer.
     */
    void close() { closed = true; active = false; }

    // While a cast plays, report its state when it changes; it ends once the
    // renderer has stopped.
    private void poll() {
        new Thread(new Runnable() { public void run() {
            // last starts empty, and state() never returns "", so the first state is always
            // emitted.
            String last = "";
            while (active && !closed) {
                String s = state();
                if (!s.equals(last)) { last = s; np.castEmit("castState", s); }
                // The stop check runs after the emit, so the event that reports STOPPED or
                // NO_MEDIA_PRESENT is still sent. A paused renderer keeps the loop running.
                if (s.contains("\"STOPPED\"") || s.contains("\"NO_MEDIA_PRESENT\"")) active = false;
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
        }}).start();
    }

    /**
     * Returns null when the list is empty. A sel past the end picks the last device.
     */
    private String[] target() {
        synchronized (devs) { return devs.isEmpty() ? null : devs.get(Math.min(sel, devs.size() - 1)); }
    }

    // One AVTransport action; a SOAP fault or an HTTP error is thrown with
    // the renderer's error description.
    private static String soap(String[] d, String action, String args) throws IOException {
        // Each action opens a new connection, which is disconnected in finally.
        HttpURLConnection c = (HttpURLConnection) new URL(d[1]).openConnection();
        try {
            c.setConnectTimeout(4000); c.setReadTimeout(6000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // Carries the quoted type#action, for example the service type followed by #Play.
            c.setRequestProperty("SOAPACTION", "\"" + AVT + "#" + action + "\"");
            c.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + AVT + "\"><InstanceID>0</InstanceID>" + args
                + "</u:" + action + "></s:Body></s:Envelope>").getBytes("UTF-8"));
            // Codes of 400 and above read the error stream, where a SOAP fault carries
            // errorDescription. Any code other than 200, including another 2xx, throws text such
            // as "Play: 500 " followed by that description.
            int code = c.getResponseCode();
            String text = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code != 200) throw new IOException(action + ": " + code + " " + tag(text, "errorDescription"));
            return text;
        } finally { c.disconnect(); }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream may return null; that case reads as "".
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The stream is closed even when a read fails. Bytes are decoded only at the end, so a
        // UTF-8 character split across two reads stays whole.
        try { for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n); } finally { in.close(); }
        return bo.toString("UTF-8");
    }

    // Text of the first <name> element (any namespace prefix), "" if none.
    private static String tag(String xml, String name) {
        // name is put into the pattern unescaped, so it must be a plain element name. The optional
        // group lets attributes follow the name, but <friendlyNameX> does not match. For example,
        // tag("<u:RelTime>0:01:30</u:RelTime>", "RelTime") gives "0:01:30". A self-closing element
        // is not matched.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String esc(String s) {
        // & is replaced first, because replacing it later would turn the &lt; just made into
        // &amp;lt;. Apostrophes are left as they are; every use here is element text or a
        // double-quoted attribute.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Seek arguments for a position in seconds.
    private static String seekTo(double sec) {
        // Negative values clamp to 0 and fractions are dropped. For example, 3725.9 becomes 3725:
        // 3725/3600 = 1, 3725/60%60 = 2 and 3725%60 = 5, giving 1:02:05. Hours are not
        // zero-padded.
        long t = (long) Math.max(0, sec);
        return String.format("<Unit>REL_TIME</Unit><Target>%d:%02d:%02d</Target>", t / 3600, t / 60 % 60, t % 60);
    }

    private static double secs(String hms) {
        double t = 0;
        // Each field multiplies the running total by 60, so "1:02:05.5" gives (1*60+2)*60+5.5 =
        // 3725.5. Any part that fails to parse makes the whole result 0.
        try { for (String p : hms.split(":")) t = t * 60 + Double.parseDouble(p); } catch (Exception e) { return 0; }
        return t;
    }
}
