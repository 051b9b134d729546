package ru.weldaro.app

import android.content.Intent
import android.widget.TextView
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchRegistersBridgeAndLoadsWorkspaceForSavedRoute() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(first.findViewById<WebView>(R.id.webView)).getJavascriptInterface(MainActivity.BRIDGE_NAME) as WebAppBridge
        assertEquals(true, bridge.rememberAutonomousRoute(" News "))
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://app-host.example/?nativeAuthRefresh=1#news", shadowOf(second.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
