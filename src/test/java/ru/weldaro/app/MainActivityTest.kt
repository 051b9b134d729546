/*
 * Checks two ways the app is entered. A route saved through the bridge makes the next launch load
 * the workspace URL with that route. An incoming-call intent given to CallRingingService shows the
 * call screen, and its decline button both finishes the screen and stops the service.
 */
package ru.weldaro.app

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.weldaro.stubs.Console

class MainActivityTest : AppTest() {
    @Test
    fun launchRegistersBridgeAndLoadsWorkspaceForSavedRoute() {
        launch()
        // The route is given with spaces and a capital letter; the loaded fragment shows it
        // trimmed and lowercased as "news".
        assertEquals(true, bridge.rememberAutonomousRoute(" News "))
        launch()
        assertEquals("https://app-host.example/?nativeAuthRefresh=1#news", loads().last())
    }

    @Test
    fun incomingCallShowsCallerAndDeclineStopsRinging() {
        val app = RuntimeEnvironment.getApplication()
        val alert = Intent(app, IncomingCallActivity::class.java).setAction(IncomingCallActivity.ACTION_SHOW)
            .putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, "Борис Петров")
            .putExtra(IncomingCallActivity.EXTRA_CALL_TYPE, "video")
            .putExtra(IncomingCallActivity.EXTRA_RINGING_BY_SERVICE, true)
        CallRingingService.start(app, alert)
        // The first thing started is the ringing service.
        assertEquals(CallRingingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, alert).setup().get()
        val texts = Console.views(screen.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.toList()
        assertTrue(texts.containsAll(listOf("Борис Петров", "Видеозвонок")))
        // Tapping the decline label must both finish the screen and stop the service, as the next
        // two checks show.
        Console.views(screen.window.decorView).filterIsInstance<TextView>().first { it.text == "Отклонить" }.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(CallRingingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
