package ru.weldaro.app

internal object WebAppBridge9 : (String, String) -> Boolean {
    /**
     * Both arguments are ignored; every call yields false regardless of input.
     */
    override fun invoke(p1: String, p2: String): Boolean = false
}
