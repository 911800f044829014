/*
 * Drives the widget settings screen under Robolectric. The test places a small widget, clicks the
 * widget's settings button and builds the screen from the intent that click started. It collects
 * every Compose view root through ViewRootForTest.onViewCreatedCallback, so nodes() can read each
 * attached semantics tree, popups included. tap() runs a node's OnClick and then advances time.
 * After the edits and Save, the test checks the activity result, the stored configuration and the
 * redrawn widget.
 */
package com.calnorio.weather

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.jalnotor.widget.values.widget.WeatherAppWidgetReceiverSmall
import com.jalnotor.widget.values.widget.models.CityEntity
import com.jalnotor.widget.values.widget.models.WeatherCondition
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.TokenProvider
import com.jalnotor.widget.values.widget.settings.WidgetConfigActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The configuration screen, opened from the widget's settings button. Its Compose content is read
 * and tapped through the semantics tree (androidx.compose.ui.test is not on the class path): a tap runs the
 * node's OnClick action, which is the onClick the screen gave the row, menu item, switch or button.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetConfigActivityTest {
    /**
     * Filled only while the callback set inside the test is active, so it must be installed before
     * the activity is built. Each opened menu adds its own root here.
     */
    private val roots = mutableListOf<ViewRootForTest>()

    /**
     * The callback is static, so it is cleared after each test; otherwise later tests would keep
     * appending to this list.
     */
    @After
    fun forgetRoots() { ViewRootForTest.onViewCreatedCallback = null }

    /**
     * Depth-first with the parent before its children, so last { } finds the latest matching view
     * in layout order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    private val SemanticsNode.text get() = config.getOrNull(SemanticsProperties.Text)?.joinToString()

    /** Every node on screen, the menus' popups included. */
    private fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    /** Taps the last node on screen that [matches], or the nearest tappable node holding it. */
    private fun tap(matches: (SemanticsNode) -> Boolean) {
        // last(matches) takes the most recently listed match, which is the popup item rather than
        // the row text behind it once a menu is open. If that node has no OnClick, the walk climbs
        // parents to the row or button holding it. It throws if nothing matches or no ancestor is
        // clickable.
        generateSequence(nodes().last(matches)) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        AppHost.pump(Duration.ofMillis(300))
    }

    private fun tap(text: String) = tap { it.text == text }

    @Test
    fun configurationScreenShowsEditsAndSavesTheWidgetsSettings() {
        val app = AppHost.boot()
        // Without the id of a placed widget the screen closes at once.
        assertTrue(Robolectric.buildActivity(WidgetConfigActivity::class.java).setup().get().isFinishing)
        TokenProvider(app).saveToken("t3-config")
        AppStorage(app).setLastKnownLocation(Location("test").apply { latitude = 48.8566; longitude = 2.3522 })
        val id = AppHost.placeWidget(WeatherAppWidgetReceiverSmall::class.java, 110, 110)
        val storage = AppStorage(app)
        val before = storage.getWidgetConfiguration(id)!!
        // The widget's last clickable view is its settings button; clicking it records the intent
        // that the screen is then built from.
        views(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)).last { it.hasOnClickListeners() }.performClick()

        ViewRootForTest.onViewCreatedCallback = { roots += it }
        val activity = Robolectric.buildActivity(WidgetConfigActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        AppHost.pump(Duration.ofMillis(500))
        assertFalse(activity.isFinishing)
        val conditions = listOf(before.condition1, before.condition2, before.condition3, before.condition4)
        val rows = listOf("Location", before.city.name) +
            conditions.flatMapIndexed { i, c -> listOf("Condition #${i + 1}", c.getSettingsText()) } + "Location Switching"
        // With conditions A to D, the expected texts are Location, the city name, then Condition
        // #1 and A's text through Condition #4 and D's text, then Location Switching: eleven
        // strings, checked against the first eleven texts in tree order.
        assertEquals(rows, nodes().mapNotNull { it.text }.take(rows.size))
        // The preview is read from plain TextViews under the window's decor view, not from the
        // semantics tree.
        fun preview() = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(preview().toString(), before.condition3.getIconString() in preview())

        // Location: the current one first, then the saved ones; pick the first saved one.
        tap(before.city.name)
        val saved = storage.getSavedLocations()!!.map { CityEntity(it.idSavedLocation, it.city!!) }
        // The open menu's root is listed last, so its current-location entry and then the saved
        // ones fill the final saved.size + 1 texts.
        assertEquals((listOf(CityEntity.currentLocation) + saved).map { it.name }, nodes().mapNotNull { it.text }.takeLast(saved.size + 1))
        tap(saved[0].name)
        tap(before.condition3.getSettingsText())
        tap(WeatherCondition.UVI.getSettingsText())
        assertTrue(preview().toString(), WeatherCondition.UVI.getIconString() in preview())
        // Taps the node carrying a toggle state, turning location switching on as the expected
        // configuration below requires.
        tap { SemanticsProperties.ToggleableState in it.config }
        tap("Save")

        AppHost.pump { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // Only the three edited fields may differ from the configuration read before the screen
        // opened.
        val after = before.copy(city = saved[0], condition3 = WeatherCondition.UVI, locationSwitchingEnabled = true)
        assertEquals(after, storage.getWidgetConfiguration(id))
        // The widget is redrawn after the screen closes, so wait until its second text shows the
        // chosen city.
        AppHost.pump { AppHost.texts(id).getOrNull(1) == saved[0].name }
        val texts = AppHost.texts(id)
        assertEquals(saved[0].name, texts[1])
        assertTrue(texts.toString(), WeatherCondition.UVI.getIconString() in texts)
    }
}
