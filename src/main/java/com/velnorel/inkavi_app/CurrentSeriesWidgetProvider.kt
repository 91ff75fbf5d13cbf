/*
 * Builds a home-screen widget that lists up to five recently read series from JSON kept in shared
 * preferences. onUpdate hands each widget id to updateAppWidget on a worker thread. That method
 * calls loadSeriesList to parse and sort entries, then createSeriesItemView for each row, which
 * uses loadCoverImage to read a file path, data URI or HTTP URL and shrinks the result with
 * resizeForWidget. Row taps and the header tap open MainActivity, and only row taps carry the
 * series and server ids as extras. The refresh button broadcasts ACTION_APPWIDGET_UPDATE back to
 * this provider for every placed instance, which repeats the whole pass.
 */
package com.velnorel.inkavi_app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class CurrentSeriesWidgetProvider : AppWidgetProvider() {

    companion object {
        const val ACTION_RESUME_READING = "com.velnorel.inkavi_app.ACTION_RESUME_READING"
        const val EXTRA_SERIES_ID = "seriesId"
        const val EXTRA_SERVER_ID = "serverId"

        /**
         * Rebuilds one widget instance from scratch on each call and does blocking file and
         * network reads, so callers must run it off the main thread. Any exception aborts this
         * instance's update and leaves its previous RemoteViews on screen.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                val views = RemoteViews(context.packageName, R.layout.current_series_widget)

                // Load saved series data
                val seriesList = loadSeriesList(context)
                
                if (seriesList.isEmpty()) {
                    views.setViewVisibility(R.id.series_list_container, View.GONE)
                    views.setViewVisibility(R.id.empty_state, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.series_list_container, View.VISIBLE)
                    views.setViewVisibility(R.id.empty_state, View.GONE)
                    
                    // Clear existing views
                    views.removeAllViews(R.id.series_list_container)
                    
                    // Add series items (max 5)
                    val itemLimit = 5
                    // A row that fails to build is logged and skipped, so the list can show fewer
                    // than five rows even when more entries exist.
                    seriesList.take(itemLimit).forEach { series ->
                        try {
                            val itemView = createSeriesItemView(context, series)
                            views.addView(R.id.series_list_container, itemView)
                        } catch (e: Exception) {
                            android.util.Log.e("InkaviWidget", "Error adding series item: ${e.message}")
                        }
                    }
                }

                // Setup click listener for widget
                val intent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // The header intent carries no seriesId extra, so MainActivity reads the default
                // -1 and sends nothing to Flutter; the tap only brings the app forward.
                val pendingIntent = PendingIntent.getActivity(
                    context, 0, intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

                // Setup refresh button - force update all widgets
                val refreshIntent = Intent(context, CurrentSeriesWidgetProvider::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        appWidgetManager.getAppWidgetIds(ComponentName(context, CurrentSeriesWidgetProvider::class.java))
                    )
                }
                val refreshPendingIntent = PendingIntent.getBroadcast(
                    context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent)

                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                android.util.Log.e("InkaviWidget", "Error updating widget: ${e.message}")
                e.printStackTrace()
            }
        }

        /**
         * Returns entries newest first by lastReadTime, and entries without that field default to
         * 0 and sort last. If neither store holds the key, the list is empty. Any parse error,
         * including a single entry without seriesId, discards the whole list rather than just that
         * entry.
         */
        private fun loadSeriesList(context: Context): List<SeriesEntry> {
            // Try HomeWidgetPreferences first
            val homeWidgetPrefs: SharedPreferences = context.getSharedPreferences(
                "HomeWidgetPreferences", Context.MODE_PRIVATE
            )
            
            // Fallback to FlutterSharedPreferences
            val flutterPrefs: SharedPreferences = context.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE
            )
            
            // HomeWidgetPreferences wins whenever it holds the key, and FlutterSharedPreferences
            // is read only when the key is absent there.
            val jsonData = homeWidgetPrefs.getString("widget_series_list", null)
                ?: flutterPrefs.getString("widget_series_list", null)
            
            if (jsonData == null) return emptyList()

            return try {
                val jsonArray = JSONArray(jsonData)
                val list = mutableListOf<SeriesEntry>()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    list.add(SeriesEntry.fromJson(obj))
                }
                list.sortedByDescending { it.lastReadTime }
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        }

        private fun createSeriesItemView(
            context: Context,
            series: SeriesEntry
        ): RemoteViews {
            val itemView = RemoteViews(context.packageName, R.layout.widget_series_item)

            // Load cover image — try coverUrl first, then coverHttpUrl, then skip
            val coverSource = series.coverUrl.ifEmpty { null }
                ?: series.coverHttpUrl.ifEmpty { null }

            android.util.Log.d("InkaviWidget", "Cover for ${series.seriesName}: coverUrl='${series.coverUrl.take(30)}' coverHttpUrl='${series.coverHttpUrl.take(50)}' resolved='${coverSource}'")

            if (coverSource != null) {
                try {
                    val bitmap = loadCoverImage(coverSource)
                    android.util.Log.d("InkaviWidget", "Bitmap loaded: ${bitmap != null} size=${bitmap?.width}x${bitmap?.height}")
                    if (bitmap != null) {
                        itemView.setImageViewBitmap(R.id.item_cover, bitmap)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("InkaviWidget", "Cover error for ${series.seriesName}: ${e.message}")
                }
            }

            // Texts
            itemView.setTextViewText(R.id.item_series_name, series.seriesName)
            itemView.setTextViewText(R.id.item_chapter_title, series.chapterTitle)

            // Progress
            val progressPercent = (series.progress * 100).toInt().coerceIn(0, 100)
            itemView.setProgressBar(R.id.item_progress, 100, progressPercent, false)

            // Server badge
            if (series.serverName.isNotEmpty()) {
                itemView.setViewVisibility(R.id.item_server_badge, View.VISIBLE)
                itemView.setTextViewText(R.id.item_server_badge, series.serverName)
            } else {
                itemView.setViewVisibility(R.id.item_server_badge, View.GONE)
            }

            // Click intent
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra(EXTRA_SERIES_ID, series.seriesId)
                if (series.serverId.isNotEmpty()) {
                    putExtra(EXTRA_SERVER_ID, series.serverId)
                }
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Using seriesId as the request code gives each row its own PendingIntent. Intents
            // that differ only in extras count as equal, so with one shared code
            // FLAG_UPDATE_CURRENT would overwrite the extras and every row would open the last
            // series.
            val pendingIntent = PendingIntent.getActivity(
                context, series.seriesId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            itemView.setOnClickPendingIntent(R.id.series_item_container, pendingIntent)

            return itemView
        }

        /**
         * Picks a decoder by prefix: a leading slash is a file path, data:image is a data URI
         * whose payload after the first comma is Base64, and any http prefix, https included, is
         * downloaded. Other strings or a failed decode give null. A decoded image is capped at 100
         * by 140 pixels.
         */
        private fun loadCoverImage(urlString: String): Bitmap? {
            val original = when {
                // Local file path — decode directly from disk
                urlString.startsWith("/") -> {
                    try {
                        BitmapFactory.decodeFile(urlString)
                    } catch (e: Exception) {
                        null
                    }
                }
                // Base64 data URI
                urlString.startsWith("data:image") -> {
                    try {
                        val base64 = urlString.substringAfter(",")
                        val bytes = Base64.decode(base64, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    } catch (e: Exception) {
                        null
                    }
                }
                // HTTP URL — download
                urlString.startsWith("http") -> loadBitmapFromUrl(urlString)
                else -> null
            }
            return original?.let { resizeForWidget(it, 100, 140) }
        }

        /**
         * Scales by the tighter ratio to keep the aspect ratio. A 300x420 image gives min(0.333,
         * 0.333) and becomes 100x140, while 200x200 gives min(0.5, 0.7) = 0.5 and becomes 100x100.
         * Images already within bounds are returned unchanged.
         */
        private fun resizeForWidget(original: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            val w = original.width
            val h = original.height
            if (w <= maxWidth && h <= maxHeight) return original

            val scale = minOf(maxWidth.toFloat() / w, maxHeight.toFloat() / h)
            val newW = (w * scale).toInt()
            val newH = (h * scale).toInt()
            return Bitmap.createScaledBitmap(original, newW, newH, true)
        }

        /**
         * Waits at most five seconds to connect and five to read. Any failure returns null,
         * including an error status that makes inputStream throw. The connection is closed in
         * every case.
         */
        private fun loadBitmapFromUrl(urlString: String): Bitmap? {
            var connection: HttpURLConnection? = null
            return try {
                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.connect()
                val inputStream = connection.inputStream
                inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                connection?.disconnect()
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Covers may be downloaded, which Android forbids on the main thread; goAsync keeps the
        // broadcast alive until the worker has pushed every widget.
        val pendingResult = goAsync()
        Thread({
            try {
                for (appWidgetId in appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            } finally {
                // Finishing in finally releases the broadcast even if the loop throws.
                pendingResult?.finish()
            }
        }, "InkaviWidget").start()
    }

    /**
     * super.onReceive runs first so standard widget broadcasts, including the refresh button's,
     * still reach onUpdate. A resume broadcast becomes an activity launch with action "resume",
     * and seriesId is -1 when the extra is absent.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == ACTION_RESUME_READING) {
            val seriesId = intent.getIntExtra(EXTRA_SERIES_ID, -1)
            val serverId = intent.getStringExtra(EXTRA_SERVER_ID)
            
            // Launch MainActivity to handle resume
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(EXTRA_SERIES_ID, seriesId)
                putExtra(EXTRA_SERVER_ID, serverId)
                putExtra("action", "resume")
            }
            context.startActivity(launchIntent)
        }
    }

    /**
     * fromJson requires seriesId and throws without it, while every other field falls back to an
     * empty string or zero.
     */
    data class SeriesEntry(
        val seriesId: Int,
        val seriesName: String,
        val coverUrl: String,
        val coverHttpUrl: String,
        val chapterTitle: String,
        val progress: Double,
        val lastReadTime: Long,
        val serverName: String,
        val serverId: String
    ) {
        companion object {
            fun fromJson(json: JSONObject) = SeriesEntry(
                seriesId = json.getInt("seriesId"),
                seriesName = json.optString("seriesName", ""),
                coverUrl = json.optString("coverUrl", ""),
                coverHttpUrl = json.optString("coverHttpUrl", ""),
                chapterTitle = json.optString("chapterTitle", ""),
                progress = json.optDouble("progress", 0.0),
                lastReadTime = json.optLong("lastReadTime", 0L),
                serverName = json.optString("serverName", ""),
                serverId = json.optString("serverId", "")
            )
        }
    }
}
