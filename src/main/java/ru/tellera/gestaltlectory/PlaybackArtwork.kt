/*
 * Renders the launcher drawable into a 256 by 256 bitmap and returns it PNG-encoded, or null if
 * the drawable or encoding is unavailable.
 */
package ru.tellera.gestaltlectory

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream

internal fun playbackArtwork(context: Context): ByteArray? {
    // mutate keeps the setBounds below from changing drawable state shared with other users of
    // this resource.
    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_launcher)
        ?.mutate()
        ?: return null
    val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
    return try {
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(Canvas(bitmap))
        ByteArrayOutputStream().use { output ->
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) output.toByteArray() else null
        }
    } finally {
        // Recycling in finally frees the bitmap even when drawing or compression throws.
        bitmap.recycle()
    }
}
