/*
 * Covers what the bridge does beyond content jobs. This includes which URLs it loads or opens,
 * theme and dark mode, ranged media streaming through the WebView client, and network-driven queue
 * draining. It also covers ringing and picture-in-picture for calls, and hand-offs to other apps
 * by intent: share, calendar, contact pick and installer. Checks read the URLs the WebView loaded
 * and the next activity started in the shadow, and accepted cases are followed by refused inputs
 * that must return false and load or start nothing. Several tests launch twice to show that a
 * setting stored by the first activity is used by the next.
 */
package ru.weldaro.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.Looper
import android.os.Vibrator
import android.provider.CalendarContract.Events
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.WebSettings
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.weldaro.app.nativeui.NativeApiOrigin
import ru.weldaro.app.nativeui.NativeMessageQueue
import ru.weldaro.app.nativeui.NativeQueuedMessage
import ru.weldaro.stubs.Console
import ru.weldaro.stubs.StubBackend

class NavigationAndDeviceTest : AppTest() {
    /**
     * BASE_URL ends with a slash, as the joins such as "${base}news/cup" show.
     */
    private val base = BuildConfig.BASE_URL
    /**
     * Pops the next started activity intent, so each call consumes one; it is null when none is
     * pending.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun opensSiteBasePathMirrorAndSavedPage() {
        launch()
        assertTrue(bridge.openPrimaryServer() && bridge.openPrimaryServerPath("/news/cup?tab=1") && bridge.openFallbackServer())
        // Absolute, protocol-relative, javascript:, mailto: and scheme-only targets are all
        // refused; only paths on the base site pass.
        assertFalse(listOf("https://app-host.example/a", "//evil.example/a", "javascript:alert(1)", "mailto:a@b.example", "http:a").any(bridge::openPrimaryServerPath))
        // The first load is the launch itself, which is dropped here.
        assertEquals(listOf(base, "${base}news/cup?tab=1", NativeApiOrigin.MIRROR), loads().drop(1))
        // Page-finished events are fed in directly: the base-site page is remembered, and the
        // later foreign page does not replace it, as openSavedSite after relaunch shows.
        shadowOf(webView).webViewClient.onPageFinished(webView, "${base}schedule/12")
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://elsewhere.example/")
        launch()
        assertTrue(bridge.openSavedSite())
        assertEquals("${base}schedule/12", loads().last())
    }

    @Test
    fun opensWorkspaceForRememberedRouteAndNativeScreens() {
        launch()
        // The unknown route "nowhere" still returns true, but the workspace opens with the last
        // valid one, gallery.
        assertTrue(bridge.rememberAutonomousRoute(" Gallery ") && bridge.rememberAutonomousRoute("nowhere"))
        assertTrue(bridge.openAutonomousWorkspace() && bridge.openNativeLogin() && bridge.openNativeRegister() && bridge.openNativeProfileEdit())
        // The launch loads the workspace at profile with counter 1, and each later open adds one;
        // for example, the fifth load is edit-profile with 5.
        assertEquals(listOf("profile", "gallery", "login", "register", "edit-profile").mapIndexed { i, r -> "$base?nativeAuthRefresh=${i + 1}#$r" }, loads())
    }

    @Test
    fun loadsEventResourceAndOpensEventPageInBrowser() {
        launch()
        // A relative resource path is loaded into the WebView with the base prepended.
        assertTrue(bridge.loadEventResource("events/42/program.pdf"))
        assertEquals("${base}events/42/program.pdf", loads().last())
        assertTrue(bridge.openEventSite("/events/42"))
        // Event pages go to another app through ACTION_VIEW, not into the WebView.
        assertEquals(Intent.ACTION_VIEW to "${base}events/42", started()!!.let { it.action to it.dataString })
        assertFalse(bridge.loadEventResource("https://evil.example/x.pdf") || bridge.openEventSite("//evil.example/events/42"))
        assertNull(started())
        // There are two loads, the launch and the resource; the refused calls added none.
        assertEquals(2, loads().size)
    }

    @Test
    fun keepsThemeValuesAndDarkensWebView() {
        launch()
        // Each theme maps to its force-dark mode and reads back unchanged.
        for ((theme, mode) in listOf("light" to WebSettings.FORCE_DARK_OFF, "system" to WebSettings.FORCE_DARK_AUTO, "dark" to WebSettings.FORCE_DARK_ON)) {
            bridge.setAppTheme(theme)
            assertEquals(theme to mode, bridge.getAppTheme() to webView.settings.forceDark)
        }
        // Values with other case, spaces, empty or unknown are ignored, so "dark" stays saved and
        // is still applied after relaunch.
        listOf("Light", " system", "", "auto").forEach(bridge::setAppTheme)
        launch()
        assertEquals("dark" to WebSettings.FORCE_DARK_ON, bridge.getAppTheme() to webView.settings.forceDark)
    }

    @Test
    fun streamsGalleryMediaWithRange() {
        launch()
        signIn()
        val client = shadowOf(webView).webViewClient
        // The request carries a Range of bytes 0-9, meaning the first 10 bytes.
        val media = client.shouldInterceptRequest(webView, Console.resourceRequest("${base}api/v1/galleries/media/1/file", "bytes=0-9"))!!
        // The answer is partial content with the image MIME type.
        assertEquals(206 to "image/png", media.statusCode to media.mimeType)
        assertEquals(10, media.data.readBytes().size)
        assertTrue(media.responseHeaders["Content-Range"]!!.startsWith("bytes 0-9/"))
        // A path that only begins with the media path is not intercepted; null leaves the WebView
        // to load it itself.
        assertNull(client.shouldInterceptRequest(webView, Console.resourceRequest("${base}api/v1/galleries/media/1/file/x", null)))
    }

    @Test
    fun onlineNetworkDrainsQueueAndShowsState() {
        launch()
        signIn()
        // One message is queued for room 1 before any network is reported, so the state reads
        // offline with 1 queued.
        NativeMessageQueue(activity).enqueue(NativeQueuedMessage("net-1", NativeMessageQueue.TARGET_ROOM, 1, "Снова в сети", null, emptyList()))
        assertEquals("offline" to 1, syncState())
        // single requires the activity to have registered exactly one network callback.
        val callback = shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(7)
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) }
        // The network is given both INTERNET and VALIDATED before it is reported.
        shadowOf(capabilities).addCapability(NET_CAPABILITY_VALIDATED)
        callback.onAvailable(network)
        callback.onCapabilitiesChanged(network, capabilities)
        // Waits until the queue drains; the message then appears in room 1 on the backend.
        until { syncState().takeIf { it.second == 0 } }
        assertEquals("online" to 0, syncState())
        assertTrue(StubBackend.asUser("alice", "GET", "/api/v1/chat/rooms/1/messages", null).second.contains("Снова в сети"))
        callback.onLost(network)
        // Losing the network turns the state back to offline without any looper time.
        assertEquals("offline", syncState().first)
    }

    @Test
    fun ringsUntilStoppedAndDismissesCall() {
        val players = mutableListOf<MediaPlayer>()
        // Every created player reports a 30 s length, and the create listener collects the players
        // so the latest one can be checked.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        launch().getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val app = shadowOf(activity.application)
        assertTrue(bridge.playIncomingCallSound())
        assertTrue(players.last().isPlaying && players.last().isLooping)
        // A plain stop silences the local player but leaves the ringing service running.
        assertTrue(bridge.stopIncomingCallSound() && !players.last().isPlaying && app.nextStoppedService == null)
        bridge.playIncomingCallSound()
        // Stopping for a call id also stops CallRingingService and broadcasts that id.
        assertTrue(bridge.stopIncomingCallSoundForCall("1001") && !players.last().isPlaying)
        assertEquals(CallRingingService::class.java.name, app.nextStoppedService.component?.className)
        assertEquals("1001", app.broadcastIntents.last().getStringExtra(IncomingCallActivity.EXTRA_CALL_ID))
    }

    @Test
    fun entersPictureInPictureOnRequestAndWhenLeavingIfEnabled() {
        launch()
        // With the first argument false, leaving the app keeps the normal window.
        bridge.setCallPictureInPictureEnabled(false, true)
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        bridge.setCallPictureInPictureEnabled(true, true)
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        // A fresh launch, so the explicit request is checked from the normal window state.
        launch()
        assertTrue(bridge.enterCallPictureInPicture() && activity.isInPictureInPictureMode)
    }

    @Test
    fun sharesAllowedLinkThroughChooser() {
        launch()
        assertTrue(bridge.shareContent("Весенний кубок", "https://club.example/news/cup"))
        // The chooser intent wraps the actual ACTION_SEND under EXTRA_INTENT.
        val send = started()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "Весенний кубок", "https://club.example/news/cup"),
            listOf(send.action, send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT)))
        // A link to another host is refused, and no chooser starts.
        assertFalse(bridge.shareContent("Кубок", "https://evil.example/news/cup"))
        assertNull(started())
    }

    @Test
    fun insertsCalendarEvent() {
        launch()
        // One hour ahead.
        val start = System.currentTimeMillis() + 3_600_000
        assertTrue(bridge.addCalendarEvent("Тренировка", start, "Зал 2", "https://club.example/schedule/12", "FREQ=WEEKLY;BYDAY=MO"))
        val insert = started()!!
        // beginTime comes as a long extra; the other fields come as string extras under the
        // CalendarContract event keys.
        assertEquals(listOf(Intent.ACTION_INSERT, Events.CONTENT_URI, start, "Тренировка", "Зал 2", "https://club.example/schedule/12", "FREQ=WEEKLY;BYDAY=MO"),
            listOf(insert.action, insert.data, insert.getLongExtra("beginTime", 0)) + listOf(Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION, Events.RRULE).map(insert::getStringExtra))
        // With an empty location, an empty rule and a news link, the call is refused and nothing
        // starts.
        assertFalse(bridge.addCalendarEvent("Новость", start, "", "https://club.example/news/cup", ""))
        assertNull(started())
    }

    @Test
    fun picksContactForTrimmedCallback() {
        launch()
        val picked = Uri.parse("content://com.android.contacts/data/5")
        // The shadow resolver answers queries on the picked URI with one row of name and number.
        shadowOf(activity.contentResolver).setCursor(picked, RoboCursor().apply {
            setColumnNames(listOf(Phone.DISPLAY_NAME, Phone.NUMBER))
            setResults(arrayOf(arrayOf<Any>("Борис Петров", "+79000000001")))
        })
        // A blank callback name is refused; the next name is trimmed to contactPicked.
        assertFalse(bridge.pickContact("   "))
        assertTrue(bridge.pickContact("  contactPicked "))
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK to Phone.CONTENT_URI, pick.action to pick.data)
        // The result carries the picked data URI, which the app queries for name and phone.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("Борис Петров +79000000001", callback("contactPicked").let { "${it["name"]} ${it["phone"]}" })
        bridge.pickContact("contactCancelled")
        // The same request intent is reused, and a cancelled result reports cancelled true to the
        // newer callback.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertEquals(true, callback("contactCancelled").getBoolean("cancelled"))
    }

    @Test
    fun keepsScreenOnAndVibratesClamped() {
        launch()
        val keepOn = { activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0 }
        assertTrue(bridge.setWorkoutKeepScreenOn(true) && keepOn())
        assertTrue(bridge.setWorkoutKeepScreenOn(false) && !keepOn())
        // A request for 10 000 ms is cut to 2 000 ms.
        assertTrue(bridge.vibrateWorkout(10_000))
        assertEquals(2_000L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun downloadsNewerApkAndOpensInstaller() {
        launch()
        // With 181 on offer the check runs but nothing starts; 182 below leads to the installer.
        StubBackend.updateVersionCode = 181
        assertTrue(bridge.checkAppUpdate())
        // Busy-waits on the request log, then gives the worker 300 ms more before checking that no
        // installer started.
        while (StubBackend.requests.none { "android-update" in it }) Thread.sleep(20)
        Thread.sleep(300)
        // idle runs posted work first, and let makes started() read after it.
        assertNull(shadowOf(Looper.getMainLooper()).idle().let { started() })
        StubBackend.updateVersionCode = 182
        val before = System.currentTimeMillis()
        assertTrue(bridge.checkAppUpdate())
        val install = until { started() }
        // The APK is stored as weldaro-update-<code>.apk in the app's external Downloads folder
        // and exposed through the file provider.
        val file = File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), "weldaro-update-182.apk")
        assertEquals("application/vnd.android.package-archive content://ru.weldaro.app.fileprovider/downloads/${file.name}", "${install.type} ${install.data}")
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 && file.length() > 0)
        val checkpoint = activity.getSharedPreferences("apk_update_checkpoint", MODE_PRIVATE)
        // The checkpoint stores the target code and the path of the finished download.
        assertEquals(182 to file.absolutePath, checkpoint.getInt("target", 0) to checkpoint.getString("ready_file", null))
        val request = activity.getSharedPreferences("apk_update_return", MODE_PRIVATE)
        // The return request stores from 181, target 182 and a request time no earlier than the
        // check.
        assertEquals(listOf(181, 182, true), listOf(request.getInt("from", 0), request.getInt("target", 0), request.getLong("requested", 0) >= before))
    }

    @Test
    fun receiverReopensAppAfterRequestedUpdate() {
        launch()
        val app = activity.application
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Records a requested update from 180 to 181 a minute ago; commit writes synchronously
        // before the broadcast is sent.
        app.getSharedPreferences("apk_update_return", MODE_PRIVATE).edit()
            .putInt("from", 180).putInt("target", 181).putLong("requested", System.currentTimeMillis() - 60_000).commit()
        // The package-replaced broadcast is limited to the app's own package.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, started()?.component?.className)
        // Exactly one notification is active, with id 7333.
        assertEquals(listOf(7333), app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.id })
    }

    /**
     * Pair of the network state string and the queued message count from the sync context JSON.
     */
    private fun syncState() = JSONObject(bridge.getAccountSyncContext()).let { it.getString("network") to it.getInt("queued") }
}
