package ru.weldaro.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.weldaro.app.nativeui.NativeApiOrigin156
import ru.weldaro.app.nativeui.NativeMessageQueue
import ru.weldaro.app.nativeui.NativeQueuedMessage
import ru.weldaro.stubs.StubBackend

class NavigationAndDeviceTest : AppTest() {
    private val base = BuildConfig.BASE_URL
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun a3OpensSiteBasePathMirrorAndSavedPage() {
        launch()
        assertTrue(bridge.openPrimaryServer())
        assertEquals(base, loads().last())
        assertTrue(bridge.openPrimaryServerPath("/news/spring-cup?tab=photo"))
        assertEquals("${base}news/spring-cup?tab=photo", loads().last())
        assertFalse(bridge.openPrimaryServerPath("https://evil.example/news"))
        assertTrue(bridge.openFallbackServer())
        assertEquals(NativeApiOrigin156.MIRROR, loads().last())
        shadowOf(webView).webViewClient.onPageFinished(webView, "${base}schedule/12")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://elsewhere.example/")
        launch()
        assertTrue(bridge.openSavedSite())
        assertEquals("${base}schedule/12", loads().last())
    }

    @Test
    fun a4OpensWorkspaceAndNativeScreens() {
        launch()
        assertTrue(bridge.openAutonomousWorkspace())
        assertTrue(bridge.openNativeLogin())
        assertTrue(bridge.openNativeRegister())
        assertTrue(bridge.openNativeProfileEdit())
        assertEquals(listOf("profile", "profile", "login", "register", "edit-profile").mapIndexed { i, r -> "$base?nativeAuthRefresh=${i + 1}#$r" }, loads())
    }

    @Test
    fun a5LoadsEventResourceAndOpensEventPageInBrowser() {
        launch()
        assertTrue(bridge.loadEventResource("events/42/program.pdf"))
        assertEquals("${base}events/42/program.pdf", loads().last())
        assertTrue(bridge.openEventSite("/events/42"))
        val browser = started()!!
        assertEquals(Intent.ACTION_VIEW to "${base}events/42", browser.action to browser.dataString)
        assertFalse(bridge.loadEventResource("https://evil.example/x.pdf"))
        assertFalse(bridge.openEventSite("//evil.example/events/42"))
        assertNull(started())
        assertEquals(2, loads().size)
    }

    @Test
    fun a6RemembersKnownRoutesOnly() {
        launch()
        bridge.rememberAutonomousRoute(" Gallery ")
        bridge.rememberAutonomousRoute("nowhere")
        bridge.openAutonomousWorkspace()
        assertTrue(loads().last().endsWith("#gallery"))
    }

    @Test
    fun a7KeepsThemeAndDarkensWebView() {
        launch()
        assertEquals("system", bridge.getAppTheme())
        bridge.setAppTheme("dark")
        bridge.setAppTheme("sepia")
        assertEquals("dark", bridge.getAppTheme())
        launch()
        @Suppress("DEPRECATION")
        assertEquals(WebSettings.FORCE_DARK_ON, webView.settings.forceDark)
    }

    @Test
    fun a9StreamsGalleryMediaWithRange() {
        launch()
        signIn()
        val client = shadowOf(webView).webViewClient
        val media = client.shouldInterceptRequest(webView, request("${base}api/v1/galleries/media/1/file", "bytes=0-9"))!!
        assertEquals(206, media.statusCode)
        assertEquals("image/png", media.mimeType)
        assertEquals(10, media.data.readBytes().size)
        assertTrue(media.responseHeaders["Content-Range"]!!.startsWith("bytes 0-9/"))
        assertNull(client.shouldInterceptRequest(webView, request("${base}api/v1/galleries/media/1/file/x", null)))
    }

    @Test
    fun a10OnlineNetworkDrainsQueueAndShowsState() {
        launch()
        signIn()
        NativeMessageQueue(activity).enqueue(NativeQueuedMessage("net-1", NativeMessageQueue.TARGET_ROOM, 1, "Снова в сети", null, emptyList()))
        assertEquals("offline" to 1, syncState())
        val callback = shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(7)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        callback.onAvailable(network)
        callback.onCapabilitiesChanged(network, capabilities)
        val deadline = System.currentTimeMillis() + 10_000
        while (syncState().second > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("online" to 0, syncState())
        assertTrue(StubBackend.asUser("alice", "GET", "/api/v1/chat/rooms/1/messages", null).second.contains("Снова в сети"))
        callback.onLost(network)
        assertEquals("offline", syncState().first)
    }

    @Test
    fun b4RingsUntilStoppedAndDismissesCall() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        launch()
        assertTrue(bridge.playIncomingCallSound())
        assertTrue(players.last().isPlaying && players.last().isLooping)
        assertTrue(bridge.stopIncomingCallSound())
        assertFalse(players.last().isPlaying)
        assertNull(shadowOf(activity.application).nextStoppedService)
        bridge.playIncomingCallSound()
        assertTrue(bridge.stopIncomingCallSoundForCall("1001"))
        assertFalse(players.last().isPlaying)
        assertEquals(CallRingingService::class.java.name, shadowOf(activity.application).nextStoppedService.component?.className)
        assertEquals("1001", shadowOf(activity.application).broadcastIntents.last().getStringExtra(IncomingCallActivity.EXTRA_CALL_ID))
    }

