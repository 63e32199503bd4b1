/*
 * Checks what launching the activity sets up: the WebView loads the ui_url string with JavaScript
 * on, np reports available() with a non-empty deviceName(), and root holds a FrameLayout around a
 * SurfaceView, then a TextureView, with its first three children all GONE. After the activity is
 * destroyed, a reqH call must leave Events.js empty.
 */
package cc.shooters.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

public class StartTest extends Base {

    @Test
    public void launcherStartLoadsTheWebUiWithTheBridge() throws Exception {
        assertEquals(app.get().getString(R.string.ui_url), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(np.available());
        assertFalse(np.deviceName().isEmpty());
        assertTrue(((FrameLayout) root.getChildAt(0)).getChildAt(0) instanceof SurfaceView);
        assertTrue(root.getChildAt(1) instanceof TextureView);
        for (int i = 0; i < 3; i++) assertEquals(View.GONE, root.getChildAt(i).getVisibility());
        // Once the activity is destroyed, the bridge sends the web UI nothing more.
        app.pause().stop().destroy();
        np.reqH("1", "http://127.0.0.1/", "GET", "", "", "");
        until(() -> true);
        assertTrue(Events.js.isEmpty());
    }
}
