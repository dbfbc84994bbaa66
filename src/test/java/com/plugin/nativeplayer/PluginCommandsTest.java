/*
 * Calls the plugin's other commands through the Harness and checks their answers and side effects
 * on the Robolectric device: casting and billing without Play Services, power and installer
 * queries, update download and install, opening an outside downloader app, the periodic background
 * episode check, the preview box, the key store and integrity attestation. Package manager, power
 * manager and notification manager shadows are set per test to steer each command down one branch.
 * The background tests deposit a JSON setup with bg_deposita, drive WorkManager through runWork
 * and read results from the logged requests, posted notifications and bg_stato.
 */
package com.plugin.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import eu.pridemex.host.Device;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The plugin's commands besides the player's. */
@RunWith(RobolectricTestRunner.class)
public class PluginCommandsTest {

    private final Harness h = new Harness();

    @After
    public void close() {
        h.close();
    }

    /**
     * Takes the next activity intent the app started off the queue, or null if there is none.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void castStartRejectsByUrlThenByThePlayServices() throws Exception {
        // cast_start checks in turn that a URL is given, that its format can be cast, and only
        // then whether casting is available.
        assertEquals("reject no_url", h.call("cast_start", "{}"));
        // The extension is matched regardless of case and the query string is ignored, so .TS?x=1
        // counts as video/mp2t.
        assertEquals("reject format_not_castable:video/mp2t", h.call("cast_start", "{\"url\":\"http://h/live.TS?x=1\"}"));
        assertEquals("reject format_not_castable:video/x-matroska", h.call("cast_start", "{\"url\":\"http://h/film.mkv\"}"));
        // An mp4 passes the format check, but casting is not available in the test environment.
        assertEquals("reject cast_unavailable", h.call("cast_start", "{\"url\":\"http://h/film.mp4\"}"));
        // cast_stop resolves even with no session.
        assertEquals("resolve null", h.call("cast_stop", "{}"));
    }

    @Test
    public void lowPowerAndInstallSourceReadTheDevice() throws Exception {
        assertEquals("resolve {\"on\":false}", h.call("low_power", "{}"));
        // Turning power-save mode on through the shadow flips the answer.
        shadowOf(h.activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertEquals("resolve {\"on\":true}", h.call("low_power", "{}"));
        // With no installer recorded the answer is an empty string.
        assertEquals("resolve {\"installer\":\"\"}", h.call("install_source", "{}"));
        shadowOf(h.activity.getPackageManager()).setInstallSourceInfo(h.activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("resolve {\"installer\":\"com.android.vending\"}", h.call("install_source", "{}"));
    }

    @Test
    public void installUpdateFollowsRedirectsThenOpensTheInstallerOnTheFileProviderUri() throws Exception {
        // Two redirects, 302 then 301, lead to a body of exactly 1,000,000 bytes, which is
        // accepted.
        h.files.put("/r1", "302 " + h.url("/r2"));
        h.files.put("/r2", "301 " + h.url("/app.apk"));
        h.files.put("/app.apk", new byte[1_000_000]);
        assertEquals("resolve {\"ok\":true}", h.call("install_update", "{\"url\":\"" + h.url("/r1") + "\"}"));
        Intent i = started();
        // The installer is opened with a VIEW intent carrying the APK MIME type on a file-provider
        // content URI for the cached download, with read permission granted on that URI.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content://eu.pridemex.app.fileprovider/cache/vv-update.apk", i.getData().toString());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installUpdateRejectsWithTheReasonAfterThreeTries() throws Exception {
        // No URL rejects at once, before any request.
        assertEquals("reject URL vuoto", h.call("install_update", "{}"));
        h.files.put("/small.apk", new byte[999_999]);
        // 999,999 bytes is one short of the 1,000,000 accepted above, so it is too small; the
        // three logged requests are the three tries made before rejecting with the last reason.
        assertEquals("reject download fallito: APK troppo piccolo (999999B)", h.call("install_update", "{\"url\":\"" + h.url("/small.apk") + "\"}"));
        assertEquals(3, h.requests.size());
        h.files.put("/err", "500");
        // A server error rejects with its status.
        assertEquals("reject download fallito: http 500", h.call("install_update", "{\"url\":\"" + h.url("/err") + "\"}"));
        // loop0 through loop5 each redirect to the next and loop6 is not served, so following
        // every hop would end in a 404; the 302 answer shows the redirect limit was reached first.
        for (int i = 0; i < 6; i++) h.files.put("/loop" + i, "302 " + h.url("/loop" + (i + 1)));
        assertEquals("reject download fallito: http 302", h.call("install_update", "{\"url\":\"" + h.url("/loop0") + "\"}"));
        // No failed download opens the installer.
        assertNull(started());
    }

    @Test
    public void openDownloaderTriesTheAppThenItsLauncherThenTheStore() throws Exception {
        String json = "{\"url\":\"http://h/x.apk\"}";
        // With neither the downloader nor a store installed, there is nothing to open.
        assertEquals("reject Downloader non disponibile", h.call("open_downloader", json));
        ComponentName store = new ComponentName("com.amazon.venezia", "com.amazon.venezia.Store");
        shadowOf(h.activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter amzn = new IntentFilter(Intent.ACTION_VIEW);
        amzn.addCategory(Intent.CATEGORY_DEFAULT);
        amzn.addDataScheme("amzn");
        // A store activity that views its own URI scheme lets the command fall back to the
        // downloader's store page, answering ok false since the app itself was not opened.
        shadowOf(h.activity.getPackageManager()).addIntentFilterForActivity(store, amzn);
        assertEquals("resolve {\"ok\":false,\"via\":\"store\"}", h.call("open_downloader", json));
        assertEquals("amzn://apps/android?p=com.esaba.downloader", started().getDataString());
        ComponentName downloader = new ComponentName("com.esaba.downloader", "com.esaba.downloader.Main");
        shadowOf(h.activity.getPackageManager()).addActivityIfNotPresent(downloader);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(h.activity.getPackageManager()).addIntentFilterForActivity(downloader, main);
        // Once the downloader has a launcher entry it is launched directly.
        assertEquals("resolve {\"ok\":true,\"via\":\"launch\"}", h.call("open_downloader", json));
        assertEquals(downloader, started().getComponent());
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        shadowOf(h.activity.getPackageManager()).addIntentFilterForActivity(downloader, view);
        // When the downloader also views http URLs, the URL is handed to it, which is preferred
        // over launching.
        assertEquals("resolve {\"ok\":true,\"via\":\"view\"}", h.call("open_downloader", json));
        assertEquals("http://h/x.apk", started().getDataString());
    }

    private void runWork() throws Exception {
        WorkManager wm = WorkManager.getInstance(h.activity);
        // && binds tighter than ||, so the loop always runs 16 rounds and then goes on, up to 200,
        // while any work tagged with RisveglioSfondo's class name is RUNNING. Each round reports
        // the network up, advances the main looper one minute and sleeps 100 ms of real time.
        for (int i = 0; i < 16 || i < 200 && !wm.getWorkInfosByTag(RisveglioSfondo.class.getName()).get().stream()
                .allMatch(w -> w.getState() != WorkInfo.State.RUNNING); i++) {
            Device.networkUp();
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            Thread.sleep(100);
        }
        // Half a second more lets the main looper run after the work ends.
        Harness.until(() -> false, 0.5);
    }

    /**
     * Builds bg_deposita arguments whose json field is itself JSON text, hence the doubled
     * escapes: a title and body with {name}, {s} and {e} placeholders, one series a with host,
     * user, password and seriesId 7, an optional base fragment, and minuti 5. The user u&1 checks
     * that the query is URL-encoded.
     */
    private static String deposit(String host, String base) {
        return "{\"json\":\"{\\\"titolo\\\":\\\"Nuovo: {name}\\\",\\\"corpo\\\":\\\"{name} S{s}E{e}\\\",\\\"serie\\\":[{\\\"id\\\":\\\"a\\\",\\\"nome\\\":\\\"Serie A\\\","
                + "\\\"host\\\":\\\"" + host + "/\\\",\\\"user\\\":\\\"u&1\\\",\\\"pass\\\":\\\"p\\\",\\\"seriesId\\\":\\\"7\\\"" + base + "}]}\",\"minuti\":5}";
    }

