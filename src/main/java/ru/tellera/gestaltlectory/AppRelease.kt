/*
 * Holds an app update release with JSON conversion; parse reads every field, then throws unless
 * the values and the download URL pass its checks.
 */
package ru.tellera.gestaltlectory

import java.net.URL
import org.json.JSONObject

data class AppRelease(val code: Int, val version: String, val url: String, val sha256: String, val size: Long) {
    /**
     * Writes the same keys parse reads, so a valid release parses back equal.
     */
    fun json() = JSONObject().put("code", code).put("version", version).put("url", url)
        .put("sha256", sha256).put("size", size)
    companion object {
        // Rejects releases with invalid fields or a download link outside the expected HTTPS endpoint
        fun parse(json: JSONObject) = AppRelease(
            json.getInt("code"),
            json.getString("version"),
            json.getString("url"),
            json.getString("sha256"),
            json.getLong("size")
        ).also { release ->
            require(release.code > 0 && release.version.length in 1..50 && release.sha256.matches("[a-f0-9]{64}".toRegex()) && release.size in 1L..100_000_000L)
            val uri = URL(release.url)
            // A port of -1 means the URL names no explicit port.
            require(uri.protocol == "https" && uri.host == "updates.example" && uri.port == -1 && uri.userInfo == null)
            // The query must equal the code; for example, code 42 needs exactly version=42.
            require(uri.path == "/app/gestalt-lectory/download/" && uri.query == "version=${release.code}")
        }
    }
}
