/*
 * Android helpers that work around API-level differences and WebView file-chooser input. The
 * parcelable getters pick the typed getter on API 33 and up and the older untyped one below that.
 * removeIfCompatible does the same for removeIf on API 24 and up. createFileChooserIntent turns a
 * web page's accept list into an ACTION_OPEN_DOCUMENT intent through extractValidMimeTypes. The
 * remaining functions are small null-check and capitalization helpers.
 */
package com.belrazo.util

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import java.util.Locale

inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? {
    // On older APIs the safe cast turns a value of another Parcelable type into null instead of
    // throwing.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(key, T::class.java) else getParcelableExtra(key) as? T
}

inline fun <reified T : Parcelable> Intent.parcelableArrayList(key: String): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayListExtra<T>(key, T::class.java) else getParcelableArrayListExtra(key)
}

inline fun <reified T : Parcelable> Bundle.parcelable(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelable(key, T::class.java) else getParcelable(key) as? T
}

inline fun <reified T : Parcelable> Bundle.parcelableArrayList(key: String): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayList(key, T::class.java) else getParcelableArrayList(key)
}

/**
 * Returns true if at least one element matched and was removed; below API 24 it walks the iterator
 * and removes through it.
 */
fun <E> MutableCollection<E>.removeIfCompatible(filter: (E) -> Boolean): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        removeIf { filter(it) }
    } else {
        var removed = false
        with(iterator()) {
            while (hasNext()) {
                if (filter(next())) {
                    remove()
                    removed = true
                }
            }
        }
        removed
    }
}

fun WebChromeClient.FileChooserParams.createFileChooserIntent(): Intent {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    intent.addCategory(Intent.CATEGORY_OPENABLE)

    val validMimeTypes = extractValidMimeTypes(acceptTypes)
    when {
        validMimeTypes.size == 1 -> intent.type = validMimeTypes[0]
        validMimeTypes.size > 1 -> {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, validMimeTypes.toTypedArray())
        }
        else -> intent.type = "*/*"
    }

    return intent
}

private fun extractValidMimeTypes(mimeTypes: Array<String>): List<String> {
    val validMimeTypes = mutableListOf<String>()

    // A single comma-joined entry such as ".pdf, text/plain" is split into ".pdf" and "
    // text/plain" before trimming.
    val mimeTypeList = if (mimeTypes.size == 1 && mimeTypes[0].contains(",")) {
        mimeTypes[0].split(",")
    } else {
        mimeTypes.toList()
    }
    val mimeTypeMap = MimeTypeMap.getSingleton()
    mimeTypeList.forEach { mimeType ->
        val trimmedMimeType = mimeType.trim { it <= ' ' }
        // Extensions are converted to MIME types through MimeTypeMap. Plain entries are kept only
        // if MimeTypeMap knows an extension for them. Duplicates are skipped, and first-seen order
        // is kept.
        if (trimmedMimeType.startsWith(".")) {
            mimeTypeMap.getMimeTypeFromExtension(trimmedMimeType.substring(1))?.let { mimeTypeFromExtension ->
                if (!validMimeTypes.contains(mimeTypeFromExtension)) {
                    validMimeTypes.add(mimeTypeFromExtension)
                }
            }
        } else if (mimeTypeMap.getExtensionFromMimeType(trimmedMimeType) != null && !validMimeTypes.contains(trimmedMimeType)) {
            validMimeTypes.add(trimmedMimeType)
        }
    }

    return validMimeTypes
}

/**
 * The block runs only when both values are non-null and receives them as non-null types; otherwise
 * nothing happens.
 */
inline fun <T1 : Any, T2 : Any> neitherNull(p1: T1?, p2: T2?, block: (T1, T2) -> Unit) {
    if (p1 != null && p2 != null) {
        block(p1, p2)
    }
}

// Splits on spaces and upper-cases the first letter of each word.
fun String.capitalizeWords(): String =
    sequence {
        var start = 0
        while (start < length) {
            // Runs of spaces produce empty words, which are kept, so "a  b" becomes "A  B" with
            // both spaces intact.
            val end = indexOf(' ', start).takeIf { it >= 0 } ?: length
            yield(substring(start, end))
            start = end + 1
        }
    }.joinToString(" ") {
        // Only the first character changes, so "hELLO" becomes "HELLO".
        if (it.isNotEmpty()) it[0].uppercaseChar() + it.substring(1) else it
    }

// Converts all text to lowercase and then capitalizes the first letter of the first word.
fun String.capitalizeSentence(): String {
    // Both steps use the default locale, so "HELLO World" becomes "Hello world".
    val loweredCaseSentence = lowercase(Locale.getDefault())
    return if (loweredCaseSentence.isNotEmpty())
        loweredCaseSentence[0].titlecase(Locale.getDefault()) + loweredCaseSentence.substring(1)
    else
        loweredCaseSentence
}
