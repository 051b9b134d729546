/*
 * Validates route names against a fixed set and picks the starting route: the requested route,
 * else the saved one, else "profile".
 */
package ru.weldaro.app.nativeui

/**
 * Known client routes and the shell's navigation rules.
 */
object AutonomousNavigation {
    val routes: Set<String> = setOf(
        "recommended", "home", "outdoor", "reviews", "trainers", "polls", "profile", "strength",
        "chat", "messages", "notifications", "progress", "schedule", "bookings", "news", "gallery",
        "pricing", "results", "contacts", "users", "friends", "reels", "admin",
        "login", "register", "edit-profile"
    )

    /**
     * Trims and lowercases before lookup, so " News " becomes "news"; null or unknown names yield
     * null.
     */
    fun normalize(route: String?): String? =
        route?.trim()?.lowercase()?.takeIf(routes::contains)

    /**
     * For example, ("x", "Home") gives "home" because "x" is not a known route.
     */
    fun initialRoute(requested: String?, saved: String?): String =
        normalize(requested) ?: normalize(saved) ?: "profile"

    fun allowsPullRefresh(route: String?): Boolean = false

    fun blocksPullRefresh(url: String?, savedRoute: String?, shellShown: Boolean): Boolean = true
}
