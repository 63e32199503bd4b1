/* Stand-in for a DLNA/UPnP AV media renderer (a TV) on the local network, so
   that Cast can run here: it answers SSDP M-SEARCH on a UDP port of 127.0.0.1,
   serves its device description over HTTP on the same port number, and carries
   out the AVTransport actions on its own state, printing each one.
   Start: java stubs/DlnaRenderer.java PORT */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaRenderer {

    public final int port;
    public volatile String uri = "", meta = "", state = "NO_MEDIA_PRESENT";
    private double pos = 0;
    private long since = 0;
    private final DatagramSocket udp;
    private final HttpServer http;

    public static void main(String[] a) throws Exception { new DlnaRenderer(Integer.parseInt(a[0])); }

    public DlnaRenderer(int port) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(port, lo);
        this.port = udp.getLocalPort();
        http = HttpServer.create(new InetSocketAddress(lo, this.port), 0);
        // The description lists /rc for RenderingControl, but no handler serves it, so requests
        // there get the HTTP server's 404, unlike a real renderer.
        http.createContext("/desc.xml", x -> answer(x, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>Stub TV</friendlyName><serviceList>"
            + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><controlURL>/rc</controlURL></service>"
            + "<service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/avt</controlURL></service>"
            + "</serviceList></device></root>"));
        http.createContext("/avt", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String action = x.getRequestHeaders().getFirst("SOAPACTION").replaceAll(".*#|\"", "");
            System.out.println("DlnaRenderer: " + action);
            String out = act(action, body);
            if (out == null) answer(x, 500, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault><detail>"
                + "<UPnPError><errorCode>701</errorCode><errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
            else answer(x, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
                + out + "</u:" + action + "Response></s:Body></s:Envelope>");
        });
        http.start();
        Thread t = new Thread(this::ssdp);
        t.setDaemon(true);
        t.start();
        System.out.println("DlnaRenderer on 127.0.0.1:" + this.port);
    }

    public void close() { udp.close(); http.stop(0); }

    public synchronized double position() { return "PLAYING".equals(state) ? pos + (System.currentTimeMillis() - since) / 1000.0 : pos; }

    private synchronized String act(String action, String body) {
        switch (action) {
            case "SetAVTransportURI":
                uri = unescape(arg(body, "CurrentURI")); meta = unescape(arg(body, "CurrentURIMetaData"));
                state = "STOPPED"; pos = 0; return "";
            case "Play":
                if (uri.isEmpty()) return null;
                if (!"PLAYING".equals(state)) { since = System.currentTimeMillis(); state = "PLAYING"; } return "";
            case "Pause":
                if (!"PLAYING".equals(state)) return null;
                pos = position(); state = "PAUSED_PLAYBACK"; return "";
            case "Seek":
                if (uri.isEmpty()) return null;
                // Seek reads only Target as h:mm:ss and ignores the Unit argument that the UPnP
                // AVTransport Seek action carries.
                pos = seconds(arg(body, "Target")); since = System.currentTimeMillis(); return "";
            case "Stop":
                state = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED"; pos = 0; return "";
            case "GetTransportInfo":
                return "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetPositionInfo":
                // TrackDuration is fixed at 1:00:00 for any loaded URI, rather than the media's
                // real length.
                return "<Track>1</Track><TrackDuration>" + hms(uri.isEmpty() ? 0 : 3600) + "</TrackDuration><TrackURI>" + uri.replace("&", "&amp;").replace("<", "&lt;")
                    + "</TrackURI><RelTime>" + hms(position()) + "</RelTime>";
            default: return null;
        }
    }

    // Answers each M-SEARCH for a renderer with the description's LOCATION.
    private void ssdp() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String q = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!q.startsWith("M-SEARCH") || !q.matches("(?s).*ST: *(ssdp:all|urn:schemas-upnp-org:(service:AVTransport|device:MediaRenderer):1).*")) continue;
                // The reply always carries the AVTransport ST, even when the search was for
                // ssdp:all or the MediaRenderer device, whereas UPnP devices answer with the
                // searched target.
                byte[] r = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:" + port + "/desc.xml\r\n"
                    + "SERVER: stub UPnP/1.0\r\nST: urn:schemas-upnp-org:service:AVTransport:1\r\nUSN: uuid:stub-tv::urn:schemas-upnp-org:service:AVTransport:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) { if (udp.isClosed()) return; }
        }
    }

    private static void answer(com.sun.net.httpserver.HttpExchange x, int code, String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static String hms(double sec) {
        long t = (long) sec;
        return String.format("%d:%02d:%02d", t / 3600, t / 60 % 60, t % 60);
    }

    private static double seconds(String hms) {
        double t = 0;
        for (String p : hms.trim().split(":")) t = t * 60 + Double.parseDouble(p);
        return t;
    }
}
