/*
 * Exposes methods to JavaScript running in an Android WebView, turning each page call into a call
 * on a function injected through the constructor. The class keeps no state of its own beyond those
 * functions. A call comes in from the page, may pass a small check or normalization here, and then
 * goes to the matching handler; the handler's Boolean, or a fixed true or false, goes back to the
 * page. Most action methods catch any Throwable from their handler and report false, while the
 * getters and several pass-through methods let exceptions propagate. Callback strings from the
 * page are forwarded as given, apart from pickContact, which trims its request id.
 */
package ru.weldaro.app

import android.webkit.JavascriptInterface
import java.net.URISyntaxException
import java.util.Locale

/**
 * Every capability arrives as a function parameter, and only methods annotated with
 * JavascriptInterface are reachable from the page. Parameters without a default must be supplied.
 * Those with defaults fall back to returning false, doing nothing, reporting theme "system", or
 * reporting an offline sync context with zero queued and failed items, so an unwired feature
 * answers the page with a refusal.
 */
class WebAppBridge(
    private val tokenProvider: () -> String,
    private val autonomousPushRegistrar: (String) -> Boolean,
    private val apiBaseUrlProvider: () -> String,
    private val versionNameProvider: () -> String,
    private val versionCodeProvider: () -> Int,
    private val updateChecker: () -> Unit,
    private val primaryServerOpener: () -> Unit,
    private val primaryServerPathOpener: (String) -> Boolean,
    private val logoutInAppHandler: (String?) -> Boolean,
    private val nativeLoginOpener: () -> Boolean,
    private val nativeRegisterOpener: () -> Boolean,
    private val autonomousProfileUpdater: (String, String) -> Boolean,
    private val nativeProfileEditor: () -> Boolean,
    private val fallbackServerOpener: () -> Unit,
    private val savedSiteOpener: () -> Unit,
    private val incomingCallSoundPlayer: () -> Unit,
    private val incomingCallSoundStopper: (String?) -> Unit,
    private val contactPicker: (String) -> Unit,
    private val callPictureInPictureStateSetter: (Boolean, Boolean) -> Unit,
    private val callPictureInPictureLauncher: () -> Boolean,
    private val workoutKeepScreenOnSetter: (Boolean) -> Unit,
    private val workoutVibrator: (Long) -> Unit,
    private val autonomousSyncRequester: (String?) -> Boolean,
    private val accountSyncContextProvider: () -> String = { "{\"network\":\"offline\",\"queued\":0,\"failed\":0,\"lastError\":\"\"}" },
    private val autonomousRecordSaver: (String, String?) -> Boolean,
    private val autonomousTraineeRecordSaver: (Int, String, String?) -> Boolean,
    private val autonomousRecordDeleter: (Int, String?) -> Boolean,
    private val autonomousChatSender: (Int, String, String?) -> Boolean,
    private val autonomousScheduleSignup: (Int, String, String?) -> Boolean,
    private val autonomousScheduleCanceler: (Int, String, String?) -> Boolean,
    private val autonomousNewsLoader: (String, String?) -> Boolean,
    private val autonomousNewsReactionToggler: (Int, String, String?) -> Boolean,
    private val autonomousNewsCommentsLoader: (Int, String?) -> Boolean,
    private val autonomousNewsCommentSender: (Int, String, String?) -> Boolean,
    private val autonomousGalleryLoader: (Long, String?) -> Boolean,
    private val autonomousMediaCacher: (String, String?) -> Boolean,
    private val autonomousRouteRememberer: (String) -> Unit,
    private val autonomousWorkspaceOpener: () -> Boolean,
    private val authCaptchaLoader: (String, String?) -> Boolean = { _, _ -> false },
    private val authLoginHandler: (String, String, String, String?) -> Boolean = { _, _, _, _ -> false },
    private val authRegisterHandler: (String, String, String, String, String, String, String, Boolean, Boolean, String?) -> Boolean = { _, _, _, _, _, _, _, _, _, _ -> false },
    private val profileEditorLoader: (String?) -> Boolean = { false },
    private val privacyUpdater: (String, String?) -> Boolean = { _, _ -> false },
    private val coverUploader: (String, String, String, String?) -> Boolean = { _, _, _, _ -> false },
    private val avatarUploader: (String, String, String, String?) -> Boolean = { _, _, _, _ -> false },
    private val socialConnector: (String, String?) -> Boolean = { _, _ -> false },
    private val socialUnlinker: (Long, String?) -> Boolean = { _, _ -> false },
    private val themeReader: () -> String = { "system" },
    private val themeWriter: (String) -> Unit = { _ -> },
    private val galleryRequester: (String, String, String, String, Boolean, String?) -> Boolean = { _, _, _, _, _, _ -> false },
    private val galleryRequestCanceler: (String?) -> Unit = { _ -> },
    private val galleryDownloader: (String, String?) -> Boolean = { _, _ -> false },
    private val galleryMediaSaver: (String, String?) -> Boolean = { _, _ -> false },
    private val messengerRequester: (String, String, String, String, String?) -> Boolean = { _, _, _, _, _ -> false },
    private val progressPhotoUploader: (String, String, String, String, String?) -> Boolean = { _, _, _, _, _ -> false },
    private val messageImageUploader: (String, String, String, String, String?) -> Boolean = { _, _, _, _, _ -> false },
    private val chatMediaUploader: (String, String, Int, String, String, String, Long, Long, String, String?) -> Boolean = { _, _, _, _, _, _, _, _, _, _ -> false },
    private val contentSharer: (String, String) -> Boolean = { _, _ -> false },
    private val chatMediaCanceler: (String?) -> Unit = { _ -> },
    private val persistentLoginHandler: (String, String, String, Boolean, String?) -> Boolean = { _, _, _, _, _ -> false },
    private val nativeSocialLoginHandler: (String, Boolean) -> Boolean = { _, _ -> false },
    private val calendarOpener: (String, Long, String, String, String) -> Boolean = { _, _, _, _, _ -> false },
    private val authRegisterWithInviteHandler: (String, String, String, String, String, String, String, Boolean, Boolean, String, String?) -> Boolean = { _, _, _, _, _, _, _, _, _, _, _ -> false },
    private val eventResourceLoader: (String) -> Boolean = { false },
    private val eventSiteOpener: (String) -> Boolean = { false }
) {

    // The WebView calls annotated methods on a background thread, not the main thread, so each
    // injected handler must hand off its own work before touching views. This one forwards the
    // resource string with no try/catch, so a handler exception reaches the JavaScript caller
    // instead of becoming false.
    @JavascriptInterface
    fun loadEventResource(resource: String): Boolean = eventResourceLoader(resource)

    // This is the same uncaught pass-through, to eventSiteOpener. The path is not checked here, so
    // any validation of it belongs to the handler.
    @JavascriptInterface
    fun openEventSite(path: String): Boolean = eventSiteOpener(path)

    @JavascriptInterface
    fun shareContent(title: String, url: String): Boolean {
        // If the ContentActions check rejects the pair, false is returned and contentSharer is
        // never called. Exceptions from either call are not caught here.
        if (!ContentActions.shareAllowed(title, url)) return false
        // This is only reached after the ContentActions check passes, and the handler's own result
        // is returned. A false result can therefore mean either rejection here or a refusal by
        // contentSharer.
        return contentSharer(title, url)
    }

    @JavascriptInterface
    fun submitAuthRegisterWithInvite(username: String, fullName: String, email: String, password: String, confirm: String, sex: String, captcha: String, personalConsent: Boolean, termsAccepted: Boolean, referralCode: String, callback: String): Boolean {
        // Trimming before uppercasing keeps surrounding spaces out of the 24-character length.
        // Locale.ROOT makes the case mapping independent of the device locale. For example, "
        // 0a1b…(24 hex chars) " becomes "0A1B…" and can then match.
        val normalizedReferral = referralCode.trim().uppercase(Locale.ROOT)
        // An empty code after trimming is allowed and forwarded as an empty string. Otherwise the
        // code must be exactly 24 characters from 0-9 and A-F, because matches checks the whole
        // string. A 23-character code, or one containing "G", returns false without calling the
        // handler.
        if (normalizedReferral.isNotEmpty() && !Regex("[A-F0-9]{24}").matches(normalizedReferral)) return false
        // The normalized code, not the raw argument, is what gets passed on. There is no
        // try/catch, so unlike submitAuthRegister a handler exception is not turned into false.
        return authRegisterWithInviteHandler(username, fullName, email, password, confirm, sex, captcha, personalConsent, termsAccepted, normalizedReferral, callback)
    }

    @JavascriptInterface
    @Throws(URISyntaxException::class)
    fun addCalendarEvent(title: String, startsAt: Long, location: String, url: String, recurrence: String): Boolean {
        // ContentActions decides whether the event is passed on. A rejection returns false before
        // calendarOpener runs.
        if (!ContentActions.calendarAllowed(title, startsAt, location, url, recurrence)) return false
        // startsAt is forwarded unchanged, so its unit and its limits are whatever calendarAllowed
        // and the handler apply.
        return calendarOpener(title, startsAt, location, url, recurrence)
    }

    // All ten arguments go to chatMediaUploader in the same order. total and offset are Long, so
    // values beyond the Int range survive the call. There is no error catching here.
    @JavascriptInterface
    fun uploadAutonomousChatMedia(id: String, operation: String, room: Int, name: String, mime: String, type: String, total: Long, offset: Long, data: String, callback: String): Boolean =
        chatMediaUploader(id, operation, room, name, mime, type, total, offset, data, callback)

    // This returns Unit to JavaScript, and the operation string is the only key passed to
    // chatMediaCanceler.
    @JavascriptInterface
    fun cancelAutonomousChatMedia(operation: String) = chatMediaCanceler(operation)

    // The request description is forwarded as plain strings, and none of them is parsed here. The
    // callback string travels with it for the handler to use.
    @JavascriptInterface
    fun requestAutonomousMessenger(
        id: String,
        path: String,
        method: String,
        payload: String,
        callback: String
    ): Boolean = messengerRequester(id, path, method, payload, callback)

    @JavascriptInterface
    fun uploadAutonomousMessageImage(
        id: String,
        name: String,
        mime: String,
        base64: String,
        callback: String
    ): Boolean = messageImageUploader(id, name, mime, base64, callback)

    // It has the same argument shape as uploadAutonomousMessageImage but is routed to
    // progressPhotoUploader. The base64 content is not decoded or size-checked in this class.
    @JavascriptInterface
    fun uploadAutonomousProgressPhoto(
        id: String,
        name: String,
        mime: String,
        base64: String,
        callback: String
    ): Boolean = progressPhotoUploader(id, name, mime, base64, callback)

    // The binary flag is forwarded as given, next to the unparsed path, method and payload
    // strings.
    @JavascriptInterface
    fun requestAutonomousGallery(
        id: String,
        path: String,
        method: String,
        payload: String,
        binary: Boolean,
        callback: String
    ): Boolean = galleryRequester(id, path, method, payload, binary, callback)

    // It takes a value named like the first argument of requestAutonomousGallery. How that value
    // is matched to a request is up to galleryRequestCanceler.
    @JavascriptInterface
    fun cancelAutonomousGalleryRequest(id: String) = galleryRequestCanceler(id)

    // ids is one string, so any list format inside it is interpreted by galleryMediaSaver.
    @JavascriptInterface
    fun saveAutonomousGalleryMedia(ids: String, callback: String): Boolean =
        galleryMediaSaver(ids, callback)

    // Same as saveAutonomousGalleryMedia: the ids string reaches galleryDownloader unsplit and
    // exceptions are not caught.
    @JavascriptInterface
    fun downloadAutonomousGallery(ids: String, callback: String): Boolean =
        galleryDownloader(ids, callback)

    // With the default themeReader this returns "system".
    @JavascriptInterface
    fun getAppTheme(): String = themeReader()

    @JavascriptInterface
    fun setAppTheme(theme: String) {
        // The theme value is not validated here. themeWriter receives exactly what the page sent,
        // and its exceptions are not caught.
        themeWriter(theme)
    }

    // This returns tokenProvider's value directly. An exception from the provider goes back to the
    // JavaScript call.
    @JavascriptInterface
    fun getFcmToken(): String = tokenProvider()


    @JavascriptInterface
    fun registerAutonomousPushToken(callback: String): Boolean = try {
        // This returns the registrar's own Boolean. Any Throwable, including errors as well as
        // exceptions, becomes false.
        autonomousPushRegistrar(callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun getApiBaseUrl(): String = apiBaseUrlProvider()

    @JavascriptInterface
    fun getVersionName(): String = versionNameProvider()

    @JavascriptInterface
    fun getVersionCode(): Int = versionCodeProvider()

    // This is a fixed literal that hasNativeLiveKit also tests, so the two must change together.
    @JavascriptInterface
    fun getLiveKitSdkVersion(): String = "2.27.0"

    // Nothing is looked up at runtime here; the result comes only from the same literal that
    // getLiveKitSdkVersion returns.
    @JavascriptInterface
    fun hasNativeLiveKit(): Boolean = try {
        "2.27.0".isNotBlank()
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun checkAppUpdate(): Boolean = try {
        updateChecker()
        // updateChecker returns Unit, so true only means it returned without throwing, not that an
        // update was found.
        true
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun openPrimaryServer(): Boolean = try {
        primaryServerOpener()
        // As with checkAppUpdate, true means only that the opener returned normally.
        true
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun openPrimaryServerPath(path: String): Boolean = try {
        // Here the opener's own Boolean is returned, unlike openPrimaryServer, where any normal
        // return counts as true.
        primaryServerPathOpener(path)
    } catch (_: Throwable) {
        false
    }


    @JavascriptInterface
    fun logoutInApp(callback: String): Boolean = try {
        // The handler accepts a nullable callback, but from this entry point it always receives a
        // string.
        logoutInAppHandler(callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun openNativeLogin(): Boolean = try {
        // The opener's own Boolean is returned; only a thrown Throwable is replaced by false.
        nativeLoginOpener()
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun openNativeRegister(): Boolean = try {
        nativeRegisterOpener()
    } catch (_: Throwable) {
        false
    }


    @JavascriptInterface
    fun updateAutonomousProfile(payload: String, callback: String): Boolean = try {
        // The payload and callback are forwarded untouched, and any parsing of the payload happens
        // in the updater.
        autonomousProfileUpdater(payload, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun openNativeProfileEdit(): Boolean = try {
        nativeProfileEditor()
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun openFallbackServer(): Boolean = try {
        // fallbackServerOpener returns Unit, so success is reported whenever it does not throw.
        fallbackServerOpener()
        true
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun openSavedSite(): Boolean = try {
        // Same rule for savedSiteOpener: true after a normal return.
        savedSiteOpener()
        true
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun playIncomingCallSound(): Boolean = try {
        incomingCallSoundPlayer()
        // true confirms that the player was called without an exception, not that sound is
        // audible.
        true
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun stopIncomingCallSound(): Boolean = try {
        // This passes null in the call-id slot, so the stopper gets no specific call to match.
        incomingCallSoundStopper(null)
        true
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun stopIncomingCallSoundForCall(callId: String?): Boolean = try {
        // callId may arrive as null from JavaScript, which makes this call behave the same as
        // stopIncomingCallSound.
        incomingCallSoundStopper(callId)
        true
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun stopCallRinging(callId: String?): Boolean = try {
        // The body is the same as stopIncomingCallSoundForCall; both names route to
        // incomingCallSoundStopper with the given id.
        incomingCallSoundStopper(callId)
        true
    } catch (_: Throwable) {
        false
    }





    @JavascriptInterface
    fun pickContact(requestId: String): Boolean = try {
        // Trimming means "  r1 " reaches contactPicker as "r1", while an id made only of spaces
        // becomes empty.
        val callback = requestId.trim()
        if (callback.isEmpty()) {
            // Blank ids return false without calling contactPicker.
            false
        } else {
            contactPicker(callback)
            // contactPicker returns Unit, so true only confirms that it was called without an
            // exception.
            true
        }
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun setCallPictureInPictureEnabled(enabled: Boolean, video: Boolean): Boolean = try {
        // Both flags are forwarded in order, enabled first and video second.
        callPictureInPictureStateSetter(enabled, video)
        true
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun enterCallPictureInPicture(): Boolean = try {
        // The launcher's own Boolean is returned.
        callPictureInPictureLauncher()
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun setWorkoutKeepScreenOn(enabled: Boolean): Boolean = try {
        workoutKeepScreenOnSetter(enabled)
        // true after the setter returns; the flag itself is forwarded unchanged.
        true
    } catch (_: Throwable) {
        false
    }

    // The vibration length is clamped to 20..2000 ms.
    @JavascriptInterface
    fun vibrateWorkout(milliseconds: Long): Boolean = try {
        // For example, 5 becomes 20, 5000 becomes 2000, 300 stays 300, and negative values become
        // 20.
        workoutVibrator(milliseconds.coerceIn(20L, 2_000L))
        true
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun getAccountSyncContext(): String = accountSyncContextProvider.invoke()

    @JavascriptInterface
    fun syncAutonomousSnapshot(callback: String): Boolean = try {
        // The sync requester's Boolean is returned, and a thrown Throwable becomes false.
        autonomousSyncRequester(callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun saveAutonomousStrengthRecord(payload: String, callback: String): Boolean = try {
        // The payload is forwarded without parsing, for the current user's record.
        autonomousRecordSaver(payload, callback)
    } catch (_: Throwable) {
        false
    }


    @JavascriptInterface
    fun saveAutonomousTraineeStrengthRecord(userId: Int, payload: String, callback: String): Boolean = try {
        // userId is forwarded alongside the payload, so the saver decides whose record is written.
        autonomousTraineeRecordSaver(userId, payload, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun deleteAutonomousStrengthRecord(recordId: Int, callback: String): Boolean = try {
        // recordId arrives as an Int from JavaScript and is passed through unchanged.
        autonomousRecordDeleter(recordId, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun sendAutonomousChatMessage(roomId: Int, payload: String, callback: String): Boolean = try {
        // roomId and payload go to the chat sender in that order.
        autonomousChatSender(roomId, payload, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun signUpAutonomousSchedule(itemId: Int, payload: String, callback: String): Boolean = try {
        // itemId and payload are forwarded, and the signup handler's Boolean is returned.
        autonomousScheduleSignup(itemId, payload, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun cancelAutonomousSchedule(itemId: Int, clientOperationId: String, callback: String): Boolean = try {
        // clientOperationId is passed as the second argument, in place of the payload used by
        // signUpAutonomousSchedule.
        autonomousScheduleCanceler(itemId, clientOperationId, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun loadAutonomousNewsDetail(slug: String, callback: String): Boolean = try {
        // The slug is forwarded as given.
        autonomousNewsLoader(slug, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun toggleAutonomousNewsReaction(postId: Int, reaction: String, callback: String): Boolean = try {
        // The reaction string is not checked against any set here.
        autonomousNewsReactionToggler(postId, reaction, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun loadAutonomousNewsComments(postId: Int, callback: String): Boolean = try {
        // Only the post id and callback are forwarded.
        autonomousNewsCommentsLoader(postId, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun sendAutonomousNewsComment(postId: Int, payload: String, callback: String): Boolean = try {
        // The comment payload is forwarded unparsed.
        autonomousNewsCommentSender(postId, payload, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun rememberAutonomousRoute(route: String): Boolean = try {
        // autonomousRouteRememberer returns Unit, so true means only that it did not throw.
        autonomousRouteRememberer(route)
        true
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun loadAutonomousGallery(albumId: Long, callback: String): Boolean = try {
        // albumId is a Long here, unlike the Int ids used by the news and schedule methods.
        autonomousGalleryLoader(albumId, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun cacheAutonomousMedia(url: String, callback: String): Boolean = try {
        // The URL is forwarded unchecked to the cacher.
        autonomousMediaCacher(url, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun openAutonomousWorkspace(): Boolean = try {
        // The opener's own Boolean is returned.
        autonomousWorkspaceOpener()
    } catch (_: Throwable) {
        false
    }


    @JavascriptInterface
    fun loadAuthCaptchaConfig(page: String, callback: String): Boolean = try {
        // The page name and callback go to authCaptchaLoader, whose default returns false.
        authCaptchaLoader(page, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun submitAuthLogin(login: String, password: String, captchaToken: String, callback: String): Boolean = try {
        // There is no remember flag here; submitAuthLoginRemembered uses a different handler,
        // persistentLoginHandler.
        authLoginHandler(login, password, captchaToken, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun submitAuthLoginRemembered(
        login: String,
        password: String,
        captchaToken: String,
        remember: Boolean,
        callback: String
    ): Boolean = try {
        // The arguments are passed in the same order as received, with remember before callback.
        persistentLoginHandler(
            login,
            password,
            captchaToken,
            remember,
            callback
        )
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun beginNativeSocialLogin(provider: String, remember: Boolean): Boolean = try {
        // There is no callback argument; the handler gets only the provider and the remember flag.
        nativeSocialLoginHandler(provider, remember)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun submitAuthRegister(username: String, fullName: String, email: String, password: String, passwordConfirm: String, sex: String, captchaToken: String, callback: String): Boolean = try {
        // This calls the same handler as submitAuthRegisterWithConsent but fixes both consent
        // flags to false.
        authRegisterHandler(username, fullName, email, password, passwordConfirm, sex, captchaToken, false, false, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun submitAuthRegisterWithConsent(username: String, fullName: String, email: String, password: String, passwordConfirm: String, sex: String, captchaToken: String, personalDataConsent: Boolean, termsAccepted: Boolean, callback: String): Boolean = try {
        // The page's two consent flags are passed through. Unlike submitAuthRegisterWithInvite, no
        // referral code is sent and failures become false.
        authRegisterHandler(username, fullName, email, password, passwordConfirm, sex, captchaToken, personalDataConsent, termsAccepted, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun loadProfileEditor(callback: String): Boolean = try {
        // Only the callback is forwarded; the default loader returns false.
        profileEditorLoader(callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun updateAutonomousPrivacy(payload: String, callback: String): Boolean = try {
        // The privacy payload is forwarded unparsed.
        privacyUpdater(payload, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun uploadAutonomousCover(fileName: String, mimeType: String, base64: String, callback: String): Boolean = try {
        // The file name, MIME type and base64 data are forwarded without checks, and the same
        // holds for uploadAutonomousAvatar.
        coverUploader(fileName, mimeType, base64, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun uploadAutonomousAvatar(fileName: String, mimeType: String, base64: String, callback: String): Boolean = try {
        avatarUploader(fileName, mimeType, base64, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun connectAutonomousSocial(provider: String, callback: String): Boolean = try {
        // The provider string is forwarded as given.
        socialConnector(provider, callback)
    } catch (_: Throwable) {
        false
    }

    @JavascriptInterface
    fun unlinkAutonomousSocial(id: Long, callback: String): Boolean = try {
        // id is a Long, forwarded with the callback to socialUnlinker, whose default returns
        // false.
        socialUnlinker(id, callback)
    } catch (_: Throwable) {
        false
    }
}
