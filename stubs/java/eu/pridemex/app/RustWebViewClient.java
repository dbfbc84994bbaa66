// Stand-in for wry's generated RustWebViewClient (not served): handle names the Rust side of the view.
package eu.pridemex.app;

import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicLong;

public class RustWebViewClient extends WebViewClient {

    private static final AtomicLong HANDLES = new AtomicLong();

    public final long handle = HANDLES.incrementAndGet();
}
