/*
 * Drives ClaudeApi.ask with a post function that records the headers and body and returns a queued
 * HttpReply, so tool rounds run without a network. ask appends to the messages list it is given
 * and returns a result whose text, kind and detail are checked.
 */
package com.syvefen.readerscalendar.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ClaudeApiTest {
    /**
     * Builds a 200 reply whose content array holds the given blocks and whose stop_reason is
     * [stop].
     */
    private fun reply(stop: String, vararg blocks: String) =
        HttpReply(200, """{"content":[${blocks.joinToString(",")}],"stop_reason":"$stop"}""")
    private val toolUse = """{"type":"tool_use","id":"t1","name":"find_events","input":{"start":"2024-01-01"}}"""

    @Test fun toolRounds() = runBlocking {
        val replies = ArrayDeque(listOf(reply("tool_use", """{"type":"text","text":"Looking."}""", toolUse),
            reply("end_turn", """{"type":"text","text":"Nothing planned."}""")))
        val sent = mutableListOf<Pair<Map<String, String>, String>>()
        val calls = mutableListOf<String>()
        val messages = mutableListOf<JsonObject>()
        // removeFirst throws on an empty queue, so a third post would fail the test.
        val out = ClaudeApi { headers, body -> sent += headers to body; replies.removeFirst() }
            .ask("key", "opus", messages, "What's on?", { name, input -> calls += "$name $input"; ToolResult("[]") })
        assertEquals("Looking.\n\nNothing planned.", out.text)
        assertEquals(listOf("""find_events {"start":"2024-01-01"}"""), calls)
        // The tool result travels as a user message, which gives four entries for two rounds.
        assertEquals(listOf("user", "assistant", "user", "assistant"), messages.map { it["role"]!!.jsonPrimitive.content })
        assertEquals("key", sent[0].first["x-api-key"])
        // The second round answers the call it was asked for.
        assertTrue(""""tool_use_id":"t1"""" in sent[1].second)
    }

    @Test fun failuresRollTheTranscriptBack() = runBlocking {
        val earlier = buildJsonObject { put("role", "user"); put("content", "Hi") }
        val messages = mutableListOf(earlier)
        suspend fun ask(post: () -> HttpReply) = ClaudeApi { _, _ -> post() }.ask("key", "opus", messages, "Hello", { _, _ -> ToolResult("") })
        val login = ask { HttpReply(401, """{"error":{"message":"invalid x-api-key"}}""") }
        // A 401 becomes kind login, with the status and the error message as detail; 529 gives
        // refused, a refusal stop reason gives refusal, and an IOException gives network.
        assertEquals("login" to "401 invalid x-api-key", login.kind to login.detail)
        assertEquals("refused", ask { HttpReply(529, "overloaded") }.kind)
        assertEquals("refusal", ask { reply("refusal", """{"type":"text","text":"No."}""") }.kind)
        assertEquals("network", ask { throw IOException("offline") }.kind)
        // A failure after a tool round takes that round away too.
        var round = 0
        // The first post asks for a tool and the second throws.
        assertEquals("network", ask { if (round++ == 0) reply("tool_use", toolUse) else throw IOException("offline") }.kind)
        assertEquals(listOf(earlier), messages)
    }
}
