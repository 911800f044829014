/*
 * Serves as the configuration screen for a home-screen weather widget. onCreate reads the widget
 * id from the launching intent and loads the theme, the saved locations and that widget's stored
 * configuration from AppStorage. It then builds a Compose screen whose rows all read and replace
 * one shared MutableState of WidgetConfiguration. Save writes that state back to storage and calls
 * updateWidget, which redraws the Glance widget and then finishes with RESULT_OK. If the user
 * leaves any other way, the result set earlier stays RESULT_CANCELED. isWeakPhone decides whether
 * a background bitmap is drawn at all.
 */
package com.jalnotor.widget.values.widget.settings

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.appwidget.ExperimentalGlanceRemoteViewsApi
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.lifecycleScope

import com.jalnotor.widget.values.widget.WeatherAppWidgetSmall
import com.jalnotor.widget.values.widget.getWidgetSize
import com.jalnotor.widget.values.widget.models.CityEntity
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.models.WeatherCondition
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.getAllWidgetIds

import kotlinx.coroutines.launch

/**
 * Both fields are assigned in onCreate before setContent runs, so every composable below sees the
 * loaded values rather than the initial ones.
 */
@Suppress("OPT_IN_USAGE")
class WidgetConfigActivity : ComponentActivity() {

    /**
     * Supplies the font colors for every row and the app bar; it stays ColorTheme.Default when
     * storage has no theme.
     */
    var theme: ColorTheme = ColorTheme.Default
    /**
     * Options for the location dropdown; after onCreate its first entry is always
     * CityEntity.currentLocation.
     */
    var savedLocations: List<CityEntity> = emptyList()

    /**
     * Each step must run in this order: validate the id, preset a cancelled result, load storage,
     * then compose the UI, since the UI captures the loaded values.
     */
    @OptIn(ExperimentalGlanceRemoteViewsApi::class)
    @SuppressLint("UnusedMaterial3ScaffoldPaddingParameter")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val modifier = Modifier.fillMaxSize()