    @Test
    public void theBackgroundCheckFirstRecordsTheLatestEpisode() throws Exception {
        // Season 1 has episode 3 and season 2 has episodes 1 and 2; the last entry has no season
        // field, so its season comes from the map key.
        h.files.put("/player_api.php", "{\"episodes\":{\"1\":[{\"episode_num\":3}],\"2\":[{\"episode_num\":1,\"season\":2},{\"episode_num\":2}]}}".getBytes());
        assertEquals("resolve null", h.call("bg_deposita", deposit(h.url(""), "")));
        WorkManager wm = WorkManager.getInstance(h.activity);
        // Polls for up to 5 s until the unique work is enqueued, treating a failed lookup as not
        // yet.
        Harness.until(() -> { try { return !wm.getWorkInfosForUniqueWork("vv-controllo-puntate").get().isEmpty(); } catch (Exception e) { return false; } }, 5);
        WorkInfo w = wm.getWorkInfosForUniqueWork("vv-controllo-puntate").get().get(0);
        // minuti 5 was asked, but 15 minutes is WorkManager's smallest periodic interval.
        assertEquals(TimeUnit.MINUTES.toMillis(15), w.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(androidx.work.NetworkType.CONNECTED, w.getConstraints().getRequiredNetworkType());
        // Before the first run no base is stored.
        assertEquals("resolve {\"basi\":\"{}\"}", h.call("bg_stato", "{}"));
        runWork();
        // The first request reaches player_api.php with the encoded user, the password, the
        // get_series_info action and the series id.
        assertEquals("/player_api.php?username=u%261&password=p&action=get_series_info&series_id=7", h.requests.get(0));
        // The newest episode, season 2 episode 2, is stored as season × 10000 + episode = 20002
        // under the key tv:a.
        assertEquals("resolve {\"basi\":\"{\\\"tv:a\\\":20002}\"}", h.call("bg_stato", "{}"));
        // The first check only records the base; nothing is announced.
        assertTrue(shadowOf(h.activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals("resolve null", h.call("bg_ferma", "{}"));
        Harness.until(() -> false, 0.5);
        // bg_ferma cancels the unique work.
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("vv-controllo-puntate").get().get(0).getState());
    }

    @Test
    public void aNewerEpisodeIsAnnouncedOnceAndAdvancesTheBase() throws Exception {
        // The stored base 20004 is season 2 episode 4; the newest served episode is season 3
        // episode 1, 30001, which is larger, so it gets announced.
        h.files.put("/player_api.php", "{\"episodes\":{\"2\":[{\"episode_num\":4,\"season\":2}],\"3\":[{\"episode_num\":1}]}}".getBytes());
        h.call("bg_deposita", deposit(h.url(""), ",\\\"base\\\":20004"));
        runWork();
        List<Notification> posted = shadowOf(h.activity.getSystemService(NotificationManager.class)).getAllNotifications();
        // One notification on the vv-puntate channel, its title and text filled from the deposit's
        // templates with the series name and S3E1.
        assertEquals(1, posted.size());
        assertEquals("vv-puntate", posted.get(0).getChannelId());
        assertEquals("Nuovo: Serie A", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Serie A S3E1", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The base then moves to 30001, so the same episode is not announced again.
        assertEquals("resolve {\"basi\":\"{\\\"tv:a\\\":30001}\"}", h.call("bg_stato", "{}"));
    }

    @Test
    public void aDepositSavedWhileTheCheckDownloadsKeepsItsSeriesAndGetsTheNewBase() throws Exception {
        // The Supplier runs inside the HTTP handler while the check is downloading, replacing the
        // deposit with a new title, a new series b and series a at base 10001.
        h.files.put("/player_api.php", (Supplier<byte[]>) () -> {
            RisveglioSfondo.Companion.deposita(h.activity, "{\"titolo\":\"Altro\",\"serie\":[{\"id\":\"b\"},{\"id\":\"a\",\"base\":10001}]}");
            return "{\"episodes\":{\"1\":[{\"episode_num\":3}]}}".getBytes();
        });
        h.call("bg_deposita", deposit(h.url(""), ",\\\"base\\\":10002"));
        runWork();
        // The check writes its result, season 1 episode 3 = 10003, into the deposit saved
        // meanwhile rather than its own older copy, so the new title and series b survive and only
        // a's base changes.
        assertEquals("{\"titolo\":\"Altro\",\"serie\":[{\"id\":\"b\"},{\"id\":\"a\",\"base\":10003}]}",
                RisveglioSfondo.Companion.leggiDeposito(h.activity).toString());
    }

    @Test
    public void exitAppMovesTheTaskBackAndFinishes() throws Exception {
        assertEquals("resolve null", h.call("exit_app", "{}"));
        // exit_app moves the task to the back and finishes the main activity.
        assertTrue(shadowOf(h.activity).isTaskMovedToBack());
        assertTrue(h.activity.isFinishing());
    }

    private ViewGroup content() {
        return h.activity.findViewById(android.R.id.content);
    }

    /**
     * Reads the plugin's private previewPlayer field by reflection; it is null when no preview
     * runs.
     */
    private ExoPlayer previewPlayer() throws Exception {
        Field f = NativePlayerPlugin.class.getDeclaredField("previewPlayer");
        f.setAccessible(true);
        return (ExoPlayer) f.get(h.plugin);
    }

    @Test
    public void previewBoxOnTopForHandheldScaledByDprMovedMutedAndRemoved() throws Exception {
        h.files.put("/a.wav", Harness.wav(600));
        // An empty URL adds nothing, and neither does a zero width.
        h.call("preview_play", "{\"url\":\"\",\"w\":10,\"h\":10}");
        h.call("preview_play", "{\"url\":\"" + h.url("/a.wav") + "\",\"w\":0,\"h\":10}");
        // The content view still holds only its one original child.
        assertEquals(1, content().getChildCount());
        // Handheld coordinates are scaled by dpr: w 160 × 2 = 320 wide and y 20 × 2 = 40 from the
        // top.
        h.call("preview_play", "{\"url\":\"" + h.url("/a.wav") + "\",\"x\":10,\"y\":20,\"w\":160,\"h\":90,\"dpr\":2}");
        FrameLayout box = (FrameLayout) content().getChildAt(1);
        // On handheld the box is added after the existing content, renders through a TextureView,
        // sits at translationZ 200 and starts muted.
        assertTrue(box.getChildAt(0) instanceof TextureView);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(320, lp.width);
        assertEquals(40, lp.topMargin);
        assertEquals(200f, box.getTranslationZ(), 0f);
        assertEquals(0f, previewPlayer().getVolume(), 0f);
        // preview_frame does not reuse the dpr of preview_play: width 100 and top margin 6 are
        // applied as given.
        h.call("preview_frame", "{\"x\":5,\"y\":6,\"w\":100,\"h\":50}");
        lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(100, lp.width);
        assertEquals(6, lp.topMargin);
        h.call("preview_mute", "{\"muted\":false}");
        assertEquals(1f, previewPlayer().getVolume(), 0f);
        // Stopping removes the box and drops the player reference.
        h.call("preview_stop", "{}");
        assertEquals(1, content().getChildCount());
        assertNull(previewPlayer());
        // With tv true the box goes in at index 0, beneath the existing content, uses a
        // SurfaceView and plays with sound.
        h.call("preview_play", "{\"url\":\"" + h.url("/a.wav") + "\",\"w\":16,\"h\":9,\"tv\":true}");
        assertTrue(((ViewGroup) content().getChildAt(0)).getChildAt(0) instanceof SurfaceView);
        assertEquals(1f, previewPlayer().getVolume(), 0f);
        h.call("preview_stop", "{}");
    }

    @Test
    public void billingAnswersUnavailableWithoutPlayServices() throws Exception {
        // A missing productId is rejected before billing is tried.
        assertEquals("reject productId vuoto", h.call("play_purchase", "{}"));
        assertEquals("reject billing_unavailable", h.call("play_products", "{\"productIds\":[\"vip\"]}"));
        // The purchase failure carries a suffix after billing_unavailable_rc, so only the prefix
        // is compared.
        assertTrue(h.call("play_purchase", "{\"productId\":\"vip\"}").startsWith("reject billing_unavailable_rc"));
        assertEquals("reject billing_unavailable", h.call("play_restore", "{}"));
    }

    @Test
    public void keyStoreValuesSurviveANewPluginAndDeleteGivesNull() throws Exception {
        assertEquals("resolve null", h.call("kcSet", "{\"key\":\"token\",\"value\":\"s3cr3t\"}"));
        // A second Harness builds a new plugin on a new activity; reading the key there shows the
        // value persists beyond one plugin.
        Harness other = new Harness();
        assertEquals("resolve {\"value\":\"s3cr3t\"}", other.call("kcGet", "{\"key\":\"token\"}"));
        assertEquals("resolve null", other.call("kcDelete", "{\"key\":\"token\"}"));
        // After deletion the answer has no value field at all.
        assertEquals("resolve {}", h.call("kcGet", "{\"key\":\"token\"}"));
        // The raw value is not among the entries stored in vv_secure_prefs.
        assertFalse(h.activity.getSharedPreferences("vv_secure_prefs", Context.MODE_PRIVATE).getAll().containsValue("s3cr3t"));
    }

    @Test
    public void attestIntegrityNeedsANonceThenAnswersWithTheLibrarysFailure() throws Exception {
        // A nonce of only whitespace counts as empty.
        assertEquals("reject nonce vuoto", h.call("attest_integrity", "{\"nonce\":\" \"}"));
        // Any other nonce reaches the integrity library, whose failure text follows the prefix.
        assertTrue(h.call("attest_integrity", "{\"nonce\":\"abc\"}").startsWith("reject integrity_failed: "));
    }
}
