/*
 * Runs ProtectionService under Robolectric, feeds it fake accessibility windows and reads back the
 * overlay it adds through the window manager. Each test stores a ControlState and connects the
 * service. show() then replaces the window list and sends a windows-changed event. blocked() and
 * cleared() pump the main looper until the overlay shows a given label and reason, or until it is
 * gone. The tests cover the manifest declaration, consent gating, block reasons and end times,
 * daily-limit metering, reading Chrome's address bar and search box, and the packages that are
 * never covered.
 */
package dev.controlapp.android.protection

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import dev.controlapp.android.ProtectionStatus
import dev.controlapp.android.app
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.FocusSession
import dev.controlapp.android.core.Rule
import dev.controlapp.android.core.Target
import dev.controlapp.android.core.TargetType
import dev.controlapp.android.core.WeeklySchedule
import dev.controlapp.android.connectProtection
import dev.controlapp.android.pumpUntil
import dev.controlapp.android.runMainLooper
import dev.controlapp.android.storeState
import dev.controlapp.android.storedState
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProtectionServiceTest.ViewIdLookup::class])
class ProtectionServiceTest {
    /** Android finds nodes by view id through the system; here the lookup walks the node's tree. */
    @Implements(AccessibilityNodeInfo::class)
    class ViewIdLookup : ShadowAccessibilityNodeInfo() {
        /**
         * This is the real node the shadow wraps, and lookups start from it.
         */
        @field:RealObject
        private lateinit var node: AccessibilityNodeInfo

        @Implementation
        protected fun findAccessibilityNodeInfosByViewId(id: String): List<AccessibilityNodeInfo> = tree(node).filter { it.viewIdResourceName == id }

        /**
         * Lists the node and all its descendants depth-first, so a lookup from the root finds an
         * id at any depth.
         */
        private fun tree(node: AccessibilityNodeInfo): List<AccessibilityNodeInfo> =
            listOf(node) + (0 until node.childCount).flatMap { tree(node.getChild(it)) }
    }

    private val games = Target(TargetType.APP, "com.example.games", "Juegos")
    private val video = Target(TargetType.APP, "com.example.video", "Vídeos")
    private val chat = Target(TargetType.APP, "com.example.chat", "Chat")
    /**
     * Assigned by connect(), which each test must call before show() or overlay().
     */
    private lateinit var service: ProtectionService

    private fun connect(state: ControlState) {
        // The state is stored before connecting, so the service reads it as it starts.
        storeState(state)
        service = connectProtection()
    }

    private fun node(packageName: String?, id: String? = null, text: String? = null, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            this.packageName = packageName
            viewIdResourceName = id
            this.text = text
            isVisibleToUser = true
            children.forEach { shadowOf(this).addChild(it) }
        }

    private fun window(root: AccessibilityNodeInfo, type: Int = AccessibilityWindowInfo.TYPE_APPLICATION, focused: Boolean = true) =
        AccessibilityWindowInfo.obtain().apply {
            shadowOf(this).setRoot(root)
            shadowOf(this).setType(type)
            shadowOf(this).setFocused(focused)
            // Focused and active are set opposite each other, so a window built with focused =
            // false is the active one.
            shadowOf(this).setActive(!focused)
        }

    private fun chrome(address: String, vararg children: AccessibilityNodeInfo) =
        window(node(CHROME_PACKAGE, null, null, node(CHROME_PACKAGE, "$CHROME_PACKAGE:id/url_bar", address), *children))

    private fun show(vararg windows: AccessibilityWindowInfo) {
        shadowOf(service).setWindows(windows.toList())
        // setWindows alone sends no event, so the TYPE_WINDOWS_CHANGED event is what makes the
        // service read the windows again.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
    }

    private fun overlay(): List<String>? {
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Returns null when no view has been added, and otherwise every TextView text in the first
        // added view, collected depth-first.
        return Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.firstOrNull()?.let(::texts)
    }

