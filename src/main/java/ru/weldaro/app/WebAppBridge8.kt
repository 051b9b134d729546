package ru.weldaro.app

internal object WebAppBridge8 : (String, String, String, String) -> Boolean {
    /**
     * Ignores all four arguments, so every call returns false whatever strings are passed.
     */
    override fun invoke(p1: String, p2: String, p3: String, p4: String): Boolean = false
}
