// Stand-in for wry's generated TauriActivity (not served; on a device the Rust core builds the
// WebView): an androidx ComponentActivity whose onCreate puts a RustWebView in the content, joins
// the page's "ipc" interface to the Rust core and lets the app configure the view.
package eu.pridemex.app;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public abstract class TauriActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
        setContentView(webView);
        configureWebView(webView);
    }

    public void configureWebView(RustWebView webView) {
    }
}
