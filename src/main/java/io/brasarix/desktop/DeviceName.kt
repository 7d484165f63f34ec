/*
 * Derives a display name from Build.MANUFACTURER and Build.MODEL, capped at 64 characters.
 * saveDeviceName writes that name once into a config file under the given home directory, and
 * leaves a file that already holds non-blank text untouched.
 */
@file:JvmName("DeviceName")

package io.brasarix.desktop

import android.os.Build
import java.io.File

/**
 * Pick a human-readable name for this device. Android's `Build.MODEL`
 * commonly returns codenames like "Pixel 9", "SM-S938B", or
 * "ONEPLUS A6013"; we map those to a nicer brand+model form.
 */
fun deviceName(): String {
    val manufacturer = (Build.MANUFACTURER ?: "").trim()
    val model = (Build.MODEL ?: "").trim()
    // With no model, fall back to the manufacturer, or to "Android" when both are blank.
    if (model.isEmpty()) {
        return manufacturer.ifEmpty { "Android" }
    }
    if (manufacturer.isEmpty()) {
        return model.take(64)
    }
    // If the model already contains the manufacturer name, don't
    // duplicate it. "Samsung" vs "SM-S938B" becomes "Samsung SM-S938B"
    // unless the model already includes "galaxy" / "pixel" / etc.
    val brandTokens = mapOf(
        "google" to listOf("pixel", "nexus"),
        "samsung" to listOf("galaxy"),
        "xiaomi" to listOf("redmi", "poco"),
        "huawei" to listOf("honor"),
    )
    val modelLower = model.lowercase()
    val mfrLower = manufacturer.lowercase()
    // The check ignores case: manufacturer "Google" with model "Google Pixel 8" returns the model
    // alone.
    if (modelLower.contains(mfrLower)) {
        return model.take(64)
    }
    val tokens = brandTokens[mfrLower] ?: emptyList()
    // For manufacturer "samsung" and model "SM-S938B", no "galaxy" token matches, so the result is
    // "Samsung SM-S938B".
    return if (tokens.any { modelLower.contains(it) }) {
        model.take(64)
    } else {
        "${manufacturer.replaceFirstChar { it.uppercase() }} $model".take(64)
    }
}

/**
 * Write the detected device name to `$HOME/.config/brasarix/node_name`
 * unless that file already holds a non-blank name.
 */
internal fun saveDeviceName(home: File): Boolean {
    val nodePath = File(home, ".config/brasarix/node_name")
    // A file holding only whitespace counts as unnamed and is overwritten; false means nothing was
    // written.
    if (nodePath.exists() && nodePath.readText().trim().isNotEmpty()) {
        return false  // node already named
    }
    // The result of mkdirs is ignored, so writeText throws if the directory could not be created.
    nodePath.parentFile?.mkdirs()
    nodePath.writeText(deviceName())
    return true
}
