/*
 * Forwards widget taps to Flutter over a method channel. handleWidgetIntent runs from onCreate on
 * a cold launch and from onNewIntent when the clear-top flag reuses the running activity, and it
 * sends seriesId, serverId and action as a "widgetAction" call.
 */
package com.velnorel.inkavi_app

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    private val CHANNEL = "com.velnorel.inkavi_app/widget"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWidgetIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleWidgetIntent(intent)
    }

    private fun handleWidgetIntent(intent: Intent?) {
        if (intent == null) return
        val seriesId = intent.getIntExtra("seriesId", -1)
        // -1 marks an intent without a series, such as the widget header tap, and such intents
        // send nothing. If flutterEngine is null, the call is dropped.
        if (seriesId != -1) {
            val serverId = intent.getStringExtra("serverId") ?: ""
            val action = intent.getStringExtra("action") ?: "open"

            flutterEngine?.dartExecutor?.let {
                MethodChannel(it.binaryMessenger, CHANNEL).invokeMethod(
                    "widgetAction",
                    mapOf(
                        "seriesId" to seriesId,
                        "serverId" to serverId,
                        "action" to action
                    )
                )
            }
        }
    }
}
