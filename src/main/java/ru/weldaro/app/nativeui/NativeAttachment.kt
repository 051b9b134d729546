/*
 * Holds one attachment's type, URL and optional label as plain data.
 */
package ru.weldaro.app.nativeui

data class NativeAttachment(val type: String, val url: String, val label: String?)
