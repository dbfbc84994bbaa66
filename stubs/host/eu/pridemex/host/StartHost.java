// The start command's host (README, "Start"): it plays Android's part on Robolectric and Tauri's
// part for the plugin, and no more. It creates MainActivity and a NativePlayerPlugin on it, runs the
// steps listed in the file named by -Dsteps (one argument a line) and prints what comes back.
package eu.pridemex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;

import com.plugin.nativeplayer.IntroCapture;
import com.plugin.nativeplayer.NativePlayerPlugin;
import com.plugin.nativeplayer.PlayerActivity;

import eu.pridemex.app.Ipc;
import eu.pridemex.app.MainActivity;
import eu.pridemex.app.PermissionHelper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealTimeAudioTrack.class)
public class StartHost {

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<String> notified = new HashSet<>();
    private final List<String> contentViews = new ArrayList<>();
    private String lastScript;
    private MainActivity main;
    private NativePlayerPlugin plugin;

    @Test
    public void start() throws Exception {
        Device.boot();
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(controller);
        main = controller.get();
        print("activity MainActivity created (television " + main.isTelevision() + ")");
        String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        print("permissions granted: " + PermissionHelper.hasPermissions(context, permissions));
        plugin = new NativePlayerPlugin(main);
        plugin.listener = (name, data) -> print("event " + name + " " + data);
        look();
        List<String> args = Files.readAllLines(Paths.get(System.getProperty("steps")));
        for (int i = 0; i < args.size(); i++) {
            String step = args.get(i);
            String arg = i + 1 < args.size() ? args.get(i + 1) : "";
            switch (step) {
                case "wait": i++; waitFor(Double.parseDouble(arg)); break;
                // Back calls onBackPressed on the top activity directly, not through a
                // KEYCODE_BACK key event as a device sends it.
                case "back": print("> back"); top().onBackPressed(); break;
                case "key": i++; key(arg); break;
                case "click": i++; click(arg); break;
                case "work": work(context); break;
                case "shot": i++; shot(arg); break;
                case "ipc": i++; ipc(arg); break;
                default:
                    boolean json = arg.trim().startsWith("{");
                    if (json) i++;
                    command(step, json ? arg : "{}");
            }
            idle(100);
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }

    private Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Tauri's part: the web UI calls a plugin command with its JSON arguments. */
    private void command(String name, String json) throws Exception {
        print("> " + name + " " + json);
        Invoke invoke = new Invoke(json, (ok, data) -> print((ok ? "resolve " : "reject ") + name + " " + data));
        for (Method m : NativePlayerPlugin.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(Command.class)) {
                try {
                    m.invoke(plugin, invoke);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    invoke.reject(String.valueOf(e.getCause()));
                }
                return;
            }
        }
        print("no command " + name);
    }

