package ru.tellera.gestaltlectory

import android.content.Context

/**
 * A callable that passes this item's link to openExternalUrl when invoked.
 */
private class OpenNewsLink(
    private val context: Context,
    private val item: AppNews
) : () -> Unit {
    override fun invoke() {
        openExternalUrl(context, item.link)
    }
}
