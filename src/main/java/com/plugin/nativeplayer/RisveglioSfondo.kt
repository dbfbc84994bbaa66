package com.plugin.nativeplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Controlla periodicamente, in sfondo, se una serie seguita ha una puntata
 * nuova e in quel caso manda una notifica. Tiene da sé il suo stato nel
 * deposito cifrato.
 *
 * ### Il deposito
 *
 * ```
 * { "titolo": "Nuovo episodio",
 *   "corpo":  "{name} — S{s}E{e}",
 *   "serie": [
 *      { "id":"serie-1","nome":"Esempio","host":"https://iptv.example",
 *        "user":"…","pass":"…","seriesId":"704","base":401 }
 *   ] }
 * ```
 *
 * `base` è il “a che punto sono” di QUELLA serie: la chiave
 * dell'ultima puntata che già conosco.
 *
 * Se nessuna serie ha nulla di nuovo, il deposito non viene riscritto.
 */
class RisveglioSfondo(
    ctx: Context,
    params: WorkerParameters,
) : Worker(ctx, params) {

    override fun doWork(): Result {
        val dep = leggiDeposito(applicationContext) ?: return Result.success()
        val serie = dep.optJSONArray("serie") ?: return Result.success()
        val titolo = dep.optString("titolo")
        val corpo = dep.optString("corpo")
        // Without a title nothing runs, and base is not initialised either.
        if (titolo.isEmpty() || serie.length() == 0) return Result.success()
        var cambiato = false
        for (i in 0 until serie.length()) {
            val s = serie.optJSONObject(i) ?: continue
            try {
                // L'ultima puntata pubblicata della serie (chiave più alta).
                val prossima = ultimaPuntata(s) ?: continue
                val nuovo = prossima.chiave
                val vecchio = s.optLong("base", -1L)
                // A missing base reads as -1. The first run only records the current latest
                // episode, so the series' existing back catalogue triggers no notifications.
                if (vecchio < 0L) {
                    // Prima volta: si memorizza il punto d'inizio, e basta.
                    s.put("base", nuovo)
                    cambiato = true
                } else if (nuovo > vecchio) {
                    // Only the newest episode is announced, even if several arrived since the last
                    // check. The id comes from series and key, so a repeat of the same episode
                    // replaces its notification instead of stacking.
                    avvisa(applicationContext, s.optString("nome"), prossima, titolo, corpo, (s.optString("id") + ":" + nuovo).hashCode())
                    // The series object is held inside dep's array, so this put changes dep; its
                    // base is carried into the stored deposit below.
                    s.put("base", nuovo)
                    cambiato = true
                }
            } catch (_: Exception) { /* una serie rotta non blocca le altre */ }
        }
        // Riscrive il deposito solo se è cambiato qualcosa. L'app può averne salvato uno nuovo
        // mentre si scaricavano le puntate: si rilegge e vi si portano solo le basi avanzate.
        if (cambiato) synchronized(RisveglioSfondo) {
            val ora = leggiDeposito(applicationContext) ?: return Result.success()
            val nuove = ora.optJSONArray("serie") ?: return Result.success()
            for (j in 0 until nuove.length()) {
                val n = nuove.optJSONObject(j) ?: continue
                for (i in 0 until serie.length()) {
                    val s = serie.optJSONObject(i) ?: continue
                    if (s.optString("id") == n.optString("id") && s.optLong("base", -1L) > n.optLong("base", -1L)) n.put("base", s.optLong("base"))
                }
            }
            scriviDeposito(applicationContext, ora)
        }
        // Always success, even when downloads fail: WorkManager never retries. The next period
        // simply checks again.
        return Result.success()
    }

    /**
     * “A che punto sono” di una puntata: un numero che sale seguendo
     * l'ordine di stagione e puntata, anche se attraversa le stagioni.
     */
    class Puntata(val stagione: Int, val numero: Int) {
        /**
         * Season dominates episode, so S4E1 (40001) beats S3E12 (30012). An episode number of
         * 10000 or more would spill into the next season's range.
         */
        val chiave: Long get() = stagione.toLong() * 10000L + numero.toLong()
    }

    /**
     * L'ultima puntata di una serie secondo l'API Xtream
     * (`get_series_info`): quella con la chiave più alta.
     * `null` se mancano host o `seriesId`, o se la risposta non arriva.
     */
    private fun ultimaPuntata(serie: JSONObject): Puntata? {
        val host = serie.optString("host").trimEnd('/')
        val user = serie.optString("user")
        val pass = serie.optString("pass")
        val sid = serie.optString("seriesId")
        if (host.isEmpty() || sid.isEmpty()) return null
        val body = scarica(
            "$host/player_api.php?username=${enc(user)}&password=${enc(pass)}" +
                "&action=get_series_info&series_id=${enc(sid)}",
        ) ?: return null
        // A body that is not JSON throws here. The exception is caught per series in doWork.
        val episodes = JSONObject(body).optJSONObject("episodes") ?: return null
        var migliore: Puntata? = null
        val chiavi = episodes.keys()
        while (chiavi.hasNext()) {
            val k = chiavi.next() // chiave della stagione
            val lista = episodes.optJSONArray(k) ?: continue
            for (i in 0 until lista.length()) {
                val ep = lista.optJSONObject(i) ?: continue
                // Il numero di stagione sta dentro l'episodio ("season"),
                // altrimenti si prende dalla chiave ("1", …).
                val stagione = if (ep.has("season")) ep.optInt("season") else k.toIntOrNull() ?: 0
                // A missing episode_num gives 0.
                val cand = Puntata(stagione, ep.optInt("episode_num"))
                if (migliore == null || cand.chiave > migliore.chiave) migliore = cand
            }
        }
        return migliore
    }

    /**
     * Credentials and id are encoded so that characters such as & or = cannot break the query
     * string.
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8")

    private fun scarica(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.requestMethod = "GET"
            val code = conn.responseCode
            // Any non-2xx status counts as no answer. The finally block still disconnects.
            if (code !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Mostra la notifica di una puntata nuova nel canale [CANALE].
     * `id` è unico per serie e puntata, così più notifiche si affiancano.
     */
    private fun avvisa(context: Context, nome: String, prossima: Puntata, titolo: String, corpo: String, id: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O. Creating one that already exists is harmless,
            // so this runs on every notification.
            nm.createNotificationChannel(NotificationChannel(CANALE, "Nuove puntate", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val n = NotificationCompat.Builder(context, CANALE)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(titolo.replace("{name}", nome))
            // `{name}` diventa il nome della serie, `{s}`/`{e}` stagione
            // e numero della puntata.
            .setContentText(
                corpo.replace("{name}", nome)
                    .replace("{s}", prossima.stagione.toString())
                    .replace("{e}", prossima.numero.toString()),
            )
            .setAutoCancel(true)
        // Without the notification permission, the send fails silently. The base is still
        // advanced, so that episode is never announced later.
        try { NotificationManagerCompat.from(context).notify(id, n.build()) } catch (_: SecurityException) { /* senza permesso di notifica non si mostra nulla */ }
    }

    // ── L'archivio ────────────────────────────────────────────────────────
    // Preferenze cifrate, sotto la chiave “vv-risveglio-deposito”.

    companion object {
        private const val CHIAVE = "vv-risveglio-deposito"
        private const val LAVORO = "vv-controllo-puntate"
        private const val CANALE = "vv-puntate"

        // Le stesse preferenze cifrate di NativePlayerPlugin (vv_secure_prefs).
        private fun prefs(context: Context): SharedPreferences = run {
            val mk = MasterKey.Builder(context)
            mk.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            EncryptedSharedPreferences.create(
                context,
                "vv_secure_prefs",
                mk.build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }

        fun leggiDeposito(ctx: Context): JSONObject? {
            return try {
                val raw = prefs(ctx).getString(CHIAVE, null) ?: return null
                // An empty or unparsable value behaves like no deposit at all: the worker does
                // nothing.
                if (raw.isEmpty()) null else JSONObject(raw)
            } catch (_: Exception) { null }
        }

        fun scriviDeposito(ctx: Context, o: JSONObject) {
            // apply() writes asynchronously. Errors are dropped and the previous deposit stays.
            try { prefs(ctx).edit().putString(CHIAVE, o.toString()).apply() } catch (_: Exception) {}
        }

        /**
         * Salva il deposito ricevuto come testo JSON.
         *
         * @param json Il deposito, come testo JSON.
         */
        @Synchronized
        fun deposita(ctx: Context, json: String) {
            try {
                // Text that is not a JSON object is discarded, and the old deposit is kept.
                scriviDeposito(ctx, JSONObject(json))
            } catch (_: Exception) { /* un deposito illeggibile si scarta da sé */ }
        }

        /**
         * Pianifica il controllo periodico, solo con la rete connessa.
         *
         * @param minuti Ogni quanti minuti, almeno 15 (minimo di
         *   Android per i lavori periodici).
         */
        fun pianifica(ctx: Context, minuti: Long) {
            val lavoro = PeriodicWorkRequest.Builder(RisveglioSfondo::class.java, maxOf(minuti, 15L), TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            // KEEP: se il lavoro esiste già, resta com'è.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(LAVORO, ExistingPeriodicWorkPolicy.KEEP, lavoro)
        }

        fun ferma(ctx: Context) {
            try { WorkManager.getInstance(ctx).cancelUniqueWork(LAVORO) } catch (_: Exception) {}
        }

        /**
         * Lo stato delle serie che hanno già una `base`.
         *
         * @return L'oggetto JSON `{ "tv:<id>": <base>, … }`, o `{}` se
         *   non c'è deposito.
         */
        fun statoJson(ctx: Context): String {
            val dep = leggiDeposito(ctx) ?: return "{}"
            val serie = dep.optJSONArray("serie") ?: return "{}"
            val out = JSONObject()
            for (i in 0 until serie.length()) {
                val s = serie.optJSONObject(i) ?: continue
                val base = s.optLong("base", -1L)
                // Series not yet seen by the worker (base below 0) are left out.
                if (base >= 0L) out.put("tv:" + s.optString("id"), base)
            }
            return out.toString()
        }
    }
}
