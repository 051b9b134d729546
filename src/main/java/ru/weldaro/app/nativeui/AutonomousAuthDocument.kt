package ru.weldaro.app.nativeui

import java.util.concurrent.atomic.AtomicLong

/**
 * Holds a revision that every authenticated URL advances, so snapshots
 * captured before that point are no longer accepted.
 */
class AutonomousAuthDocument {
    private val revision = AtomicLong()

    fun snapshotRevision(): Long = revision.get()

    /**
     * Only a snapshot taken since the latest authenticated URL matches.
     */
    fun acceptsSnapshot(capturedRevision: Long): Boolean = revision.get() == capturedRevision

    fun authenticatedUrl(baseUrl: String, route: String): String {
        // Each call advances the revision, so earlier snapshots are rejected; an unknown route
        // becomes "profile".
        val current = revision.incrementAndGet()
        val accepted = AutonomousNavigation.normalize(route)
        return "$baseUrl?nativeAuthRefresh=$current#${accepted ?: "profile"}"
    }
}