    @Test
    fun b5EntersPictureInPictureOnRequestAndWhenLeavingIfEnabled() {
        launch()
        bridge.setCallPictureInPictureEnabled(false, true)
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        bridge.setCallPictureInPictureEnabled(true, true)
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        launch()
        assertTrue(bridge.enterCallPictureInPicture())
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun d12SharesAllowedLinkThroughChooser() {
        launch()
        assertTrue(bridge.shareContent("Весенний кубок", "https://club.example/news/spring-cup"))
        val send = started()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "Весенний кубок", "https://club.example/news/spring-cup"),
            listOf(send.action, send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT)))
        assertFalse(bridge.shareContent("Кубок", "https://evil.example/news/spring-cup"))
        assertNull(started())
    }

    @Test
    fun d13InsertsCalendarEvent() {
        launch()
        val start = System.currentTimeMillis() + 3_600_000
        assertTrue(bridge.addCalendarEvent("Тренировка", start, "Зал 2", "https://club.example/schedule/12", "FREQ=WEEKLY;BYDAY=MO"))
        val insert = started()!!
        assertEquals(Intent.ACTION_INSERT to CalendarContract.Events.CONTENT_URI, insert.action to insert.data)
        assertEquals(listOf("Тренировка", "Зал 2", "https://club.example/schedule/12", "FREQ=WEEKLY;BYDAY=MO"),
            listOf(CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.RRULE).map(insert::getStringExtra))
        assertEquals(start, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertFalse(bridge.addCalendarEvent("Новость", start, "", "https://club.example/news/cup", ""))
        assertNull(started())
    }

    @Test
    fun d14PicksContactForTrimmedCallback() {
        launch()
        val picked = Uri.parse("content://com.android.contacts/data/5")
        shadowOf(activity.contentResolver).setCursor(picked, RoboCursor().apply {
            setColumnNames(listOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
            setResults(arrayOf(arrayOf<Any>("Борис Петров", "+7 900 000-00-01")))
        })
        assertFalse(bridge.pickContact("   "))
        assertTrue(bridge.pickContact("  contactPicked "))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.action to pick.intent.data)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("Борис Петров|+7 900 000-00-01", callback("contactPicked").let { "${it["name"]}|${it["phone"]}" })
        bridge.pickContact("contactCancelled")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(true, callback("contactCancelled").getBoolean("cancelled"))
    }

    @Test
    fun d15KeepsScreenOnAndVibratesClamped() {
        launch()
        val keepOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertTrue(bridge.setWorkoutKeepScreenOn(true) && keepOn())
        assertTrue(bridge.setWorkoutKeepScreenOn(false) && !keepOn())
        assertTrue(bridge.vibrateWorkout(10_000))
        assertEquals(2_000L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun e1DownloadsNewerApkAndOpensInstaller() {
        launch()
        val before = System.currentTimeMillis()
        assertTrue(bridge.checkAppUpdate())
        var install: Intent? = null
        val deadline = System.currentTimeMillis() + 20_000
        while (install == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            install = started() ?: null.also { Thread.sleep(20) }
        }
        val file = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "weldaro-update-182.apk")
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install!!.action to install.type)
        assertEquals(FileProvider.getUriForFile(activity, "ru.weldaro.app.fileprovider", file), install.data)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(java.net.URL("https://${StubBackend.SITE_HOST}/downloads/weldaro-182.apk").readBytes(), file.readBytes())
        val checkpoint = activity.getSharedPreferences("apk_update_checkpoint", Context.MODE_PRIVATE)
        assertEquals(182 to file.absolutePath, checkpoint.getInt("target", 0) to checkpoint.getString("ready_file", null))
        val request = activity.getSharedPreferences("apk_update_return", Context.MODE_PRIVATE)
        assertEquals(181 to 182, request.getInt("from", 0) to request.getInt("target", 0))
        assertTrue(request.getLong("requested", 0) in before..System.currentTimeMillis())
    }

    @Test
    fun e2ReceiverReopensAppAfterRequestedUpdate() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences("apk_update_return", Context.MODE_PRIVATE).edit()
            .putInt("from", 180).putInt("target", 181).putLong("requested", System.currentTimeMillis() - 60_000).commit()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals(listOf(7333), app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.id })
        assertTrue(app.getSharedPreferences("apk_update_return", Context.MODE_PRIVATE).all.isEmpty())
    }

    @Test
    fun sitePathsRefuseSchemesHostsAndBadSyntax() {
        launch()
        for (path in listOf("https://app-host.example/news", "//evil.example/x", "javascript:alert(1)", "mailto:a@b.example", "http:news"))
            assertFalse(path, bridge.openPrimaryServerPath(path))
        assertEquals(1, loads().size)
    }

    @Test
    fun themeValuesMapToWebViewDarkMode() {
        launch()
        @Suppress("DEPRECATION")
        for ((theme, mode) in listOf("dark" to WebSettings.FORCE_DARK_ON, "light" to WebSettings.FORCE_DARK_OFF, "system" to WebSettings.FORCE_DARK_AUTO)) {
            bridge.setAppTheme(theme)
            assertEquals(theme to mode, bridge.getAppTheme() to webView.settings.forceDark)
        }
        for (other in listOf("Dark", " light", "", "auto")) bridge.setAppTheme(other)
        assertEquals("system", bridge.getAppTheme())
    }

    private fun syncState() = JSONObject(bridge.getAccountSyncContext()).let { it.getString("network") to it.getInt("queued") }

    private fun request(url: String, range: String?) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = range?.let { mapOf("Range" to it) }.orEmpty()
    }
}
