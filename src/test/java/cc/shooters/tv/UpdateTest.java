/*
 * Exercises installUpdate against the local test server and checks the events posted under
 * "update". A file: URL ends in an error event. An APK whose first answer is cut must be fetched
 * by HEAD, a full GET and a ranged GET, must report progress and "done", and must then open the
 * unknown-sources settings screen and post "perm". Once installs are permitted, retryInstall leads
 * to an installer session whose failure arrives as error:install, and a server that answers the
 * resume with 200 must give error:norange.
 */
package cc.shooters.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class UpdateTest extends Base {

    @Test
    public void updateIsDownloadedResumedAfterACutAndCommittedOnceInstallsArePermitted() throws Exception {
        np.installUpdate("file:///update.apk");
        until(() -> events("update").stream().anyMatch(e -> e.startsWith("\"error:")));

        byte[] apk = new byte[300000];
        new Random(1).nextBytes(apk);
        List<String> ranges = new CopyOnWriteArrayList<>();
        // The first answer is cut halfway; a ranged one gives the rest.
        server.createContext("/u.apk", x -> {
            String r = x.getRequestHeaders().getFirst("Range");
            ranges.add(x.getRequestMethod() + " " + r);
            // A Range such as bytes=150000- becomes 150000 by dropping every non-digit, which
            // works only for open-ended ranges.
            int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
            if (r != null) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            x.sendResponseHeaders(r == null ? 200 : 206, x.getRequestMethod().equals("HEAD") ? -1 : apk.length - from);
            // Without Range the headers promise 300000 bytes but only 150000 are written, so the
            // download stops short and has to resume at 150000.
            if (!x.getRequestMethod().equals("HEAD")) x.getResponseBody().write(apk, from, r == null ? apk.length / 2 : apk.length - from);
            x.close();
        });
        np.installUpdate(url("/u.apk"));
        until(() -> events("update").contains("\"perm\""));
        assertEquals(List.of("HEAD null", "GET null", "GET bytes=150000-"), ranges);
        assertTrue(events("update").get(1).startsWith("\"p:"));
        assertTrue(events("update").contains("\"done\""));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.get()).getNextStartedActivity().getAction());

        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
        np.retryInstall();
        PackageInstaller pi = app.get().getPackageManager().getPackageInstaller();
        // The first session of the app's installer is taken as the one the retry opened; its id
        // lets the shadow mark it failed.
        int sid = pi.getMySessions().get(0).getSessionId();
        until(() -> true);
        // The installer's answer to the commit reaches the app: a failure is reported.
        shadowOf(pi).setSessionFails(sid);
        until(() -> events("update").stream().anyMatch(e -> e.startsWith("\"error:install")));
    }

    @Test
    public void aResumeThatTheServerAnswersInFullEndsInAnError() throws Exception {
        server.createContext("/u.apk", x -> {
            // The header promises 1000 bytes but only 500 are sent and any Range is ignored, so
            // the resume also gets a plain 200 instead of 206.
            x.sendResponseHeaders(200, 1000);
            x.getResponseBody().write(new byte[500]);
            x.close();
        });
        np.installUpdate(url("/u.apk"));
        until(() -> events("update").contains("\"error:norange\""));
    }
}
