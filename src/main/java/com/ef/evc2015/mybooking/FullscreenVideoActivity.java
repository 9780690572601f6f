/*
 * Shows the page named by the pageUrl extra in a WebView and lets it play video full screen. When
 * the page asks for a custom view, FullscreenChromeClient places it in videoContainer over the
 * page, hides the top bar and forces landscape. When the page leaves full screen, the client
 * undoes those steps. onConfigurationChanged switches the window's fullscreen flags as the
 * orientation changes.
 */
package com.ef.evc2015.mybooking;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ef.evc2015.R;
import com.ef.evc2015.utils.DeviceSupport;

public class FullscreenVideoActivity extends AppCompatActivity {
    private static final String TAG = "FullscreenVideoActivity";

    private WebView webView;
    private FrameLayout videoContainer;
    private View topNavBar;
    private ImageView backButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are held in landscape from the start. Phones follow the sensor except while
        // video is full screen.
        if (DeviceSupport.isTabletDevice(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_fullscreen_video);

        ActionBar action = getSupportActionBar();
        if (action != null) {
            action.hide();
        }

        webView = (WebView) findViewById(R.id.fullscreen_content);
        videoContainer = (FrameLayout) findViewById(R.id.videoView);
        topNavBar = findViewById(R.id.layout_top_nav_bar);

        backButton = (ImageView) findViewById(com.ef.evc2015.kids.R.id.img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullscreenVideoActivity.this.finish();
            }
        });

        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new FullscreenChromeClient());

        // Remote debugging of page content is turned on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Fixes text scaling at 100 percent so the system font size does not resize the page.
        webView.getSettings().setTextZoom(100);
        // Lets the page start playback without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        final String pageUrl = getIntent().getStringExtra("pageUrl");
        Log.d(TAG, "onCreate: " + pageUrl);
        webView.loadUrl(pageUrl);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait shows the status bar again and landscape hides it. Other orientations leave the
        // flags alone.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView after the activity is torn down, and clearing the field drops the
        // reference.
        webView.destroy();
        webView = null;
    }

    private class FullscreenChromeClient extends WebChromeClient {
        /**
         * Both are set only while a custom view is shown. A null customView means none is showing.
         */
        private CustomViewCallback customViewCallback;
        private View customView;

        @Override
        public void onShowCustomView(final View view, final CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            // Avoid multiple calls
            if (customView != null) {
                // A second request while a view is already shown is refused by telling its
                // callback at once that the view is hidden.
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            customView.setVisibility(View.VISIBLE);
            customViewCallback = callback;

            videoContainer.addView(customView);
            videoContainer.setVisibility(View.VISIBLE);
            videoContainer.bringToFront();
            topNavBar.setVisibility(View.GONE);

            // Full-screen video plays in landscape on phones too.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // A hide request with nothing shown does nothing.
            if (customView == null) {
                return;
            }

            customView.setVisibility(View.GONE);
            videoContainer.removeView(customView);
            customView = null;
            videoContainer.setVisibility(View.GONE);
            topNavBar.setVisibility(View.VISIBLE);

            // Exceptions from the page's callback are swallowed, so the layout restored above
            // stays in place.
            try {
                customViewCallback.onCustomViewHidden();
            } catch (Exception ignored) {
            }

            // Phones return to sensor orientation, while tablets keep the landscape lock from
            // onCreate.
            if (!DeviceSupport.isTabletDevice(FullscreenVideoActivity.this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }
}
