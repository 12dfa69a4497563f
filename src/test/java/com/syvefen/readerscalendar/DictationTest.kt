/*
 * Runs dictation end to end on the assistant screen. Each test pushes Screen.Assistant, has
 * Microphone play a generated WAV file, taps Dictate and then Stop, and reads the outcome from the
 * first editable field or from app.dictation's recording, message and phase. ModelHost is started
 * for every test instance and stopped after each test. onThePhone sets up the calendar provider
 * and calendar permissions before MainActivity starts, while microphone permission is granted or
 * refused inside each test.
 */
package com.syvefen.readerscalendar

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syvefen.readerscalendar.ui.Screen
import com.syvefen.readerscalendar.ui.onThePhone
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Microphone
import stubs.ModelHost

/** Dictation's jobs through the assistant screen, with the microphone, model host and engine stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DictationTest {
    /**
     * Not a rule on its own: onThePhone wraps it, so the provider and calendar permissions exist
     * before the activity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = onThePhone(compose)
    @get:Rule val dir = TemporaryFolder()

    private val app get() = compose.activity.application as App
    private val dictation get() = app.dictation

    /**
     * JUnit builds a new instance for each test, so the host starts once per test, and stopHost
     * pairs with it.
     */
    init { ModelHost.start() }

    @After fun stopHost() = ModelHost.stop()

    /** A 16-bit mono WAV at 22050 Hz: [silent] seconds of silence, then [seconds] of a 220 Hz tone. */
    private fun wav(seconds: Double, silent: Double = 0.5): File {
        val rate = 22050
        val n = ((seconds + silent) * rate).toInt()
        val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(2 * rate).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * n)
        // Samples before silent × rate stay zero; after that the sine has amplitude 8000, about a
        // quarter of the 16-bit range.
        for (i in 0 until n) b.putShort(if (i < silent * rate) 0 else (8000 * sin(2 * PI * 220 * i / rate)).toInt().toShort())
        return dir.newFile().apply { writeBytes(b.array()) }
    }

    private fun open() = compose.runOnUiThread { compose.activity.nav.push(Screen.Assistant) }

    /**
     * Reads the editable text of the first node that accepts text input, which the tests treat as
     * the dictation target.
     */
    private fun field() = compose.onAllNodes(hasSetTextAction()).onFirst().fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** Taps Dictate, lets the microphone hear [sound], and taps Stop. */
    private fun speak(sound: File) {
        Microphone.play(sound)
        compose.onNodeWithText("Dictate").performClick()
        // Stop is tapped only once the recorder reports it has started, and after 400 ms more of
        // recording.
        compose.waitUntil(2_000) { dictation.recording }
        Thread.sleep(400)
        compose.onNodeWithText("Stop dictation").performClick()
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test fun theWordsLandInTheFieldAfterTheDownloadThenAtOnce() {
        grant()
        open()
        speak(wav(1.0))
        // The first dictation needs the model, so the words appear only after the download button
        // is tapped.
        compose.onNodeWithText("Download it (57 MB)").performClick()
        compose.waitUntil(10_000) { field().isNotEmpty() }
        assertEquals("Sound from 0.25 to 1.75 s at about 220 Hz, -15 dB.", field())

        // Now on the phone: no offer, and the words follow the draft.
        speak(wav(0.6, silent = 0.0))
        compose.waitUntil(10_000) { field().contains(". Sound") }
        assertEquals("Sound from 0.25 to 1.75 s at about 220 Hz, -15 dB. Sound from 0.00 to 0.85 s at about 220 Hz, -15 dB.", field())

        // One second of silence gives no text, only a message.
        speak(wav(0.0, silent = 1.0))
        compose.waitUntil(10_000) { dictation.message.isNotEmpty() }
        compose.onNodeWithText("No speech was heard.").assertExists()
    }

    @Test fun aRefusedMicrophoneSaysSoAndCancelDropsTheAudio() {
        open()
        compose.onNodeWithText("Dictate").performClick()
        // No grant was made, so Dictate asks for RECORD_AUDIO; the denial is then fed back on the
        // UI thread, as the system would deliver it.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.onNodeWithText("The microphone was refused.").assertExists()
        assertFalse(dictation.recording)

        grant()
        speak(wav(1.0))
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Dictate").assertExists()
        // After Cancel, a direct fetchModel call is expected to leave phase empty.
        dictation.fetchModel()
        assertEquals("", dictation.phase)
    }
}
