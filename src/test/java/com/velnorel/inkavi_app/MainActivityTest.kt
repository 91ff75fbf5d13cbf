/*
 * Checks that widget taps and the resume broadcast reach MainActivity as "widgetAction" calls on
 * the "com.velnorel.inkavi_app/widget" channel. A rendered widget supplies the real tap intents.
 * These intents start the activity cold through buildActivity, or arrive while it runs through
 * newIntent. dartCalls reads back what the engine's messenger received.
 */
package com.velnorel.inkavi_app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun widget(): View {
        // Entry 7 carries serverId "srv" and the newer lastReadTime, so it is child 0; entry 8 has
        // no serverId and is child 1.
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit().putString("widget_series_list",
            """[{"seriesId":7,"serverId":"srv","lastReadTime":2},{"seriesId":8,"lastReadTime":1}]""").commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(CurrentSeriesWidgetProvider::class.java, R.layout.current_series_widget)
        awaitWidgetUpdates()
        return widgets.getViewFor(widgetId)
    }

    /**
     * Clicks, runs the main looper so the click's intent fires, and returns the activity intent
     * that the shadow application captured.
     */
    private fun tap(view: View): Intent {
        view.performClick()
        ShadowLooper.idleMainLooper()
        return shadowOf(app).nextStartedActivity
    }

    private fun dartCalls(activity: MainActivity) =
        activity.flutterEngine!!.dartExecutor.binaryMessenger.received.map { it.toString() }

    /**
     * Matches MethodCall.toString with a map argument, so the key order seriesId, serverId, action
     * matters.
     */
    private fun call(seriesId: Int, serverId: String, action: String) =
        "com.velnorel.inkavi_app/widget: widgetAction {seriesId=$seriesId, serverId=$serverId, action=$action}"

    @Test
    fun itemTapsReachDartSideAsOpenOnColdStartAndWhileRunning() {
        val list = widget().requireViewById<ViewGroup>(R.id.series_list_container)
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap(list.getChildAt(0))).setup()
        controller.newIntent(tap(list.getChildAt(1)))
        // The missing serverId of entry 8 arrives as an empty string.
        assertEquals(listOf(call(7, "srv", "open"), call(8, "", "open")), dartCalls(controller.get()))
    }

    @Test
    fun intentWithoutSeriesIdSendsNothing() {
        // A tap on the widget body gives an intent without seriesId; so does the plain ACTION_MAIN
        // below, and neither sends a call.
        val bodyTap = tap(widget().requireViewById(R.id.widget_container))
        val controller = Robolectric.buildActivity(MainActivity::class.java, bodyTap).setup()
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(emptyList<String>(), dartCalls(controller.get()))
    }

    @Test
    fun resumeBroadcastReachesDartSideAsResume() {
        // The broadcast goes straight to the provider, which must start the activity with action
        // "resume".
        app.sendBroadcast(Intent(CurrentSeriesWidgetProvider.ACTION_RESUME_READING)
            .setClass(app, CurrentSeriesWidgetProvider::class.java).putExtra("seriesId", 7).putExtra("serverId", "srv"))
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertEquals(listOf(call(7, "srv", "resume")), dartCalls(activity))
    }
}
