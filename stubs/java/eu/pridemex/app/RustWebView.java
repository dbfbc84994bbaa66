// Stand-in for wry's generated RustWebView (not served): the app's WebView, known to Rust by its id.
package eu.pridemex.app;

import android.content.Context;
import android.webkit.WebView;

public class RustWebView extends WebView {

    private final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        this.webViewId = webViewId;
    }

    public String getWebViewId() {
        return webViewId;
    }
}
