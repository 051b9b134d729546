package ru.weldaro.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun launchRegistersBridgeAndLoadsWorkspaceForSavedRoute() {
        launch()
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
        assertEquals(CallRingingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, alert).setup().get()
        val texts = views(screen.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.toList()
        assertTrue(texts.containsAll(listOf("Борис Петров", "Видеозвонок")))
        views(screen.window.decorView).filterIsInstance<TextView>().first { it.text == "Отклонить" }.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(CallRingingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }
}
