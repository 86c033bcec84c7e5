/*
 * Stand-in for the link backend, an outside server that can't be had here: an in-memory HTTP
 * server on the JDK's com.sun.net.httpserver, started in-process on a free port of 127.0.0.1 by the
 * tests and the example. It serves the SDK's five requests and computes every answer from the links
 * and click ids that its caller adds and the installations and sessions that it has seen.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LinkBackend(private val apiKey: String) : AutoCloseable {
    private val links = ConcurrentHashMap<String, JsonObject>() // slug -> resolved data
    private val clicks = ConcurrentHashMap<String, String>()
    private val installations = ConcurrentHashMap<String, String>() // deviceId -> installationId

    val sessions = ConcurrentHashMap<String, Boolean>() // sessionId -> still active

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { respond(it) } }
        start()
    }

    val baseUrl = "http://127.0.0.1:${server.address.port}"

    fun addLink(slug: String, type: String, fallbackUrl: String? = null, parameters: JsonElement? = null) {
        links[slug] = buildJsonObject {
            put("slug", slug)
            put("type", type)
            put("fallbackUrl", fallbackUrl)
            parameters?.let { put("parameters", it) }
        }
    }

    fun addClick(clickId: String, slug: String) {
        clicks[clickId] = slug
    }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val (status, answer) = if (exchange.requestHeaders.getFirst("X-App-Key") != apiKey) {
            401 to error("invalid API key")
        } else {
            answer(exchange.requestMethod, exchange.requestURI, body)
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(method: String, uri: URI, body: JsonObject): Pair<Int, JsonObject> {
        val query = uri.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = uri.path
        return when {
            method == "POST" && path == "/sdk/installations/track" -> track(body)
            method == "POST" && path == "/sdk/sessions/start" -> startSession(body)
            method == "POST" && path.startsWith("/sdk/sessions/") && path.endsWith("/end") ->
                endSession(path.removePrefix("/sdk/sessions/").removeSuffix("/end"))
            method == "GET" && path == "/sdk/resolve" ->
                link(query["url"]?.let { URI(it).path?.trimEnd('/')?.substringAfterLast('/') })
            method == "GET" && path == "/sdk/deferred" -> link(clicks[query["clickId"]])
            else -> 404 to error("not found")
        }
    }

    private fun track(body: JsonObject): Pair<Int, JsonObject> {
        val installationId = body.string("installationId").orEmpty()
        val previous = body.string("deviceId")?.let { installations.put(it, installationId) }
        val reinstall = previous != null && previous != installationId
        return 200 to buildJsonObject {
            put("installationId", installationId)
            put("isReinstall", reinstall)
            put("previousInstallationId", if (reinstall) previous else null)
        }
    }

    private fun startSession(body: JsonObject): Pair<Int, JsonObject> {
        if (body.string("installationId").isNullOrEmpty()) {
            return 400 to buildJsonObject { put("success", false); put("error", "installationId is required") }
        }
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = true
        return 200 to buildJsonObject { put("success", true); put("sessionId", sessionId) }
    }

    private fun endSession(sessionId: String): Pair<Int, JsonObject> {
        if (sessions.replace(sessionId, true, false)) return 200 to buildJsonObject { put("success", true) }
        return 404 to buildJsonObject { put("success", false); put("error", "session not found") }
    }

    private fun link(slug: String?) = slug?.let { links[it] }?.let { 200 to it } ?: (404 to error("link not found"))

    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    private fun error(message: String) = buildJsonObject { put("error", message) }
}
