package ru.tellera.gestaltlectory

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * A callable that passes this item's link to openExternalUrl when invoked.
 */
internal class OpenNewsLink(
    private val context: Context,
    private val item: AppNews
) : () -> Unit {
    override fun invoke() {
        openExternalUrl(context, item.link)
    }
}

/**
 * Opens a web link in the browser; a blank link or a device without one does nothing.
 */
internal fun openExternalUrl(context: Context, url: String) {
    if (url.isBlank()) return
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (missing: ActivityNotFoundException) {
        return
    }
}
