/*
 * Sends the SDK's requests over HttpURLConnection on the IO dispatcher. Bodies are the models'
 * toJson() maps written as JSON; a response of any status comes back with its body text, and
 * only a connection failure throws.
 */
package ly.ulink.sdk.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class HttpClient {
    data class Response(val statusCode: Int, val body: String)

    suspend fun get(url: String, headers: Map<String, String>): Response =
        send("GET", url, null, headers)

    /**
     * The map is converted by `toJsonObject` and sent as a JSON string.
     */
    suspend fun post(url: String, body: Map<String, Any>, headers: Map<String, String>): Response =
        send("POST", url, toJsonObject(body).toString(), headers)

    private suspend fun send(method: String, url: String, body: String?, headers: Map<String, String>) =
        withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // Request properties must be set before the output stream or `responseCode` opens
                // the connection. Setting them later throws `IllegalStateException`.
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // Kotlin's `toByteArray()` encodes as UTF-8.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading `responseCode` sends the request. On a connection failure it throws
                // `IOException`, which leaves `send` after `disconnect`.
                val status = connection.responseCode
                // Statuses of 400 and up are read from `errorStream`. That stream may be null,
                // which gives an empty body.
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                Response(status, stream?.bufferedReader()?.use { it.readText() } ?: "")
            } finally {
                connection.disconnect()
            }
        }

    /**
     * `JsonElement` values pass through, numbers and booleans become JSON primitives, and anything
     * else becomes its `toString`. For example, `mapOf("n" to 5, "id" to "i")` becomes
     * `{"n":5,"id":"i"}`.
     */
    private fun toJsonObject(map: Map<String, Any>) = JsonObject(map.mapValues { (_, value) ->
        when (value) {
            is JsonElement -> value
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    })
}
