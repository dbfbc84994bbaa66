package com.plugin.nativeplayer

import android.app.Activity
import android.net.Uri
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.images.WebImage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray

/** Helper CAST (Google Play Services) + DLNA (bridge HTTP locale).
 *  I device CAST vengono dal MediaRouter di sistema. */
object VVCast {

    data class Target(val kind: String, val id: String, val name: String, val sub: String)

    const val KIND_CAST = "cast"
    const val KIND_DLNA = "dlna"

    private const val BASE = "http://127.0.0.1:9912"

    // ===== CAST (Google Play Services) =====
    // Tutto difensivo: se CastContext/MediaRouter manca o si rompe si
    // degrada pulito (null / nessun device).

    fun castAvailable(act: Activity): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(act) ==
            ConnectionResult.SUCCESS

    private fun router(act: Activity): MediaRouter? {
        // Without Play Services, the router is never touched and callers see no devices.
        if (!castAvailable(act)) return null
        return try { MediaRouter.getInstance(act.applicationContext) }
        catch (e: Exception) { null }
    }

    private fun selector(): MediaRouteSelector =
        MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
            .build()

    // The empty callback exists only so the router runs active discovery for Cast routes;
    // results are read later through castTargets. It is one object, so adding it again only
    // renews it, and castStopDiscovery removes it.
    private val discovery = object : MediaRouter.Callback() {}

    fun castStartDiscovery(act: Activity) {
        val r = router(act) ?: return
        try {
            r.addCallback(selector(), discovery,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        } catch (e: Exception) { /* discovery non disponibile: lista vuota */ }
    }

    fun castStopDiscovery(act: Activity) {
        try { router(act)?.removeCallback(discovery) } catch (e: Exception) {}
    }

    fun castTargets(act: Activity): List<Target> {
        val r = router(act) ?: return emptyList()
        return try {
            r.routes
                .filter { it.matchesSelector(selector()) && r.defaultRoute !== it }
                .map {
                    Target(KIND_CAST, it.id, it.name,
                        it.description ?: "Chromecast")
                }
        } catch (e: Exception) { emptyList() }
    }

    /** Seleziona il route per routeId; true se trovato e selezionato. */
    fun castSelect(act: Activity, routeId: String): Boolean {
        val r = router(act) ?: return false
        val route = try { r.routes.firstOrNull { it.id == routeId } }
            catch (e: Exception) { null } ?: return false
        return try { r.selectRoute(route); true } catch (e: Exception) { false }
    }

    /** Carica il media sulla sessione cast corrente.
     *  null se partito, altrimenti codice o messaggio d'errore. */
    fun castLoad(act: Activity, url: String, title: String, logo: String): String? {
        if (!castAvailable(act)) return "cast_unavailable"
        val ctx = try { CastContext.getSharedInstance(act.applicationContext) }
            catch (e: Exception) { null } ?: return "cast_unavailable"
        val sess = ctx.sessionManager.currentCastSession
        val rc = sess?.remoteMediaClient ?: return "no_session"
        // MPEG-TS, AVI e MKV non vengono inviati al receiver.
        val mime = mimeOf(url)
        // These formats are refused before any request is sent, with a fixed code.
        if (mime == "video/mp2t" || mime == "video/x-msvideo" ||
            mime == "video/x-matroska"
        ) {
            return "format_not_castable"
        }
        // m3u8 → HLS come LIVE; tutto il resto → BUFFERED.
        val streamType = if (mime == "application/x-mpegURL")
            MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED

        val meta = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        meta.putString(MediaMetadata.KEY_TITLE, title)
        if (logo.isNotEmpty()) meta.addImage(WebImage(Uri.parse(logo)))
        // contentType = mime esplicito dedotto dal link.
        val media = MediaInfo.Builder(url)
            .setStreamType(streamType)
            .setContentType(mime)
            .setMetadata(meta)
            .build()
        var err: String? = null
        try {
            rc.load(
                MediaLoadRequestData.Builder()
                    .setMediaInfo(media)
                    .setAutoplay(true)
                    .build()
            )
        } catch (e: Exception) {
            // Null only means the load request was issued. The load result is not awaited, so
            // receiver-side failures are not reported here.
            err = e.message ?: "load_failed"
        }
        return err   // null se partito
    }

    /** Content-type dedotto dal link (query string esclusa). */
    fun mimeOf(url: String): String {
        val path = url.lowercase(Locale.ROOT).substringBefore('?')
        return when {
            ".m3u8" in path -> "application/x-mpegURL"
            path.endsWith(".mkv") -> "video/x-matroska"
            path.endsWith(".webm") -> "video/webm"
            path.endsWith(".ts") || path.endsWith(".m2ts") -> "video/mp2t"
            path.endsWith(".avi") -> "video/x-msvideo"
            else -> "video/mp4"
        }
    }

    // ===== DLNA (servizio) =====

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    fun dlnaTargets(secs: Int = 3): List<Target> {
        // The read timeout covers the scan time plus 6 s of margin, so secs=3 waits up to 9000 ms.
        val b = get("/dlna/scan?secs=$secs", (secs + 6) * 1000) ?: return emptyList()
        return try {
            val a = JSONArray(b)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // A missing "name" becomes "TV"; an empty "model" falls back to "address".
                Target(KIND_DLNA, o.optString("id"), o.optString("name", "TV"),
                    o.optString("model").ifEmpty { o.optString("address") })
            }
        } catch (e: Exception) { emptyList() }
    }

    /** null se partito, altrimenti messaggio d'errore. */
    fun dlnaPlay(controlUrl: String, url: String, title: String): String? {
        val b = get("/dlna/play?c=${enc(controlUrl)}&u=${enc(url)}&t=${enc(title)}", 12000)
            ?: return "nessuna risposta"
        // Success means the body contains "ok" as a quoted string anywhere; any other body is
        // handed back unchanged as the error text.
        return if (b.contains("\"ok\"")) null else b
    }

    fun dlnaCmd(controlUrl: String, action: String): String? =
        get("/dlna/cmd?c=${enc(controlUrl)}&a=$action", 8000)

    fun dlnaSeek(controlUrl: String, toSec: Long): String? =
        get("/dlna/seek?c=${enc(controlUrl)}&s=$toSec", 8000)

    /**
     * Any failure yields null, including a refused connection, a timeout or an HTTP error status,
     * since reading inputStream throws on those. The same timeout applies to both connect and
     * read.
     */
    private fun get(path: String, timeout: Int): String? = try {
        val conn = URL(BASE + path).openConnection() as HttpURLConnection
        conn.connectTimeout = timeout; conn.readTimeout = timeout
        conn.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) { null }
}
