package com.calnorio.weather

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidkeystore.AndroidKeyStoreStub
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.getcapacitor.MessageHandler
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import weatherstub.WeatherStubServer
import java.time.Duration

/**
 * The host's part, as Android would do it: boots the application (keystore provider, WorkManager as the
 * manifest's InitializationProvider would), launches MainActivity, posts the page's messages to the bridge
 * and reads what comes back; places widgets through the shadow AppWidgetManager.
 */
object AppHost {
    /** The weather stand-in on this machine; the app is pointed at it before its API classes load. */
    val server: WeatherStubServer by lazy {
        WeatherStubServer.start(0).also { System.setProperty("weather.baseUrl", it.baseUrl()) }
    }

    fun boot(): Application {
        server
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        // A new application each run: WorkManager's instances of an earlier one in this JVM are dropped.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        // Glance's session lock is static too: an update of an earlier run, whose resumption went with that run's main
        // looper, would hold it for good. Each run takes a lock of its own.
        val sessions = Class.forName("androidx.glance.session.SessionManagerKt").getDeclaredField("GlanceSessionManager")
            .apply { isAccessible = true }.get(null)
        sessions.javaClass.getDeclaredField("mutex").apply { isAccessible = true }.set(sessions, Mutex())
        // A device on a network with internet access.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "120.0.6099.43"
        })
        return app
    }

    /** Runs the main looper and the plugins' threads until [done] holds or [timeout] passes. */
    fun pump(timeout: Duration = Duration.ofSeconds(20), done: () -> Boolean = { false }) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + timeout.toNanos()
        while (!done() && System.nanoTime() < end) {
            // One task at a time, so that each script the WebView runs is seen; time moves on only when idle.
            if (looper.isIdle) { Thread.sleep(5); if (looper.isIdle) ShadowSystemClock.advanceBy(Duration.ofMillis(50)) }
            else looper.runOneTask()
        }
    }

    class Bridge(val activity: MainActivity) {
        private val webView: WebView = activity.bridge.webView
        private val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        /** Every message the native side sent to the page, decoded from window.Capacitor.fromNative(...). */
        val received = mutableListOf<JSONObject>()
        private var last: String? = null
        private var next = 0

        private fun collect() {
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js !== last) {
                last = js
                if (js.startsWith("window.Capacitor.fromNative(")) {
                    received += JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
                }
            }
        }

        /** Posts [message] as the page does and returns the answer with its callbackId. */
        fun post(message: JSONObject): JSONObject? {
            val id = message.getString("callbackId")
            handler.postMessage(message.toString())
            var answer: JSONObject? = null
            pump { collect(); answer = received.firstOrNull { it.optString("callbackId") == id }; answer != null }
            return answer
        }

        fun call(pluginId: String, method: String, options: JSONObject = JSONObject()): JSONObject? =
            post(JSONObject().put("callbackId", "${++next}").put("pluginId", pluginId)
                .put("methodName", method).put("options", options))

        /** Waits for a further message with [callbackId] (an event of a kept call) after [seen] of them. */
        fun awaitMessage(callbackId: String, seen: Int, timeout: Duration = Duration.ofSeconds(10)): JSONObject? {
            pump(timeout) { collect(); received.count { it.optString("callbackId") == callbackId } > seen }
            return received.filter { it.optString("callbackId") == callbackId }.getOrNull(seen)
        }
    }

    fun launch(): Bridge = Bridge(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    private var lastWidgetId = 0

    /** The texts a widget shows while its first entry is on its way. */
    private val transient = setOf(listOf(), listOf("Loading..."), listOf("No Weather Data", "Reload"))

    /**
     * Places a widget of [receiver] as the launcher would (APPWIDGET_ENABLED for the first, then APPWIDGET_UPDATE)
     * and returns its id once Glance has drawn what [until] waits for.
     */
    fun placeWidget(
        receiver: Class<out GlanceAppWidgetReceiver>, minWidth: Int, minHeight: Int,
        until: (List<String>) -> Boolean = { it !in transient }
    ): Int {
        val app = RuntimeEnvironment.getApplication()
        val widgets = AppWidgetManager.getInstance(app)
        val manager = shadowOf(widgets)
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(app, receiver); this.minWidth = minWidth; this.minHeight = minHeight
            initialLayout = R.layout.glance_placeholder
        }
        manager.addInstalledProvider(info)
        val id = ++lastWidgetId
        manager.bindAppWidgetId(id, info.provider)
        manager.putWidgetInfo(id, info)
        if (widgets.getAppWidgetIds(info.provider).size == 1) {
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(info.provider))
        }
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        pump(Duration.ofSeconds(20)) { until(texts(id)) }
        return id
    }

    /** The texts a widget shows, in layout order. */
    fun texts(widgetId: Int): List<String> {
        val view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId)
        return view?.let { collectTexts(it) } ?: emptyList()
    }

    private fun collectTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { collectTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
