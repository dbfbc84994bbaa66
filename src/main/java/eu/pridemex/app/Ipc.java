package eu.pridemex.app;

import kotlin.jvm.internal.Intrinsics;

import android.webkit.JavascriptInterface;

/**
 * Interface between JS IPC and Rust.
 *
 * @property webView The webView the postMessage is coming from.
 * @property webViewClient The webViewClient containing the webview handle.
 */
public final class Ipc {

	public final RustWebView webView;
	public final RustWebViewClient webViewClient;

	public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
		Intrinsics.checkNotNullParameter(webView, "webView");
		Intrinsics.checkNotNullParameter(webViewClient, "webViewClient");
		this.webView = webView;
		this.webViewClient = webViewClient;
	}

	/**
	 * Only methods with this annotation can be called from page JavaScript.
	 */
	@JavascriptInterface
	public final void postMessage(String str) {
		// A null message is dropped and never reaches Rust. Every other string is forwarded with
		// this view's id and the client handle.
		if (str != null) {
			Rust.ipc(this.webView.getWebViewId(), this.webViewClient.handle, str);
		}
	}
}
