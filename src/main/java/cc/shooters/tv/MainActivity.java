package cc.shooters.tv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

/* The start: the web UI's WebView over the video views (the box with
   ExoPlayer's SurfaceView, libVLC's TextureView and a black mask), with
   NativePlayer registered on it as the JavaScript bridge. */
public class MainActivity extends Activity {

    private NativePlayer bridge;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        FrameLayout box = new FrameLayout(this);
        SurfaceView hw = new SurfaceView(this);
        box.addView(hw);
        TextureView texture = new TextureView(this);
        View mask = new View(this);
        mask.setBackgroundColor(Color.BLACK);
        // The video views start hidden: NativePlayer shows them.
        for (View v : new View[]{box, texture, mask}) { v.setVisibility(View.GONE); root.addView(v); }
        // Added last, so it draws above the video views and is root's child 3, where the tests
        // look for it. Its transparent background lets the video below show through.
        WebView web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        root.addView(web);
        setContentView(root);
        bridge = new NativePlayer(this, web, texture, box, hw, mask);
        // Registered before loadUrl, so the first page already sees the NativePlayer object.
        web.addJavascriptInterface(bridge, "NativePlayer");
        web.loadUrl(getString(R.string.ui_url));
    }

    @Override
    protected void onPause() { super.onPause(); bridge.onPause(); }

    @Override
    protected void onDestroy() { bridge.destroy(); super.onDestroy(); }
}
