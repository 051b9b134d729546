/*
 * Tracks one current network handle and its online state, raising a revision on every change so
 * callers can drop updates overtaken by a later one. available always starts a new revision with
 * unknown state. capabilities and lost return null for a handle that is not current, and
 * capabilities also returns null when the state is unchanged.
 */
package ru.weldaro.app.nativeui

/**
 * Pure state reducer that rejects callbacks from networks that are no longer current.
 */
class NativeNetworkState<N> {
    data class Update(val revision: Long, val online: Boolean?)

    private var network: N? = null
    private var online: Boolean? = null
    private var revision = 0L

    @Synchronized
    fun available(value: N): Update {
        network = value
        online = null
        revision += 1
        return Update(revision, null)
    }

    @Synchronized
    fun capabilities(
        value: N,
        internet: Boolean,
        validated: Boolean,
        vpn: Boolean,
    ): Update? {
        if (network != value) return null
        // A network counts as online only with internet plus either validation or a VPN.
        val next = internet && (validated || vpn)
        if (online == next) return null
        online = next
        revision += 1
        return Update(revision, next)
    }

    @Synchronized
    fun lost(value: N): Update? {
        if (network != value) return null
        network = null
        online = false
        revision += 1
        return Update(revision, false)
    }

    @Synchronized
    fun isCurrent(update: Update): Boolean = update.revision == revision
}
