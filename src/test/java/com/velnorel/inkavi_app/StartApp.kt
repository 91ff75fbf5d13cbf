/*
 * Runs one pass of the host side by hand. It loads the reading list file named by the "list"
 * system property into the HomeWidget store, places the widget and prints each rendered item. It
 * then taps the first item, starts MainActivity from the resulting intent and prints the calls its
 * messenger received. The output goes to stdout and nothing is asserted.
 */
package com.velnorel.inkavi_app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start (README): the host's part, as a launcher and home screen would do it. Saves the reading
 * list from the file named by -Dlist where the Dart side saves it, places the widget, prints what it
 * shows, taps the first item and prints what reached the Dart side.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            .putString("widget_series_list", File(System.getProperty("list")!!).readText()).commit()
        val host = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = host.createWidget(CurrentSeriesWidgetProvider::class.java, R.layout.current_series_widget)
        // Waits for the drawing threads, otherwise the view read next may still be empty.
        awaitWidgetUpdates()
        val widget = host.getViewFor(widgetId)
        val empty = widget.requireViewById<TextView>(R.id.empty_state)
        // With the empty state showing, the run ends after printing its text, so no tap happens.
        if (empty.visibility == View.VISIBLE) return println("Widget: empty state: ${empty.text}")

        val list = widget.requireViewById<ViewGroup>(R.id.series_list_container)
        println("Widget:")
        // Prints name, chapter, progress percent, the badge text or "none", and whether a cover
        // drawable was set.
        for (item in (0 until list.childCount).map { list.getChildAt(it) }) {
            val badge = item.requireViewById<TextView>(R.id.item_server_badge)
            println("  ${item.requireViewById<TextView>(R.id.item_series_name).text}" +
                " | ${item.requireViewById<TextView>(R.id.item_chapter_title).text}" +
                " | ${item.requireViewById<ProgressBar>(R.id.item_progress).progress}%" +
                " | badge: ${if (badge.visibility == View.VISIBLE) badge.text else "none"}" +
                " | cover: ${if (item.requireViewById<ImageView>(R.id.item_cover).drawable != null) "set" else "none"}")
        }
        // Taps the first item, which the early return above guarantees exists.
        list.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        // The intent captured from the tap starts a cold MainActivity whose onCreate forwards it.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        println("Tapped the first item; the Dart side received: " + activity.flutterEngine!!.dartExecutor.binaryMessenger.received)
    }
}
