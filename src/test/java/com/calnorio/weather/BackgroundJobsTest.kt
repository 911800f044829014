/*
 * Runs WeatherUpdateWorker, LocationForegroundService and MinimalActivity in a booted app and
 * checks what they do to a placed small widget, whose second text is the city it shows. Most tests
 * start from parisWidget, which stores a token and a Paris location and waits until the widget
 * shows Paris, then move the stored location and check that the widget follows. runWorker enqueues
 * the worker through WorkManager and pumps the main looper until the work is finished, so the
 * assertions run after its effects.
 */
package com.calnorio.weather

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnotor.widget.values.widget.WeatherAppWidgetReceiverSmall
import com.jalnotor.widget.values.widget.backgroundWorkers.LocationForegroundService
import com.jalnotor.widget.values.widget.backgroundWorkers.RECOVERY_WORKER_TAG
import com.jalnotor.widget.values.widget.backgroundWorkers.WeatherUpdateWorker
import com.jalnotor.widget.values.widget.backgroundWorkers.WorkerNames
import com.jalnotor.widget.values.widget.backgroundWorkers.scheduleOneTimeUpdateWorker
import com.jalnotor.widget.values.widget.backgroundWorkers.scheduleRecoveryWorker
import com.jalnotor.widget.values.widget.backgroundWorkers.scheduleWeatherWidgetUpdate
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.TokenProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The update worker, the location service and MinimalActivity. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    /**
     * The fix carries the current wall-clock time; the provider defaults to "test", and the
     * service test passes "gps".
     */
    private fun at(lat: Double, lon: Double, provider: String = "test") =
        Location(provider).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() }

    /** Boots the app signed in at Paris with a small widget showing its weather. */
    private fun parisWidget(token: String): Pair<Application, Int> {
        // boot comes first, so the token and location below are written into this run's
        // application.
        val app = AppHost.boot()
        TokenProvider(app).saveToken(token)
        AppStorage(app).setLastKnownLocation(at(48.8566, 2.3522))
        // Index 1 of the widget's texts holds the city name; asserting Paris here makes a later
        // change of city attributable to the code under test.
        return app to AppHost.placeWidget(WeatherAppWidgetReceiverSmall::class.java, 110, 110).also {
            assertEquals("Paris", AppHost.texts(it)[1])
        }
    }

    /** Runs WeatherUpdateWorker once through WorkManager, as the unique work [name] when given, and returns how it ended. */
    private fun runWorker(app: Application, name: WorkerNames? = null, tags: List<String> = emptyList()): WorkInfo.State? {
        // Tags let a caller mark the request, as the recovery test does with the recovery tag.
        val request = OneTimeWorkRequestBuilder<WeatherUpdateWorker>().apply { tags.forEach { addTag(it) } }.build()
        val works = WorkManager.getInstance(app)
        // With a name, REPLACE drops any work already held under it, so only this request runs as
        // that unique work.
        if (name == null) works.enqueue(request) else works.enqueueUniqueWork(name.workerName, ExistingWorkPolicy.REPLACE, request)
        // Work replaced under its unique name is gone: null.
        AppHost.pump { works.getWorkInfoById(request.id).get()?.state?.isFinished ?: true }
        // Read after pumping: a finished state, or null when the request was replaced and removed.
        return works.getWorkInfoById(request.id).get()?.state
    }

    @Test
    fun updateWorkerRefreshesEveryWidget() {
        val (app, id) = parisWidget("t3-worker")
        // Moving the stored location to Tokyo after placement means only the worker's run can
        // change the shown city.
        AppStorage(app).setLastKnownLocation(at(35.6762, 139.6503))
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(app))
        // The widget redraws after the worker ends, so the looper is pumped until Tokyo shows
        // before asserting.
        AppHost.pump { AppHost.texts(id).getOrNull(1) == "Tokyo" }
        assertEquals("Tokyo", AppHost.texts(id)[1])
    }

    @Test
    fun recoveryWorkerRefreshesEveryWidgetWithoutReplacingItself() {
        val (app, id) = parisWidget("t3-recovery")
        AppStorage(app).setLastKnownLocation(at(35.6762, 139.6503))
        // If the worker replaced its own unique recovery work while running, this request would
        // end cancelled or gone rather than SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(app, WorkerNames.WEATHER_RECOVERY_WORKER, listOf(RECOVERY_WORKER_TAG)))
        AppHost.pump { AppHost.texts(id).getOrNull(1) == "Tokyo" }
        assertEquals("Tokyo", AppHost.texts(id)[1])
    }

    @Test
    fun updateWorkerWithoutWidgetsCancelsTheThreeUniqueWorks() {
        // No widget is placed, so the worker finds none.
        val app = AppHost.boot()
        scheduleWeatherWidgetUpdate(app)
        scheduleRecoveryWorker(app)
        scheduleOneTimeUpdateWorker(app)
        // One list of states per WorkerNames entry; the expected three lists assume three names,
        // each scheduled once above.
        fun states() = WorkerNames.entries.map { n ->
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(n.workerName).get().map { it.state }
        }
        assertEquals(List(3) { listOf(WorkInfo.State.ENQUEUED) }, states())
        // Run as plain unnamed work, the worker still succeeds and cancels all three unique works.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(app))
        assertEquals(List(3) { listOf(WorkInfo.State.CANCELLED) }, states())
    }

    @Test
    fun locationServiceStoresEachFixAndRefreshesCurrentLocationWidgets() {
        val (app, id) = parisWidget("t3-service")
        // Fine location and foreground-service-location permissions are granted before the service
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        val controller = Robolectric.buildService(LocationForegroundService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        // A foreground notification shows the service went into the foreground on start.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Fixes come at the requested interval (5 minutes) at the earliest.
        val fixes = listOf("Tokyo" to at(35.6762, 139.6503, "gps"), "Sydney" to at(-33.8688, 151.2093, "gps"))
        // Elapsed times are 0 and then 6 minutes, so the second fix comes past the 5-minute
        // interval.
        fixes.forEachIndexed { i, (city, fix) ->
            locations.simulateLocation(fix.apply { elapsedRealtimeNanos = TimeUnit.MINUTES.toNanos(6L * i) })
            AppHost.pump { AppHost.texts(id).getOrNull(1) == city }
            // Each fix must both be stored and move the widget to its city.
            val stored = AppStorage(app).getLastKnownLocation()!!
            assertEquals(listOf(fix.latitude, fix.longitude), listOf(stored.latitude, stored.longitude))
            assertEquals(city, AppHost.texts(id)[1])
        }
        // Once the service is destroyed, fixes are no longer stored.
        controller.destroy()
        // This fix comes at 12 minutes, past the interval, so only the destroyed service explains
        // it not being stored.
        locations.simulateLocation(at(35.6762, 139.6503, "gps").apply { elapsedRealtimeNanos = TimeUnit.MINUTES.toNanos(12L) })
        AppHost.pump(Duration.ofSeconds(2))
        // The stored latitude is still Sydney's.
        assertEquals(-33.8688, AppStorage(app).getLastKnownLocation()!!.latitude, 0.0)
    }

    @Test
    fun minimalActivityStartsWithTheAppThemeAndLogsItsCreation() {
        // setup runs the activity through creation, so its theme and creation log can be read at
        // once.
        val activity = Robolectric.buildActivity(MinimalActivity::class.java).setup().get()
        assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
        assertTrue(ShadowLog.getLogsForTag("MinimalActivity").any { it.msg.endsWith("MinimalActivity created") })
    }
}