    private fun blocked(label: String, reason: String, step: Duration = Duration.ZERO) =
        pumpUntil(step) { overlay()?.containsAll(listOf(label, reason)) == true }

    private fun cleared() = pumpUntil { overlay() == null }

    @Test
    fun androidFindsTheServiceAndWhatItMayRead() {
        // single() fails unless exactly one service in this package answers the accessibility
        // service interface.
        val info = app.packageManager.queryIntentServices(
            Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.packageName),
            PackageManager.GET_META_DATA,
        ).single().serviceInfo
        assertEquals(ProtectionService::class.java.name, info.name)
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.permission)
        val config = info.loadXmlMetaData(app.packageManager, AccessibilityService.SERVICE_META_DATA)
        // Moves the XML parser forward to the accessibility-service element before its attributes
        // are read.
        while (config.name != "accessibility-service") config.next()
        val android = "http://schemas.android.com/apk/res/android"
        assertTrue(config.getAttributeBooleanValue(android, "canRetrieveWindowContent", false))
        val flags = config.getAttributeIntValue(android, "accessibilityFlags", 0)
        val needed = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS or AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
        // Masking with needed lets other flags be set but requires both of these.
        assertEquals(needed, flags and needed)
    }

    @Test
    fun nothingIsReadWithoutConsentAndABlockedAppIsCoveredOnceGiven() {
        val state = ControlState(rules = mapOf(games.key to Rule(games, permanent = true)))
        connect(state)
        show(window(node(games.identifier)))
        // For two seconds with no consent there is no overlay and the status stays OFF, even
        // though a permanent rule matches the foreground app.
        runMainLooper(2_000)
        assertEquals(null, overlay())
        assertEquals(ProtectionStatus.OFF, app.protection.value)
        // Consent stored while the service is connected has to be picked up without connecting
        // again.
        storeState(state.copy(accessibilityConsent = true))
        blocked("Juegos", "Bloqueo permanente")
        assertTrue("Hasta que desactives la regla" in overlay()!!)
        assertEquals(ProtectionStatus.ACTIVE, app.protection.value)
        val overlayView = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.single()
        ArrayList<View>().also { overlayView.findViewsWithText(it, "Volver al inicio", View.FIND_VIEWS_WITH_TEXT) }.single().performClick()
        // Tapping the overlay's "Volver al inicio" button performs the global home action.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        // Moving to an app with no rule removes the overlay.
        show(window(node("com.example.notes")))
        cleared()
    }

    @Test
    fun eachBlockTellsItsReasonAndEnd() {
        // The minute of the day now; the schedule runs from now to two hours later on days 1 to 7,
        // so it is in force when the test looks.
        val minute = LocalTime.now().toSecondOfDay() / 60
        val now = System.currentTimeMillis()
        connect(
            ControlState(
                rules = listOf(
                    Rule(video, schedule = WeeklySchedule((1..7).toSet(), minute, (minute + 120) % 1440)),
                    Rule(chat, dailyMinutes = 30),
                ).associateBy { it.target.key },
                focus = FocusSession(listOf(chat), now, now + 600_000),
                accessibilityConsent = true,
            ),
        )
        show(window(node(video.identifier)))
        blocked("Vídeos", "Horario de bloqueo")
        // The schedule's end is shown as HH:mm, while the focus session's end below also shows
        // seconds.
        assertTrue(overlay()!!.any { it.matches(Regex("Disponible (hoy|mañana) a las \\d\\d:\\d\\d")) })
        show(window(node(chat.identifier)))
        blocked("Chat", "Sesión de concentración")
        assertTrue(overlay()!!.any { it.matches(Regex("Disponible (hoy|mañana) a las \\d\\d:\\d\\d:\\d\\d")) })
    }

    @Test
    fun useIsMeteredUntilTheDailyLimitBlocksUntilMidnight() {
        val today = LocalDate.now().toString()
        connect(
            ControlState(
                rules = mapOf(games.key to Rule(games, dailyMinutes = 1)),
                usage = mapOf(today to mapOf(games.key to 50_000L)),
                accessibilityConsent = true,
            ),
        )
        show(window(node(games.identifier)))
        // Waits until the service has metered use beyond the seeded 50 s and stored it.
        pumpUntil(Duration.ofSeconds(1)) { storedState().usedOn(LocalDate.now(), games.key) > 50_000L }
        blocked("Juegos", "Límite diario agotado", Duration.ofSeconds(1))
        // A spent daily limit blocks until the next midnight.
        assertTrue("Disponible mañana a las 00:00" in overlay()!!)
        // Stored use climbs to the full 60_000 ms limit.
        pumpUntil { storedState().usedOn(LocalDate.now(), games.key) >= 60_000L }
    }

    @Test
    fun chromeIsJudgedByItsAddressBarAndGoogleSearchBox() {
        val word = Target.keyword("apuestas")!!
        val site = Target.website("youtube.com")
        connect(
            ControlState(
                rules = listOf(Rule(site, permanent = true), Rule(word, permanent = true)).associateBy { it.target.key },
                accessibilityConsent = true,
            ),
        )
        show(chrome("m.youtube.com/watch?v=1"))
        // The address m.youtube.com matches the youtube.com target, and the overlay shows the
        // target's label.
        blocked("youtube.com", "Bloqueo permanente")
        // With an incognito badge node present, the same address is not covered.
        show(chrome("m.youtube.com/watch?v=1", node(CHROME_PACKAGE, "$CHROME_PACKAGE:id/location_bar_incognito_badge")))
        cleared()
        // A focused EditText inside a WebView on google.com supplies the search text, whose first
        // word matches the keyword "apuestas".
        val search = node(CHROME_PACKAGE, text = "Apuestas deportivas").apply {
            className = "android.widget.EditText"
            isFocused = true
        }
        val page = node(CHROME_PACKAGE, children = arrayOf(search)).apply { className = "android.webkit.WebView" }
        show(chrome("https://www.google.com/", page))
        // Keyword blocks show "Palabra bloqueada" as their label, not the word itself.
        blocked("Palabra bloqueada", "Bloqueo permanente")
        // "apuesta" in the path is not the whole word "apuestas", so nothing is covered.
        show(chrome("example.com/apuesta"))
        cleared()
    }

    @Test
    fun theKeyboardOverlaysAndEssentialAppsAreNeverBlocked() {
        val home = ComponentName("com.example.home", "Home")
        // Registers a home activity and sets a default dialer, so the service can find the home
        // and dialer packages.
        shadowOf(app.packageManager).addActivityIfNotPresent(home)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            home,
            IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            },
        )
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.example.dialer")
        // The home app, the dialer, Settings, System UI and this app itself each get a permanent
        // rule, yet none of them may be covered.
        val essential = listOf("com.example.home", "com.example.dialer", "com.android.settings", "com.android.systemui", app.packageName)
        val keyboard = "com.example.keyboard"
        connect(
            ControlState(
                rules = (essential + keyboard + games.identifier).map { Target(TargetType.APP, it, it) }
                    .associate { it.key to Rule(it, permanent = true) },
                accessibilityConsent = true,
            ),
        )
        (essential + keyboard).forEach { packageName ->
            show(window(node(games.identifier)))
            blocked(games.identifier, "Bloqueo permanente")
            if (packageName == keyboard) {
                // Keyboard and accessibility-overlay windows are shown next to an unfocused,
                // active notes window, and the overlay must clear.
                show(
                    window(node(keyboard), AccessibilityWindowInfo.TYPE_INPUT_METHOD),
                    window(node(keyboard), AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY),
                    window(node("com.example.notes"), focused = false),
                )
            } else {
                show(window(node(packageName)))
            }
            cleared()
        }
    }
}
