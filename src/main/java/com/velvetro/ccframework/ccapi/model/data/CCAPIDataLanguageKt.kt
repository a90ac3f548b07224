/*
 * Turns a hyphenated language tag such as "en-GB" into a Locale, falling back to en_US; the
 * JvmName sets the class name that Java callers see.
 */
@file:JvmName("CCAPIDataLanguageKt")

package com.velvetro.ccframework.ccapi.model.data

import java.util.Locale

/**
 * Splits on '-' and uses only the first and last parts: "fr" gives Locale("fr"), and "zh-Hant-TW"
 * gives Locale("zh", "TW") with the middle part dropped. Blank input or any exception gives en_US.
 */
fun localeFromString(localeString: String): Locale {
    return when {
        localeString.isBlank() -> {
            Locale("en", "US")
        }
        else -> {
            try {
                val localeParts = localeString.split('-')
                val localeResult = if (localeParts.size == 1) {
                    Locale(localeParts.first())
                } else {
                    Locale(localeParts.first(), localeParts.last())
                }
                localeResult
            } catch (e: Exception) {
                Locale("en", "US")
            }
        }
    }
}
