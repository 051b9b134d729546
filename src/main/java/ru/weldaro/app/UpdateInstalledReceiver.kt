/*
 * Runs after this app's own package is replaced and decides whether to bring the user back into
 * it. A return is justified by a recent request stored in the "apk_update_return" preferences or,
 * failing that, by a verified downloaded APK recorded in the "apk_update_checkpoint" preferences.
 * Once the action matches, the request is cleared. On a return, the checkpoint is cleared too, a
 * notification is posted when permitted, and the launch activity is started.
 */
package ru.weldaro.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File

class UpdateInstalledReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val requests = context.getSharedPreferences("apk_update_return", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The checkpoint receipt is consulted only when the request check fails, and it must run
        // before the checkpoint is cleared below. Absent keys read as 0, which shouldReturn
        // rejects.
        val shouldReturn = UpdateReturnState.shouldReturn(
            fromCode = requests.getInt("from", 0),
            targetCode = requests.getInt("target", 0),
            requestedAt = requests.getLong("requested", 0L),
            currentCode = BuildConfig.VERSION_CODE,
            now = now
        ) || hasVerifiedLegacyReceipt(context, now)
        // The return request is consumed whatever the outcome.
        requests.edit().clear().commit()
        if (!shouldReturn) return
        // The update is confirmed, so the download checkpoint is no longer needed.
        context.getSharedPreferences("apk_update_checkpoint", Context.MODE_PRIVATE)
            .edit().clear().commit()

        // Without a launch activity, nothing is posted or started.
        val appIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        // NEW_TASK is needed to start an activity from a receiver context.
        appIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(
                "app_updated",
                "Обновление приложения",
                NotificationManager.IMPORTANCE_DEFAULT
            ))
        }
        // Before API 33, posting a notification needs no runtime permission.
        val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (canNotify) {
            // 7333 serves as both the request code and the notification id, so a later update
            // replaces the earlier entry.
            val contentIntent = PendingIntent.getActivity(
                context,
                7333,
                appIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // A failure to post is ignored so that the activity launch still runs.
            runCatching {
                manager.notify(
                    7333,
                    NotificationCompat.Builder(context, "app_updated")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("Движение73 обновлено")
                        .setContentText("Открыть приложение")
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build()
                )
            }
        }
        // The system may refuse an activity launch from the background; that failure is ignored,
        // and the notification remains as the way back.
        runCatching { context.startActivity(appIntent) }
    }

    /**
     * True only when the checkpoint's target is the running version code and its file is
     * weldaro-update-<code>.apk directly in the external Downloads directory. The file must be at
     * most 30 minutes old and its archive must carry this package name, that version code and the
     * installed signer set. Any exception yields false.
     */
    @Suppress("DEPRECATION")
    private fun hasVerifiedLegacyReceipt(context: Context, now: Long): Boolean = runCatching {
        val prefs = context.getSharedPreferences("apk_update_checkpoint", Context.MODE_PRIVATE)
        val target = BuildConfig.VERSION_CODE
        if (prefs.getInt("target", 0) != target) return@runCatching false
        val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?.canonicalFile ?: return@runCatching false
        // Canonical paths keep the parent comparison exact through "..", and a blank stored path
        // fails at once.
        val file = File(prefs.getString("ready_file", "").orEmpty().ifBlank { return@runCatching false }).canonicalFile
        if (file.parentFile != directory || file.name != "weldaro-update-$target.apk" ||
            !file.isFile) return@runCatching false
        // Only an APK written within the last 30 minutes counts.
        val age = now - file.lastModified()
        // A future timestamp gives a negative age and fails; the 1,800,000 ms limit is inclusive.
        if (age !in 0..30L * 60L * 1_000L) return@runCatching false
        val signingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val ready = context.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags)
            ?: return@runCatching false
        if (ready.packageName != context.packageName) return@runCatching false
        if ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ready.longVersionCode else ready.versionCode.toLong()) != target.toLong()) return@runCatching false
        val current = context.packageManager.getPackageInfo(context.packageName, signingFlags)
        val readySigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ready.signingInfo?.apkContentsSigners
        } else { ready.signatures }
        val installedSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            current.signingInfo?.apkContentsSigners
        } else { current.signatures }
        // Signers compare as sets, so their order is ignored; the emptiness checks stop two
        // missing lists from matching.
        !readySigners.isNullOrEmpty() && !installedSigners.isNullOrEmpty() &&
            readySigners.toSet() == installedSigners.toSet()
    }.getOrDefault(false)
}
