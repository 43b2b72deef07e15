package com.belrania.radar

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrania.radar.core.TunnelService
import com.belrania.radar.data.SettingsStore
import com.belrania.radar.stubs.Panel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** Runs MainActivity against the panel stand-in, driving it through its screens. */
abstract class ScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: App = ApplicationProvider.getApplicationContext()
    protected val store = SettingsStore(app)
    protected lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null
    protected val model get() = ViewModelProvider(activity)[MainViewModel::class.java]
    protected val state get() = model.state.value
    /** Every notice the view model showed, in order (the snackbar consumes them). */
    protected val notices = mutableListOf<String>()
    private var service: ServiceController<TunnelService>? = null

    @Before
    fun resetPanelAndStore() {
        Panel.start()
        Panel.reset()
        runBlocking { store.clearCredentials(); store.setNodeId(""); store.setDns("") }
    }

    @After
    fun stopTunnelAndActivity() {
        if (TunnelService.state.value.state != com.belrania.radar.data.TunnelState.IDLE) {
            TunnelService.stop(app)
            runService()
        }
        scenario?.close()
    }

    protected fun launch() {
        // A focused text field's cursor blinks for ever: the screen's clock is advanced by hand.
        compose.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java).also { it.onActivity { a -> activity = a } }
        model.viewModelScope.launch { model.state.collect { if (it.notice.isNotEmpty()) notices += it.notice } }
        until { state.nodes.isNotEmpty() }
        // The start-up reads (stored login and node) and the first node fetches race; let them settle.
        val settled = System.currentTimeMillis() + 500
        until { System.currentTimeMillis() > settled && state.selectedNodeId.isNotEmpty() }
    }

    protected fun moveTo(lifecycle: androidx.lifecycle.Lifecycle.State) { scenario!!.moveToState(lifecycle) }

    /** Lets the app run (its looper, and the screen's clock by hand) until [condition] holds. */
    protected fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            repeat(4) {
                compose.waitForIdle()
                compose.mainClock.advanceTimeBy(25)
            }
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "not reached in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    protected fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    protected fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    protected fun click(text: String, matcher: SemanticsMatcher = hasText(text)) {
        until { compose.onAllNodes(matcher and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        until { true }
    }

    protected fun clickInDialog(text: String) = click(text, hasText(text) and hasAnyAncestor(isDialog()))

    protected fun type(label: String, text: String) {
        compose.onNodeWithText(label).performTextClearance()
        compose.onNodeWithText(label).performTextInput(text)
    }

    protected fun loginAs(user: String, password: String) {
        click(s(R.string.tab_mine))
        click(s(R.string.mine_login))
        type(s(R.string.mine_username), user)
        type(s(R.string.mine_password), password)
        clickInDialog(s(R.string.mine_login))
        until { !state.accountLoading && (state.account != null || state.accountError.isNotEmpty()) }
    }

    /** Signs in as a new user and pays for a day with a card the test marks paid. */
    protected fun paidLogin(user: String) {
        loginAs(user, "pw")
        Panel.markPaid("PAID-$user", 24)
        model.redeem("PAID-$user")
        until { (state.account?.remainSec ?: 0) > 0 }
    }

    /** Grants VPN consent, taps connect and lets the host run the TunnelService it starts. */
    protected fun connect() {
        ShadowVpnService.setPrepareResult(null)
        click(s(R.string.tab_home))
        click(s(R.string.btn_connect))
        until { shadowOf(app).peekNextStartedService() != null }
        runService()
    }

    /** Hands the intent the app last started the service with to the service, as the system does. */
    protected fun runService() {
        val intent = shadowOf(app).nextStartedService ?: return
        service = service?.withIntent(intent) ?: Robolectric.buildService(TunnelService::class.java, intent).create()
        service!!.startCommand(0, 1)
    }

    protected fun resultOk(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    companion object {
        /** Keeps crashes under test from ending the test JVM: the first App's handler passes them here. */
        @BeforeClass
        @JvmStatic
        fun keepTestJvm() {
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
            }
        }
    }
}
