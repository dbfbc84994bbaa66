package eu.pridemex.app;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.jvm.internal.Intrinsics;

import androidx.activity.EdgeToEdge;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class MainActivity extends TauriActivity {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Finds the first WebView in the given view hierarchy, searching depth-first.
     *
     * @param view View?
     * @return WebView, or null if there is none
     */
    public static WebView findWebView(View view) {
        // A null view fails both instanceof checks and yields null. Children are searched in index
        // order, and the first match wins.
        if (view instanceof WebView) {
            return (WebView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                WebView found = findWebView(viewGroup.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Sets the WebView background and applies Android TV specific settings when running on TV.
     *
     * @param webView RustWebView
     */
    @Override
    public final void configureWebView(RustWebView webView) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        webView.setBackgroundColor(-16_316_147);

        if (!isTelevision()) {
            return; // not a TV: leave the rest untouched
        }

        // --- Android TV only ---

        // Use the wide viewport and fit the page to the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Scale so that a 1920px wide layout fills the screen width.
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Example: a 1280 px wide screen gives round(128000 / 1920) = 67, so the page is shown at
        // 67%. A 3840 px screen gives 200.
        int zoomPercent = Math.round((screenWidth * 100f) / 1920f);
        // WebView treats an initial scale of 0 as its default, so the value is held at 1% or more.
        webView.setInitialScale(Math.max(1, zoomPercent));

        // Let the WebView take focus.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
    }

    /**
     * App gets TV specific configurations if `UI_MODE_TYPE_TELEVISION` or the Amazon Fire TV
     * feature flag are present.
     *
     * @return boolean
     */
    public final boolean isTelevision() {
        // uiMode also carries night-mode bits, so only the type bits are compared.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    /**
     * Handles back by dispatching a GoBack keydown into the page's DOM, so the page's own
     * handler decides what "back" means. Only falls back to moving the app to the background
     * if there's no WebView to tell.
     */
    @Override
    public final void onBackPressed() {
        // The search starts at the content root, so any WebView placed anywhere under it is found.
        WebView webView = findWebView(findViewById(android.R.id.content));
        if (webView == null) {
            // no WebView found: move task to background
            moveTaskToBack(true);
            return;
        }
        // keyCode and which cannot be set on a constructed KeyboardEvent, so getters are defined
        // for them. If that throws, the event is still sent with key 'GoBack'.
        String js =
                "(function(){"
                        + "var e=new KeyboardEvent('keydown',{bubbles:true,cancelable:true,key:'GoBack'});"
                        + "try{Object.defineProperty(e,'keyCode',{get:function(){return 4}});"
                        + "Object.defineProperty(e,'which',{get:function(){return 4}});}catch(x){}"
                        + "window.dispatchEvent(e);"
                        + "})()";
        webView.evaluateJavascript(js, null);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Enable edge-to-edge below API 35.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // This runs before super.onCreate, so it comes before any setup done there.
            EdgeToEdge.enable(this);
        }

        super.onCreate(bundle);

        // Apply window insets to the content view.
        final View root = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, new WindowInsetsHandler(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (isTelevision()) {
            WebView webView = findWebView(findViewById(android.R.id.content));
            // On TV this gives focus back to the WebView, so D-pad keys reach the page after a
            // resume.
            if (webView != null) webView.requestFocus();
        }
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Show followed by hide leaves the status bars hidden each time the activity resumes.
        windowInsetsController.show(WindowInsetsCompat.Type.statusBars());
        windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only on gaining focus. Losing focus leaves the bars as they are.
        if (hasFocus) {
            WindowInsetsControllerCompat windowInsetsController =
                    new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            windowInsetsController.show(WindowInsetsCompat.Type.statusBars());
            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
        }
    }
}
