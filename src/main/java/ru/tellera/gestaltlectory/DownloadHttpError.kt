/*
 * HTTP error IOException, where codes 403, 408, 429 and 5xx count as temporary.
 */
package ru.tellera.gestaltlectory

import java.io.IOException

class DownloadHttpError(
    val code: Int,
    val retryAfter: Int? = null,
) : IOException("HTTP $code") {
    val temporary get() = code == 403 || code == 408 || code == 429 || code in 500..599
}
