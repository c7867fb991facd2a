/*
 * Root Compose UI: it wraps the app in the theme, keeps the current screen in local state and
 * switches among the screens, and applies the keep-screen-on and dim-brightness settings to the
 * window. Permission grant state is read again on every activity resume and after each permission
 * result, and it feeds both the dashboard guide and a one-time first-open request wizard.
 * Settings, events and recording state are collected from repository and service flows. The count
 * of unseen events is derived from the events list and a last-viewed timestamp.
 */
package com.torbevel.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.torbevel.app.core.events.EventsRepository
import com.torbevel.app.core.record.RecordingService
import com.torbevel.app.core.settings.SettingsRepository
import com.torbevel.app.ui.theme.SonicColors
import com.torbevel.app.ui.theme.SonicTheme
import kotlinx.coroutines.delay

@Composable
fun TorbeVelApp() {
    SonicTheme {
        AppRoot()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AppRoot() {
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val settingsRepo = remember { SettingsRepository.get(context) }
    // Seeding with settingsRepo.current gives the first composition real values instead of waiting
    // for the flow's first emission.
    val settings by settingsRepo.settings.collectAsState(settingsRepo.current)

    // Keep the screen on while the setting is enabled.
    val view = LocalView.current
    // Keyed on the flag, so the view attribute is written only on first composition and when the
    // setting changes.
    LaunchedEffect(settings.keepScreenOn) {
        view.keepScreenOn = settings.keepScreenOn
    }

    // "Dim display" lowers the window's own brightness; leaving it restores
    // the system default brightness.
    var dimMode by remember { mutableStateOf(UiPrefs.dimMode(context)) }
    // Does nothing when the context is not a ComponentActivity. 0.01f is a near-minimum window
    // brightness, and BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system.
    LaunchedEffect(dimMode) {
        val window = activity?.window ?: return@LaunchedEffect
        window.attributes = window.attributes.apply {
            screenBrightness = if (dimMode) 0.01f else
                android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }

    var screen by remember { mutableStateOf<Screen>(Screen.Dashboard) }
    // Back is intercepted only off the dashboard, where it returns to Dashboard; on the dashboard
    // the system handles back normally.
    BackHandler(enabled = screen != Screen.Dashboard) { screen = Screen.Dashboard }

    // --- permission superstate (re-checked whenever the app returns to
    //     the foreground, so "Grant" / Settings round-trips stay honest)
    var refreshTick by remember { mutableIntStateOf(0) }
    // Each ON_RESUME bumps refreshTick. The observer is removed on dispose or when the activity
    // changes, and nothing is observed when activity is null.
    DisposableEffect(activity) {
        val lifecycle = activity?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshTick++
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }
    // Permission state is recomputed only when refreshTick changes, which happens on resume and
    // after either launcher returns a result.
    val perms = remember(refreshTick) { computePermissionUi(context) }

    // --- first-open wizard: CAMERA -> RECORD_AUDIO -> POST_NOTIFICATIONS
    val chain = remember {
        // The chain holds 2 entries below API 33 and 3 entries from API 33 up, where notifications
        // became a runtime permission.
        buildList {
            add(Manifest.permission.CAMERA)
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    var chainStep by remember { mutableIntStateOf(0) }
    var chainActive by remember { mutableStateOf(false) }
    // launchedStep is the last chain index actually launched, so restarts caused by refreshTick
    // cannot open the same dialog twice.
    var launchedStep by remember { mutableIntStateOf(-1) }

    // Chain launcher: each result advances the wizard to the next step and
    // re-checks the permissions; the next dialog waits until the activity is resumed.
    val chainLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // The wizard advances whether the permission was granted or denied, so a denied permission
        // is not asked again by the wizard.
        chainStep += 1
        refreshTick++
    }
    // Manual-pane launcher: plain tap, no chain bookkeeping.
    val manualLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refreshTick++ }

    // The persisted flag is set before the wizard starts, so it runs at most once per install even
    // if the user leaves mid-chain.
    LaunchedEffect(Unit) {
        if (!UiPrefs.wizardRequested(context) && !perms.allGranted) {
            UiPrefs.setWizardRequested(context)
            chainActive = true
        }
    }
    // Trace: the step-0 result sets chainStep to 1. The effect waits until the activity is
    // RESUMED, and the resume after the dialog closes bumps refreshTick and restarts it. It then
    // waits 400 ms and launches chain[1]. When chainStep reaches chain.size, the wizard switches
    // off.
    LaunchedEffect(chainActive, chainStep, refreshTick) {
        if (!chainActive) return@LaunchedEffect
        if (chainStep >= chain.size) { chainActive = false; return@LaunchedEffect }
        if (launchedStep == chainStep) return@LaunchedEffect
        val lc = activity?.lifecycle
        if (lc?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
            if (chainStep > 0) delay(400)
            // Checked again after the suspending delay, before marking and launching the step.
            if (launchedStep != chainStep) {
                launchedStep = chainStep
                chainLauncher.launch(chain[chainStep])
            }
        }
    }

    // --- shared counters
    val eventsRepo = remember { EventsRepository.get(context) }
    val events by eventsRepo.events.collectAsState(eventsRepo.current)
    // The starting value comes from stored prefs. After that it changes only through the Events
    // screen's onMarkSeen.
    var lastViewed by remember { mutableLongStateOf(UiPrefs.lastViewedAt(context)) }
    val newEvents = remember(events, lastViewed) {
        // Example: with lastViewed = 1000 and events created at 900, 1500 and 2000 (pending), the
        // count is 1.
        events.count { !it.pending && it.createdAtMs > lastViewed }
    }
    // A single recording state drives the dashboard, calibration and settings screens.
    val recState by RecordingService.state.collectAsState()

    // Schedule a silent background update check.
    LaunchedEffect(Unit) { UpdateCenter.scheduleSilentCheck(context.applicationContext) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(screen) },
                navigationIcon = { TopBarBack(screen) { screen = Screen.Dashboard } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = SonicColors.cyan,
                    titleContentColor = SonicColors.textPrimary,
                ),
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Calibration's done callback returns to Dashboard, while RawSegments' callback
            // returns to Settings rather than the dashboard.
            when (screen) {
                Screen.Dashboard -> DashboardScreen(
                    permissionUi = perms,
                    recordingState = recState,
                    eventsTotal = events.size,
                    newEventCount = newEvents,
                    onStart = { RecordingService.start(context) },
                    onStop = { RecordingService.stop(context) },
                    onNavigate = { screen = it },
                    onRequestPermission = { manualLauncher.launch(it) },
                    onRequestBattery = { requestIgnoreBatteryOptimizations(context) },
                )
                // A new timestamp from onMarkSeen recomputes newEvents, which the dashboard shows
                // as its new-event count.
                Screen.Events -> EventsScreen(
                    onMarkSeen = { t -> lastViewed = t },
                )
                Screen.Calibration -> CalibrationScreen(recState) { screen = Screen.Dashboard }
                Screen.Report -> ReportScreen()
                Screen.RawSegments -> RawSegmentsScreen { screen = Screen.Settings }
                // Toggling dim mode updates the state, which restarts the brightness effect, and
                // also stores the choice through UiPrefs.
                Screen.Settings -> SettingsScreen(
                    recordingState = recState,
                    dimMode = dimMode,
                    onDimModeChange = { on -> dimMode = on; UiPrefs.setDimMode(context, on) },
                    onNavigateCalibration = { screen = Screen.Calibration },
                )
            }
        }
    }

    // Composed outside the Scaffold, so it is present whatever screen is shown.
    UpdateDialogHost()
}

@Composable
private fun TopBarTitle(screen: Screen) {
    Text(screen.title)
}

/** Back arrow on every screen but the dashboard. */
@Composable
private fun TopBarBack(screen: Screen, onBack: () -> Unit) {
    if (screen == Screen.Dashboard) return
    // Sets an accessibility description because the icon is only a text arrow.
    IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "返回" }) { Text("←") }
}

/** Current grant state of every permission the dashboard guide lists. */
internal fun computePermissionUi(context: Context): PermissionUi {
    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    // Below API 33 notifications need no runtime grant, so notifGranted is true there.
    val notifRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    // A missing PowerManager leaves batteryIgnored false, because the comparison with true fails
    // on null.
    val power = context.getSystemService(PowerManager::class.java)
    return PermissionUi(
        cameraGranted = granted(Manifest.permission.CAMERA),
        audioGranted = granted(Manifest.permission.RECORD_AUDIO),
        notifRequired = notifRequired,
        notifGranted = !notifRequired || granted(Manifest.permission.POST_NOTIFICATIONS),
        batteryIgnored = power?.isIgnoringBatteryOptimizations(context.packageName) == true,
    )
}

/** Asks the system to exempt the app from battery optimisation; falls back to the settings list. */
internal fun requestIgnoreBatteryOptimizations(context: Context) {
    // The package URI targets the exemption dialog at this app. If starting it throws, the generic
    // optimisation list is tried, and a second failure is silently dropped.
    val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
    runCatching { context.startActivity(request) }
        .onFailure { runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } }
}
