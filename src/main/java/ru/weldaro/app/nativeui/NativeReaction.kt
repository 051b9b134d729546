/*
 * Plain value pairing a reaction string with its count and mine flag.
 */
package ru.weldaro.app.nativeui

data class NativeReaction(
    val reaction: String,
    val count: Int,
    val mine: Boolean
)