        // A missing extras bundle and a missing key both fall back to INVALID_APPWIDGET_ID, so
        // each case reaches the guard below.
        val widgetId = this.intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a usable id nothing can be loaded or saved, so the activity closes before any
        // result or UI is set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e("WidgetConfigActivity", "Invalid widget ID")
            finish()
            return
        }

        // The widget's measured size is used only by the preview at the bottom of the screen.
        val widgetSize = getWidgetSize(widgetId, applicationContext)

        // Chooses the day or night background and defaults to day when the caller sent no flag.
        val isDaylight = this.intent?.getBooleanExtra("isDaylight", true) ?: true

        // Cancelled until the configuration is saved
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_CANCELED, resultValue)

        // AppStorage is created once here and captured by the Save handler, so loading and saving
        // go through the same instance.
        val appStorage = AppStorage(applicationContext)

        this.theme = appStorage.getThemeSettings() ?: ColorTheme.Default

        // For a widget with nothing stored yet this still returns a configuration, which becomes
        // the initial editing state.
        val configuration = appStorage.getOrCreateWidgetConfiguration(widgetId)

        // Locations without a formatted name are shown as "Unknown", and a null list from storage
        // becomes an empty list.
        val savedLocations = appStorage.getSavedLocations()
            ?.map { CityEntity(it.idSavedLocation, it.formattedCityName ?: "Unknown") }
            ?: emptyList()

        // Putting the current-location entry first means the dropdown always has at least one
        // option, even with no saved cities.
        this.savedLocations = listOf(CityEntity.currentLocation) + savedLocations

        // On devices that isWeakPhone flags, the bitmap is skipped and null is passed to
        // WidgetLazyGlanceModifiers, so no background image is decoded.
        val backgroundImageBitmap = if (!isWeakPhone(applicationContext)) {
            this.theme.getBackgroundBitmap(applicationContext, isDaylight, WidgetSize.SMALL)
                .asImageBitmap()
        } else null

        enableEdgeToEdge()
        setContent {
            // This single remembered state holds every unsaved edit; each row replaces it with a
            // copy, which recomposes the preview too.
            val configurationState = remember { mutableStateOf(configuration) }

            // Save persists configurationState.value and then calls updateWidget; the activity
            // finishes only once that coroutine has refreshed the widget.
            Scaffold(modifier = modifier,
                containerColor = Color.Transparent,
                topBar = {
                    TopAppBar(
                        modifier = Modifier.padding(top = 16.dp),
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = Color.Transparent,
                            titleContentColor = theme.secondaryFontColor
                        ),
                        title = {
                            Text("Settings", textAlign = TextAlign.Center)
                        },
                        actions = {
                            TextButton(
                                onClick = {
                                    appStorage.saveWidgetConfiguration(
                                        widgetId,
                                        configurationState.value
                                    )
                                    resultValue.putExtra(
                                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        widgetId
                                    )
                                    updateWidget(widgetId)
                                }, colors = ButtonDefaults.textButtonColors(
                                    contentColor = theme.secondaryFontColor
                                )
                            ) {
                                Text(
                                    text = "Save",
                                    fontSize = 18.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    )
                }) {
                // Rows appear top to bottom in this order: location, four conditions, the
                // switching toggle, a divider and the live preview.
                WidgetLazyGlanceModifiers(
                    modifier, backgroundImageBitmap, theme
                ) {
                    LocationRow(configurationState)
                    WeatherConditionsComposable(configurationState)
                    LocationSwitchingToggle(configurationState)
                    HorizontalDivider()
                    // The preview reads the same state object, so it shows edits before they are
                    // saved.
                    WeatherWidgetPreview(
                        configurationState,
                        widgetSize,
                        theme,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }

    /**
     * Draws a labelled Switch bound to locationSwitchingEnabled in the shared configuration.
     */
    @Composable
    fun LocationSwitchingToggle(configurationState: MutableState<WidgetConfiguration>) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Location Switching",
                color = theme.secondaryFontColor,
                fontSize = 18.sp,
            )

            val locationSwitchingEnabled = configurationState.value.locationSwitchingEnabled
            // The lambda is keyed only on the state holder because it reads
            // configurationState.value at call time, so it never copies an outdated configuration.
            val onCheckedChange = remember(configurationState) {
                { checked: Boolean ->
                    configurationState.value = configurationState.value.copy(
                        locationSwitchingEnabled = checked
                    )
                }
            }

            Switch(
                checked = locationSwitchingEnabled, onCheckedChange = onCheckedChange
            )
        }
    }

    /**
     * Shows four dropdown rows, one for each condition slot, each writing back only its own field.
     */
    @Composable
    fun WeatherConditionsComposable(
        configurationState: MutableState<WidgetConfiguration>,
    ) {
        val configuration = configurationState.value

        val condition1 = configuration.condition1
        // These lambdas copy the captured configuration rather than the live value, so
        // configuration must be a remember key. For example, after condition1 changes, a new
        // lambda for condition2 is built from the updated copy; without that key it would restore
        // the old condition1.
        val onCondition1ChangeClickable = remember(configurationState, configuration) {
            { condition: WeatherCondition ->
                configurationState.value = configuration.copy(
                    condition1 = condition
                )
            }
        }
        ConditionRow(
            "Condition #1",
            condition1,
            onCondition1ChangeClickable
        )

        val condition2 = configuration.condition2
        val onCondition2ChangeClickable = remember(configurationState, configuration) {
            { condition: WeatherCondition ->
                configurationState.value = configuration.copy(
                    condition2 = condition
                )
            }
        }
        ConditionRow(
            "Condition #2",
            condition2,
            onCondition2ChangeClickable
        )

        val condition3 = configuration.condition3
        val onCondition3ChangeClickable = remember(configurationState, configuration) {
            { condition: WeatherCondition ->
                configurationState.value = configuration.copy(
                    condition3 = condition
                )
            }
        }
        ConditionRow(
            "Condition #3",
            condition3,
            onCondition3ChangeClickable
        )

        val condition4 = configuration.condition4
        val onCondition4ChangeClickable = remember(configurationState, configuration) {
            { condition: WeatherCondition ->
                configurationState.value = configuration.copy(
                    condition4 = condition
                )
            }
        }
        ConditionRow(
            "Condition #4",
            condition4,
            onCondition4ChangeClickable
        )
    }

    /**
     * Offers the cities from savedLocations and stores the chosen CityEntity in the
     * configuration's city field.
     */
    @Composable
    fun LocationRow(
        configurationState: MutableState<WidgetConfiguration>,
    ) {
        val options = this@WidgetConfigActivity.savedLocations
        // This lambda captures nothing, so it is remembered once without keys.
        val displayValue = remember<(CityEntity) -> String> {
            { location ->
                location.name
            }
        }
        val city = configurationState.value.city

        // Reads configurationState.value when invoked, so a change to the city keeps any condition
        // or toggle edits made earlier.
        val onLocationChange = remember(configurationState) {
            { location: CityEntity ->
                configurationState.value = configurationState.value.copy(city = location)
            }
        }

        ConfigRow(
            text = "Location",
            selectedValue = city,
            options = options,
            displayValue = displayValue,
            onValueChange = onLocationChange
        )
    }

    /**
     * Fills a ConfigRow with every WeatherCondition, labelled by getSettingsText.
     */
    @Composable
    private fun ConditionRow(
        conditionNumber: String,
        selectedCondition: WeatherCondition,
        onConditionChange: (WeatherCondition) -> Unit
    ) {
        val displayCondition = remember<(WeatherCondition) -> String> {
            { condition ->
                condition.getSettingsText()
            }
        }

        // The menu lists WeatherCondition.entries in declaration order, so each slot can pick any
        // condition, including one another slot already uses.
        ConfigRow(
            text = conditionNumber,
            selectedValue = selectedCondition,
            options = WeatherCondition.entries,
            displayValue = displayCondition,
            onValueChange = onConditionChange
        )
    }

    /**
     * A generic labelled dropdown: the label, the current value rendered by displayValue, and a
     * menu listing every option.
     */
    @Composable
    private fun <T> ConfigRow(
        text: String,
        options: List<T>,
        selectedValue: T,
        displayValue: (T) -> String,
        onValueChange: (T) -> Unit
    ) {
        // Each row keeps its own expanded flag, so opening one menu does not affect the others.
        var expanded by remember { mutableStateOf(false) }
        // The whole row is the tap target that opens the menu, not just the value text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .clickable { expanded = true },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                color = theme.secondaryFontColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Normal
            )

            Box(contentAlignment = Alignment.TopStart) {
                Text(
                    text = displayValue(selectedValue),
                    modifier = Modifier.padding(
                        horizontal = 8.dp,
                        vertical = 4.dp
                    ), color = theme.fontColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                DropdownMenu(
                    expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Selecting an item hands it to onValueChange first and then closes the menu;
                    // the shown value changes only when the caller updates its state.
                    options.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(displayValue(option)) },
                            onClick = {
                                onValueChange(option)
                                expanded = false
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Runs on lifecycleScope, so the widget update and the finish happen asynchronously after the
     * Save click returns.
     */
    @Suppress("OPT_IN_USAGE")
    fun updateWidget(widgetId: Int) {
        lifecycleScope.launch {
            val context = applicationContext

            // The Glance id is needed to redraw just this widget instance.
            val glanceId = getGlanceIdForWidgetId(context, widgetId)

            if (glanceId != null) {
                WeatherAppWidgetSmall().update(context, glanceId)
            } else {
                // If no matching Glance id is found, every WeatherAppWidgetSmall instance is
                // redrawn instead.
                WeatherAppWidgetSmall().updateAll(context)
            }

            // A fresh intent carries the widget id with RESULT_OK, replacing the cancelled result
            // preset in onCreate.
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            setResult(RESULT_OK, resultValue)
            // finish is called only after the update call completes, so the widget is redrawn
            // before the screen closes.
            finish()
        }
    }

    /**
     * Searches linearly through the ids from getAllWidgetIds and returns the first whose
     * app-widget id matches, or null when none does.
     */
    private suspend fun getGlanceIdForWidgetId(context: Context, appWidgetId: Int): GlanceId? {
        val glanceManager = GlanceAppWidgetManager(context)
        val glanceIds = getAllWidgetIds(context)

        for (glanceId in glanceIds) {
            if (glanceManager.getAppWidgetId(glanceId) == appWidgetId) {
                return glanceId
            }
        }
        return null
    }
}

/**
 * Counts a device as weak when it has fewer than 8 processors or reports 4 GiB or less of total
 * memory.
 */
fun isWeakPhone(context: Context): Boolean {
    val cores = Runtime.getRuntime().availableProcessors()
    // If the activity service cannot be obtained, the device is treated as not weak and the
    // background bitmap is drawn.
    val manager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return false

    val memoryInfo = ActivityManager.MemoryInfo()
    manager.getMemoryInfo(memoryInfo)

    // Long division truncates to whole GiB; for example, a device reporting 4.9 GiB gives 4 and
    // counts as weak, while 5.1 GiB gives 5.
    val totalMemoryGb = memoryInfo.totalMem / (1024 * 1024 * 1024)

    // Either condition alone is enough; an 8-core phone with 4 GiB is still weak.
    return cores < 8 || totalMemoryGb <= 4
}
