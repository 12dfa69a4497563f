/*
 * Stands in for the hosted model behind the Messages API (POST /v1/messages), which the assistant
 * (AssistantSession, ClaudeApi) talks to and which can't be had here. A small HTTP server on this
 * machine that works from what it is sent:
 *   - a request whose x-api-key is not the key it was started with gets 401 with an error message;
 *   - when the last user turn is an instruction written as a tool call, e.g.
 *     create_event {"title": "Dentist", "start": "2025-03-04T09:00"} or list_calendars {}, with a
 *     tool the request offers, it answers with that tool_use; an instruction that writes several
 *     tool calls one after another, e.g. update_event {"event": "e1", "title": "A"} update_event
 *     {"event": "e2", "title": "B"}, gets all of them, in order, as tool_use blocks of one message;
 *   - any other instruction gets a find_events over the days named in the app's bracketed context
 *     line, with the instruction as query;
 *   - when the last user turn holds tool results, it answers end_turn with text made from them.
 * Other paths get 404, other methods 405, a request it cannot read 400, all in the API's error shape.
 *
 * Use: val base = ModelServer(key).start()  // "http://127.0.0.1:PORT"
 *      System.setProperty("readerscalendar.assistant.url", "$base/v1/messages"); ...; server.stop()
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ModelServer(private val key: String) {
    private var server: HttpServer? = null
    private val ids = AtomicInteger()

    /** Starts listening on a free port of the loopback address; returns the base URL. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path != "/v1/messages") return reply(exchange, 404, error("not_found_error", "no such endpoint: $path"))
        if (exchange.requestMethod != "POST") return reply(exchange, 405, error("invalid_request_error", "use POST"))
        if (exchange.requestHeaders.getFirst("x-api-key") != key) {
            return reply(exchange, 401, error("authentication_error", "invalid x-api-key"))
        }
        val body = runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject
        }.getOrNull() ?: return reply(exchange, 400, error("invalid_request_error", "the body is not a JSON object"))
        val last = (body["messages"] as? JsonArray)?.lastOrNull() as? JsonObject
        if (last == null || text(last["role"]) != "user") {
            return reply(exchange, 400, error("invalid_request_error", "messages must end with a user turn"))
        }
        val tools = (body["tools"] as? JsonArray).orEmpty().mapNotNull { text((it as? JsonObject)?.get("name")) }
        val content = last["content"]
        val results = (content as? JsonArray).orEmpty().filterIsInstance<JsonObject>().filter { text(it["type"]) == "tool_result" }
        val message = when {
            results.isNotEmpty() -> said(results)
            else -> instruction(text(content).orEmpty(), tools)
        }
        reply(exchange, 200, buildJsonObject {
            put("id", "msg_${ids.incrementAndGet()}")
            put("type", "message")
            put("role", "assistant")
            put("model", body["model"] ?: JsonPrimitive(""))
            message.forEach { (name, value) -> put(name, value) }
            put("stop_sequence", null as String?)
        })
    }

    /** The answer to a typed instruction: the tool call it spells out, or a search of the coming days. */
    private fun instruction(prompt: String, tools: List<String>): JsonObject {
        // The app puts its bracketed context line first, then what the user said.
        val context = prompt.lineSequence().firstOrNull()?.takeIf { it.startsWith("[") }.orEmpty()
        val said = prompt.removePrefix(context).trim()
        // Each call starts with a tool's name, the first at the start of what was said.
        val calls = said.split(Regex("""\s+(?=(${tools.joinToString("|")})\s*(\{|$))""")).map { call ->
            val name = call.substringBefore(' ').substringBefore('{').trim()
            name to runCatching { Json.parseToJsonElement(call.removePrefix(name).trim().ifEmpty { "{}" }).jsonObject }.getOrNull()
        }
        if (calls.all { (name, input) -> name in tools && input != null }) return toolUse(calls.map { (name, input) -> name to input!! })
        val days = Regex("""\d{4}-\d{2}-\d{2}""").findAll(context).map { it.value }.sorted().toList()
        if (days.isEmpty() || "find_events" !in tools) return endTurn("I can't tell which days you mean.")
        return toolUse(listOf("find_events" to buildJsonObject {
            put("start", days.first())
            put("end", days.last())
            put("query", said)
        }))
    }

    /** An end_turn answer that tells what the tools answered, one result after the other. */
    private fun said(results: List<JsonObject>): JsonObject = endTurn(results.joinToString("\n") { result ->
        val out = text(result["content"]).orEmpty()
        val events = runCatching { Json.parseToJsonElement(out).jsonObject["events"] as? JsonArray }.getOrNull()
        when {
            text(result["is_error"]) == "true" -> "That did not work: $out"
            events == null -> out
            events.isEmpty() -> "Nothing planned."
            else -> events.joinToString("\n") { e ->
                val o = e.jsonObject
                "${text(o["title"])}, ${text(o["weekday"])} ${text(o["start"])} – ${text(o["end"])} (${text(o["id"])})"
            }
        }
    })

    private fun toolUse(calls: List<Pair<String, JsonObject>>) = buildJsonObject {
        put("content", buildJsonArray {
            for ((name, input) in calls) add(buildJsonObject {
                put("type", "tool_use")
                put("id", "toolu_${ids.incrementAndGet()}")
                put("name", name)
                put("input", input)
            })
        })
        put("stop_reason", "tool_use")
    }

    private fun endTurn(text: String) = buildJsonObject {
        put("content", buildJsonArray { add(buildJsonObject { put("type", "text"); put("text", text) }) })
        put("stop_reason", "end_turn")
    }

    private fun error(type: String, message: String) = buildJsonObject {
        put("type", "error")
        put("error", buildJsonObject { put("type", type); put("message", message) })
    }

    private fun text(e: JsonElement?): String? = (e as? JsonPrimitive)?.content

    private fun reply(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("content-type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
