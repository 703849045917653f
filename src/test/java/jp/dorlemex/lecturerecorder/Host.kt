package jp.dorlemex.lecturerecorder

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import relay.Relay

/** What the tests share: the relay stand-in, the app as Robolectric hosts it, and waiting. */
abstract class Host {
    lateinit var relay: Relay
    lateinit var relayRoot: File
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startRelay() {
        relayRoot = Files.createTempDirectory("relay").toFile()
        relay = Relay(relayRoot, TOKEN, File("stubs/relay/timetable.json"))
    }

    @After
    fun stopRelay() = relay.stop()

    /** The token set and the timetable fetched, as the setup dialog leaves them. */
    fun setUp() {
        Store.setToken(app, TOKEN)
        checkNotNull(Timetable.fetch(app, TOKEN))
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Lets the main thread run what is due, the screen's one-second redraw included. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Runs the service that the app started, as Android would. */
    fun runStartedService(controller: ServiceController<RecorderService>? = null): ServiceController<RecorderService> {
        val intent: Intent = checkNotNull(shadowOf(app).nextStartedService) { "no service started" }
        val running = controller ?: Robolectric.buildService(RecorderService::class.java, intent).create()
        return running.withIntent(intent).startCommand(0, 1)
    }

    /** Chooses the first course of the first weekday tab, as a user taps them. */
    fun choose(activity: MainActivity): String {
        activity.findViewById<ViewGroup>(R.id.dayTabs).getChildAt(0).performClick()
        val card = activity.findViewById<ViewGroup>(R.id.courseList).getChildAt(0) as TextView
        card.performClick()
        return card.text.lines()[1].substringBefore("  ")
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        const val TOKEN = "test-token-1"
    }
}
