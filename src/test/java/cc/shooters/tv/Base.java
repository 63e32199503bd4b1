package cc.shooters.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/* The app as the launcher starts it: MainActivity built by Robolectric, the
   bridge taken from its WebView, and the window.onNative(type, data) calls
   that the bridge evaluates there. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Base.Events.class)
public abstract class Base {

    @Implements(WebView.class)
    public static class Events extends ShadowWebView {
        /**
         * Static and cleared before each test. It is copy-on-write because the test thread reads
         * it while other threads may add scripts.
         */
        static final List<String> js = new CopyOnWriteArrayList<>();
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> cb) { js.add(script); super.evaluateJavascript(script, cb); }
    }

    // libVLC's loader calls System.exit when its native library is missing, as
    // on the JVM: the host vetoes that exit so that the app's own fallback runs.
    static {
        // Every other permission check passes; only an exit with an org.videolan frame on the
        // stack is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) {
                for (StackTraceElement e : new Throwable().getStackTrace())
                    if (e.getClassName().startsWith("org.videolan.")) throw new SecurityException("exit from libVLC");
            }
        });
    }

    ActivityController<MainActivity> app;
    ViewGroup root;
    WebView web;
    NativePlayer np;
    HttpServer server;

    @Before
    public void start() throws Exception {
        Events.js.clear();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        root = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        // Child 3 is the WebView, which MainActivity adds after the three video views.
        web = (WebView) root.getChildAt(3);
        np = (NativePlayer) shadowOf(web).getJavascriptInterface("NativePlayer");
        // Port 0 picks a free port, and url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void end() { server.stop(0); }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    // The bridge's own state, where no call of the web UI shows it.
    static Field field(String name) throws Exception {
        Field f = NativePlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // A bridge call that waits for the UI thread, made as the web UI makes it: off the main thread.
    static <T> T call(Callable<T> c) throws Exception {
        // The call runs on another thread while this one pumps the main looper. Made from this
        // thread, a call that waits for the UI thread would never return.
        FutureTask<T> t = new FutureTask<>(c);
        new Thread(t).start();
        until(t::isDone);
        return t.get();
    }

    // Data of each event of that type, as the JavaScript literal handed to onNative.
    static List<String> events(String type) {
        List<String> out = new ArrayList<>();
        // For window.onNative&&window.onNative("castList",[]) the data is "[]", with the closing
        // parenthesis dropped.
        String head = "window.onNative&&window.onNative(\"" + type + "\",";
        for (String s : Events.js) if (s.startsWith(head)) out.add(s.substring(head.length(), s.length() - 1));
        return out;
    }

    // Runs the main looper (and its clock) at least once, until the condition holds.
    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // A do-while, so the looper runs at least once even when the condition already holds;
        // until(() -> true) relies on this.
        do {
            if (System.currentTimeMillis() > end) fail("timed out; events: " + Events.js);
            // Moves Robolectric's clock forward 20 ms, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        } while (!done.call());
    }
}
