/*
 * Exercises CurrentSeriesWidgetProvider under Robolectric the way a home screen would. Each test
 * first writes a JSON reading list into SharedPreferences under "widget_series_list", then places
 * a widget through the shadow AppWidgetManager, and then reads the views it rendered. Saving must
 * come before place(), because placing the widget is what makes the provider read the stores.
 * Rendering runs on "InkaviWidget" threads, so every read goes through shown(), which joins those
 * threads before taking the view.
 */
package com.velnorel.inkavi_app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Waits for the threads on which onUpdate draws the widgets. */
fun awaitWidgetUpdates() = Thread.getAllStackTraces().keys.filter { it.name == "InkaviWidget" }.forEach { it.join() }

@RunWith(RobolectricTestRunner::class)
class CurrentSeriesWidgetProviderTest {
    /**
     * One application instance backs both the preference stores and the widget manager, so data
     * saved here is what the provider reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Writes the entries as one JSON array string, for example "[{...},{...}]"; commit() is
     * synchronous, so the data is in place before the next place() call.
     */
    private fun save(store: String, vararg entries: String) =
        app.getSharedPreferences(store, Context.MODE_PRIVATE).edit()
            .putString("widget_series_list", entries.joinToString(",", "[", "]")).commit()

    /**
     * Progress is built as "0.$id", so id 6 gives 0.6, which the widget shows as 60; `more` is
     * inserted before the closing brace to add extra fields.
     */
    private fun entry(id: Int, time: Long, more: String = "") =
        """{"seriesId":$id,"seriesName":"S$id","chapterTitle":"Ch $id","progress":0.$id,"lastReadTime":$time$more}"""

    /**
     * Returns the new widget id; Robolectric's createWidget inflates the layout and has the
     * provider update that id.
     */
    private fun place() = widgets.createWidget(CurrentSeriesWidgetProvider::class.java, R.layout.current_series_widget)

    /**
     * Joining the drawing threads first keeps getViewFor from returning a widget that onUpdate has
     * not finished filling.
     */
    private fun shown(widgetId: Int): View {
        awaitWidgetUpdates()
        return widgets.getViewFor(widgetId)
    }

    private fun items(widgetId: Int): List<View> {
        val list = shown(widgetId).requireViewById<ViewGroup>(R.id.series_list_container)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * Gives the cover bitmap's size as "WxH", or null when no drawable was set.
     */
    private fun View.coverSize() = (requireViewById<ImageView>(R.id.item_cover).drawable as BitmapDrawable?)
        ?.bitmap?.let { "${it.width}x${it.height}" }

    /**
     * Encodes a blank RGB image, so the covers differ only by their dimensions.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test
    fun showsNewestFiveFromHomeWidgetStoreElseFlutterStore() {
        save("FlutterSharedPreferences", entry(9, 1))
        save("HomeWidgetPreferences", entry(2, 20), entry(6, 60, ""","serverName":"Home""""),
            entry(1, 10), entry(4, 40), entry(3, 30), entry(5, 50))
        val shown = items(place())
        assertEquals(listOf("S6", "S5", "S4", "S3", "S2"), shown.map { it.text(R.id.item_series_name) })
        assertEquals("Ch 6", shown[0].text(R.id.item_chapter_title))
        assertEquals(60, shown[0].requireViewById<ProgressBar>(R.id.item_progress).progress)
        // Only the entry that carries serverName gets a visible badge.
        assertEquals("Home", shown[0].text(R.id.item_server_badge))
        assertEquals(View.VISIBLE, shown[0].requireViewById<View>(R.id.item_server_badge).visibility)
        assertEquals(View.GONE, shown[1].requireViewById<View>(R.id.item_server_badge).visibility)

        // Emptying the HomeWidget store makes the provider fall back to the Flutter store, so S9
        // appears.
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(listOf("S9"), items(place()).map { it.text(R.id.item_series_name) })
    }

    @Test
    fun showsEmptyStateWithoutListOrWithEntryLackingSeriesId() {
        val empty = shown(place())
        assertEquals(View.VISIBLE, empty.requireViewById<View>(R.id.empty_state).visibility)
        assertEquals(View.GONE, empty.requireViewById<View>(R.id.series_list_container).visibility)

        // One valid entry next to an entry without seriesId still gives the empty state, so that
        // entry spoils the whole list.
        save("HomeWidgetPreferences", entry(1, 10), """{"seriesName":"No id"}""")
        assertEquals(View.VISIBLE, shown(place()).requireViewById<View>(R.id.empty_state).visibility)
    }

    @Test
    fun loadsCoversFromFileDataUriAndHttpShrunkToFit() {
        // Traced sizes: 300x420 shrinks by a third to 100x140, 200x140 halves to 100x70, and 50x60
        // is kept as it is, so no cover is enlarged.
        val file = File.createTempFile("cover", ".png").apply { writeBytes(png(300, 420)) }
        val dataUri = "data:image/png;base64," + Base64.getEncoder().encodeToString(png(200, 140))
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The server answers only once place() has returned, so a download that holds the main thread times out.
        val mainThreadFree = CountDownLatch(1)
        // The handler blocks for up to 10 seconds on the latch, then sends a chunked body (length
        // 0).
        server.createContext("/cover.png") { mainThreadFree.await(10, TimeUnit.SECONDS); it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write(png(50, 60)) } }
        server.start()
        try {
            save("HomeWidgetPreferences",
                entry(1, 40, ""","coverUrl":"${file.path}""""),
                entry(2, 30, ""","coverUrl":"$dataUri","coverHttpUrl":"http://127.0.0.1:1/none.png""""),
                entry(3, 20, ""","coverHttpUrl":"http://127.0.0.1:${server.address.port}/cover.png""""),
                entry(4, 10, ""","coverUrl":"data:image/png;base64,@@not base64@@""""))
            val widgetId = place()
            // The latch is released only after place() returns, so the cover can arrive only if it
            // is downloaded off the main thread.
            mainThreadFree.countDown()
            val shown = items(widgetId)
            // The invalid base64 in entry 4 leaves that item without a cover, while the item
            // itself is still listed.
            assertEquals(listOf("100x140", "100x70", "50x60", null), shown.map { it.coverSize() })
            assertEquals("S4", shown[3].text(R.id.item_series_name))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun refreshRedrawsEveryPlacedWidgetFromCurrentData() {
        save("HomeWidgetPreferences", entry(1, 10))
        val first = place()
        val second = place()
        save("HomeWidgetPreferences", entry(2, 20), entry(3, 30))
        shown(first).requireViewById<View>(R.id.widget_refresh).performClick()
        // Running the main looper delivers the intent fired by the click.
        ShadowLooper.idleMainLooper()
        for (id in listOf(first, second)) {
            assertEquals(listOf("S3", "S2"), items(id).map { it.text(R.id.item_series_name) })
        }
    }
}
