/*
 * Tests the tts channel against the Robolectric speech engine: what happens to texts given before
 * the engine has finished starting, which language it gets, and what happens when starting fails.
 */
package one.sharee.driver

import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val phone = Phone()

    private fun speak(text: String) = phone.call("one.sharee.driver/tts", "speak", mapOf("text" to text))

    @Test
    fun theLatestTextGivenBeforeTheEngineIsReadyIsSpokenInRussian() {
        speak("first")
        speak("  second  ")
        speak(" ")
        // Nothing is spoken until the engine reports ready; the blank text did not replace the
        // earlier one, and the kept text is spoken trimmed.
        assertEquals(emptyList<String>(), phone.spoken())
        phone.speechUp()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf("second"), phone.spoken())
        assertEquals(Locale("ru", "RU"), tts.currentLanguage)
        speak("third")
        assertEquals(listOf("second", "third"), phone.spoken())
        // Once the engine is ready, later texts are spoken at once and flush whatever was queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        phone.controller.pause().stop().destroy()
        assertTrue(tts.isShutdown)
    }

    @Test
    fun withoutRussianTheDeviceLocaleIsUsedAndAFailedInitSpeaksNothing() {
        speak("hello")
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Initialising directly skips Phone.speechUp, so Russian is never made available and the
        // default locale is chosen.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.getDefault(), shadowOf(engine).currentLanguage)
        assertEquals(listOf("hello"), phone.spoken())

        val other = Phone()
        other.call("one.sharee.driver/tts", "speak", mapOf("text" to "hello"))
        val failed = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
        // After a failed start, even a later text is not spoken.
        other.call("one.sharee.driver/tts", "speak", mapOf("text" to "again"))
        assertEquals(emptyList<String>(), shadowOf(failed).spokenTextList)
    }
}
