package eu.pridemex.app;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pads the content view by the system-bar insets, so that the page is not drawn under the bars.
 */
public final class WindowInsetsHandler implements OnApplyWindowInsetsListener {

	public final Activity activity;
	/** The WindowInsetsCompat.Type mask of the bars to keep clear (2 is the navigation bars). */
	public final int mode;

	public WindowInsetsHandler(Activity activity, int mode) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		Insets bars = insets.getInsets(this.mode);
		view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
		return insets;
	}
}