    /** Android's part: time passes, the main looper runs and started activities are created. */
    private void waitFor(double seconds) throws Exception {
        print("> wait " + seconds);
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(20);
        }
        state();
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        look();
    }

    /** Prints what the app started, posted or evaluated since the last look. */
    private void look() {
        Application app = RuntimeEnvironment.getApplication();
        // Finishing activities above MainActivity are paused, stopped and destroyed here in one
        // go; MainActivity at index 0 is never destroyed, only reported once below, whereas
        // Android would destroy it.
        for (int i = activities.size() - 1; i > 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                print("activity " + activities.get(i).get().getClass().getSimpleName() + " finished");
                activities.remove(i).pause().stop().destroy();
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            print("intent " + started + (started.getExtras() != null ? " extras " + new java.util.TreeSet<>(started.getExtras().keySet()) : ""));
            // Only intents for PlayerActivity get an activity; Android would also launch any other
            // activity an intent resolves to, which here is only printed.
            if (started.getComponent() != null && started.getComponent().getClassName().equals(PlayerActivity.class.getName())) {
                activities.add(Robolectric.buildActivity(PlayerActivity.class, started).setup());
                print("activity PlayerActivity created");
            }
        }
        if (main.isFinishing() && !notified.contains("main-finished")) {
            notified.add("main-finished");
            print("activity MainActivity finished");
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String line = "notification channel=" + n.getChannelId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (notified.add(line)) print(line);
        }
        // Robolectric keeps only the last evaluated script, so when several run between two looks
        // only the latest is printed, and the same script run twice in a row is not printed again.
        String script = shadowOf(MainActivity.findWebView(main.findViewById(android.R.id.content))).getLastEvaluatedJavascript();
        if (script != null && !script.equals(lastScript)) print("script " + script);
        lastScript = script;
        ViewGroup content = main.findViewById(android.R.id.content);
        List<String> now = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            String child = v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? "[" + ((ViewGroup) v).getChildAt(0).getClass().getSimpleName() + "]" : "";
            String margins = lp instanceof ViewGroup.MarginLayoutParams ? " at " + ((ViewGroup.MarginLayoutParams) lp).leftMargin + "," + ((ViewGroup.MarginLayoutParams) lp).topMargin : "";
            now.add(i + ":" + v.getClass().getSimpleName() + child + " " + lp.width + "x" + lp.height + margins);
        }
        if (!now.equals(contentViews)) print("content " + now);
        contentViews.clear();
        contentViews.addAll(now);
    }

    /** The state line of the open player. */
    private void state() {
        PlayerActivity p = PlayerActivity.Companion.getCurrent();
        if (p == null) return;
        List<String> controls = new ArrayList<>();
        if (p.overlay.getVisibility() == View.VISIBLE) controls(p.overlay, controls);
        String menu = null;
        if (p.menu != null) {
            List<String> entries = new ArrayList<>();
            texts(p.menu, entries);
            menu = entries.toString();
        }
        print("player engine=" + p.getEngine().getName() + " position=" + p.getEngine().getPosition()
                + " duration=" + p.getEngine().getDuration() + " playing=" + p.getEngine().isPlaying()
                + " title=" + p.getTitle() + " menu=" + menu + " controls=" + controls
                + " liveIntroSeconds=" + IntroCapture.INSTANCE.liveSeconds());
        for (TextView t : new TextView[] {p.msgView, p.subsView, p.epgBox.getVisibility() == View.VISIBLE ? (TextView) p.epgBox.getChildAt(0) : null}) {
            if (t != null && t.getVisibility() == View.VISIBLE) print("  shows " + t.getText());
        }
    }

    private static void controls(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getContentDescription() != null) out.add(v.getContentDescription().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) controls(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The user's input: a control by its content description, or a menu entry by its text. */
    private void click(String name) {
        print("> click " + name);
        View v = find(top().getWindow().getDecorView(), name);
        if (v == null) {
            // Hidden controls: the user taps the screen first, then the control.
            long t = android.os.SystemClock.uptimeMillis();
            View d = top().getWindow().getDecorView();
            top().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, d.getWidth() / 2f, d.getHeight() / 2f, 0));
            top().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, d.getWidth() / 2f, d.getHeight() / 2f, 0));
            idle(100);
            v = find(top().getWindow().getDecorView(), name);
        }
        if (v == null) {
            print("nothing to click named " + name);
            return;
        }
        v.performClick();
        idle(100);
        state();
    }

    private static View find(View v, String name) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (name.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().split("\n")[0].equals(name)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void key(String name) {
        print("> key " + name);
        int code = KeyEvent.keyCodeFromString(name);
        // keyCodeFromString gives KEYCODE_UNKNOWN for a name it does not know, and both events
        // carry no times, unlike keys from a real device.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(100);
        state();
    }

    /** The page posts a message through the "ipc" interface that the WebView carries. */
    private void ipc(String message) {
        print("> ipc " + message);
        Object ipc = shadowOf(MainActivity.findWebView(main.findViewById(android.R.id.content))).getJavascriptInterface("ipc");
        ((Ipc) ipc).postMessage(message);
    }

    /**
     * The system's job scheduler: with the network up, 16 minutes pass on the device's clock, so newly
     * enqueued work is due and runs. (WorkManager times later periods on the wall clock.)
     */
    private void work(Context context) throws Exception {
        print("> work");
        WorkManager wm = WorkManager.getInstance(context);
        WorkQuery running = WorkQuery.fromStates(WorkInfo.State.RUNNING);
        // At least 16 one-minute rounds run, then more while any work is RUNNING, up to 300 in
        // all; networkUp is repeated each round, so the network counts as up in every round.
        for (int i = 0; i < 16 || i < 300 && !wm.getWorkInfos(running).get().isEmpty(); i++) {
            Device.networkUp();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES);
            Thread.sleep(200);
            idle(100);
        }
        for (WorkInfo w : wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values())).get()) {
            print("work " + w.getTags() + " " + w.getState());
        }
    }

    private void shot(String file) throws Exception {
        View decor = top().getWindow().getDecorView();
        // The class runs in NATIVE graphics mode, so draw paints real pixels into this bitmap;
        // each side is at least 1 because createBitmap rejects a zero side.
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("shot " + file + " " + b.getWidth() + "x" + b.getHeight());
    }
}
