/*
 * Runs one instruction as a tool-use conversation with a hosted language model, sending the whole
 * transcript through the injected post function on every round. ask appends the user prompt and
 * then loops: it posts the transcript, records the assistant turn and collects its text. It then
 * runs each requested tool through the caller's callback and appends the results as a new user
 * turn. This repeats until the model stops asking for tools or ROUNDS runs out. The caller owns
 * the messages list and it persists across calls. Errors and refusals remove everything this call
 * added, and cancellation trims only the trailing open turns, so the next call starts from a
 * transcript the server accepts.
 */
package com.syvefen.readerscalendar.data

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * post is the only I/O; anything it throws ends the call as a "network" outcome.
 */
class ClaudeApi(private val post: (headers: Map<String, String>, body: String) -> HttpReply) {
    private val json = Json { ignoreUnknownKeys = true }

    // How often the model may turn around before the loop stops.
    companion object {
        /**
         * Each round is one request; after 40 rounds of tool use the loop ends with whatever text
         * was gathered.
         */
        const val ROUNDS = 40
    }

    // tool() does the work and returns what is said to the model.
    // cancelled decides, between the model's turns, whether to stop.
    suspend fun ask(
        key: String,
        model: String,
        messages: MutableList<JsonObject>,
        prompt: String,
        tool: suspend (name: String, input: JsonObject) -> ToolResult,
        cancelled: () -> Boolean = { false },
    ): Outcome {
        // Returns before touching messages, so the transcript stays as it was.
        if (key.isBlank()) return Outcome("", kind = "no-key")
        // An unknown model name falls back to the "opus" entry; getValue throws if that entry is
        // absent too.
        val apiModel = AssistantSpec.API_MODELS[model] ?: AssistantSpec.API_MODELS.getValue("opus")
        // Everything at or above this index was added by this call, and every rollback below
        // removes down to it, so turns from earlier calls survive.
        val floor = messages.size
        messages.add(buildJsonObject { put("role", "user"); put("content", prompt) })

        val answer = StringBuilder()
        for (round in 0 until ROUNDS) {
            try {
                // A mutable map, so the beta header can still be added while the body is being
                // built.
                val headers = linkedMapOf(
                    "content-type" to "application/json",
                    "x-api-key" to key,
                    "anthropic-version" to AssistantSpec.API_VERSION,
                )
                val body = buildJsonObject {
                    put("model", apiModel)
                    put("max_tokens", 16000)
                    put("system", AssistantSpec.SYSTEM)
                    put("tools", AssistantSpec.TOOLS)
                    put("messages", JsonArray(messages))
                    // Server-side fallback for every model but Haiku.
                    if (!apiModel.contains("haiku")) {
                        put("fallbacks", "default")
                        headers["anthropic-beta"] = AssistantSpec.FALLBACK_BETA
                    }
                }
                val http = post(headers, body.toString())
                if (http.status >= 400) {
                    // The server says why; a turn it refused leaves nothing on
                    // the transcript.
                    val detail = runCatching {
                        json.parseToJsonElement(http.body).jsonObject["error"]!!
                            .jsonObject["message"]!!.jsonPrimitive.content
                    }.getOrElse { http.body.take(400) }
                    while (messages.size > floor) messages.removeAt(messages.lastIndex)
                    return Outcome(
                        "",
                        kind = if (http.status == 401 || http.status == 403) "login" else "refused",
                        detail = "${http.status} $detail",
                    )
                }
                // Breaking here rather than returning: whatever the model wrote
                // before is kept.
                if (cancelled()) break

                // A reply without content is recorded as an empty assistant turn rather than
                // skipped.
                val resp = json.parseToJsonElement(http.body).jsonObject
                val content = resp["content"] as? JsonArray ?: JsonArray(emptyList())
                messages.add(buildJsonObject { put("role", "assistant"); put("content", content) })

                for (el in content) {
                    val block = el as? JsonObject ?: continue
                    if ((block["type"] as? JsonPrimitive)?.content == "text") {
                        val say = (block["text"] as? JsonPrimitive)?.content
                        if (!say.isNullOrEmpty()) {
                            // Text blocks from all rounds join with a blank line, e.g. "A" then
                            // "B" gives "A\n\nB".
                            if (answer.isNotEmpty()) answer.append("\n\n")
                            answer.append(say)
                        }
                    }
                }

                // A JSON null stop_reason counts as absent, which ends the loop like a finished
                // answer.
                val stop = (resp["stop_reason"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
                if (stop == "refusal") {
                    // A refusal drops the whole turn from the transcript.
                    while (messages.size > floor) messages.removeAt(messages.lastIndex)
                    return Outcome("", kind = "refusal")
                }
                if (stop != "tool_use") {
                    // Marks a cut-off answer, e.g. "Lunch at" becomes "Lunch at …".
                    if (stop == "max_tokens") answer.append(" …")
                    break
                }

                // Builds one tool_result per tool_use block, in block order, each carrying that
                // block's id so the server can pair them; a missing id is sent as null.
                val results = buildJsonArray {
                    for (el in content) {
                        val block = el as? JsonObject ?: continue
                        if ((block["type"] as? JsonPrimitive)?.content != "tool_use") continue
                        // Once cancelled, the remaining tool calls are not run
                        // and are answered with an error.
                        val result = if (cancelled())
                            ToolResult("stopped by the user", isError = true)
                        else {
                            val name = (block["name"] as? JsonPrimitive)?.content.orEmpty()
                            // A block without an object input is passed to the tool as an empty
                            // object.
                            val input = block["input"] as? JsonObject ?: JsonObject(emptyMap())
                            tool(name, input)
                        }
                        add(buildJsonObject {
                            put("type", "tool_result")
                            put("tool_use_id", block["id"] ?: JsonNull)
                            put("content", result.text)
                            put("is_error", result.isError)
                        })
                    }
                }
                // The next round sends these results back to the model.
                messages.add(buildJsonObject { put("role", "user"); put("content", results) })
            } catch (e: CancellationException) {
                // Coroutine cancellation removes only the open trailing turns and is rethrown so
                // the caller's scope still sees it; this catch has to precede the general one.
                unwind(messages, floor)
                throw e
            } catch (e: Exception) {
                // Any other failure, such as bad JSON in a reply or a tool that throws, discards
                // the text gathered so far as well as every message this call added. The class
                // name serves as the detail when there is no message.
                while (messages.size > floor) messages.removeAt(messages.lastIndex)
                return Outcome("", kind = "network", detail = e.message ?: e.javaClass.simpleName)
            }
        }
        // Reached after a break or once ROUNDS is exhausted. When cancelled, the text is kept and
        // unwind drops a prompt or tool-result turn the model never answered.
        if (cancelled()) {
            unwind(messages, floor)
            return Outcome(answer.toString().trim(), kind = "stopped")
        }
        return Outcome(answer.toString().trim())
    }

    // Drops trailing messages above kept that leave the transcript open:
    // user turns and assistant turns still waiting for tool results.
    private fun unwind(messages: MutableList<JsonObject>, kept: Int) {
        // Any non-assistant message counts as open. An assistant message counts as open only if
        // its content array holds a tool_use block, and non-array content counts as closed.
        fun open(message: JsonObject): Boolean {
            if ((message["role"] as? JsonPrimitive)?.content != "assistant") return true
            val content = message["content"] as? JsonArray ?: return false
            return content.any { ((it as? JsonObject)?.get("type") as? JsonPrimitive)?.content == "tool_use" }
        }
        // For example, a tail of assistant tool_use then user results loses both, while a tail of
        // assistant text then user prompt loses only the prompt; removal never goes below kept.
        while (messages.size > kept && open(messages.last())) messages.removeAt(messages.lastIndex)
    }
}
