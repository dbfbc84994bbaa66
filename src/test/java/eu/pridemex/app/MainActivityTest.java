/*
 * Checks MainActivity under Robolectric: how the WebView is set up on a handheld, on a television
 * and with the Fire TV feature, and what back does with and without a WebView. It also checks that
 * page messages through the "ipc" interface reach Rust.messages, and covers the Logger,
 * PermissionHelper and Truncator helpers.
 */
package eu.pridemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.text.Truncator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Start, back, resume and focus, IPC, and the small helpers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every test finds the WebView this way, with the activity's own findWebView starting from the
     * content root.
     */
    private static WebView webView(MainActivity a) {
        return MainActivity.findWebView(a.findViewById(android.R.id.content));
    }

    @Test
    public void startOnAHandheldSetsOnlyTheBackground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isTelevision());
        // The background is compared as a packed colour int; the handheld start must leave the
        // wide viewport off.
        assertEquals(-16316147, shadowOf(webView(activity)).getBackgroundColor());
        assertFalse(webView(activity).getSettings().getUseWideViewPort());
    }

    @Test
    @Config(qualifiers = "television")
    public void startOnATelevisionFitsTheWideViewportAndLetsTheWebViewTakeFocus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = webView(activity);
        assertTrue(activity.isTelevision());
        assertTrue(w.getSettings().getUseWideViewPort());
        assertTrue(w.getSettings().getLoadWithOverviewMode());
        assertTrue(w.isFocusable() && w.isFocusableInTouchMode());
    }

    @Test
    public void theFireTvFeatureMakesATelevision() {
        // No television qualifier here, so the system feature alone must make isTelevision true;
        // it is set before the activity is built, so start-up sees it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isTelevision());
    }

    @Test
    public void backSendsGoBackToThePageOrMovesTheTaskBackWithoutAWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        // While a WebView is there, back goes to the page as a script that holds a GoBack key and
        // "return 4", and the task stays in front.
        assertTrue(js.contains("key:'GoBack'") && js.contains("return 4"));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        ((ViewGroup) activity.findViewById(android.R.id.content)).removeAllViews();
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void thePageIpcReachesRustWithTheViewIdAndHandleAndDropsNull() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ipc ipc = (Ipc) shadowOf(webView(activity)).getJavascriptInterface("ipc");
        Rust.messages.clear();
        // The null message must be dropped, so only the second one is counted.
        ipc.postMessage(null);
        ipc.postMessage("{\"cmd\":1}");
        assertEquals(1, Rust.messages.size());
        // The forwarded line puts the "main" label and the WebViewClient's handle ahead of the raw
        // JSON.
        assertEquals("ipc main handle=" + ipc.webViewClient.handle + " {\"cmd\":1}", Rust.messages.get(0));
    }

    @Test
    public void helpers() {
        assertEquals("Tauri", Logger.Companion.buildTag());
        assertEquals("Tauri/Ipc/x", Logger.Companion.buildTag("Ipc", "x"));
        String[] perms = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.INTERNET};
        // An empty permission list counts as granted, even with a null context.
        assertTrue(PermissionHelper.hasPermissions(null, new String[0]));
        assertFalse(PermissionHelper.hasPermissions(RuntimeEnvironment.getApplication(), perms));
        // The permissions are not granted at first, so the check fails until the shadow grants
        // both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        assertTrue(PermissionHelper.hasPermissions(RuntimeEnvironment.getApplication(), perms));
        assertEquals("abc", Truncator.truncate("abc"));
        // A 100-character string comes back cut to 70 characters, while "abc" comes back
        // unchanged.
        assertEquals(70, Truncator.truncate("x".repeat(100)).length());
    }
}
