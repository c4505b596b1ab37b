/*
 * Checks a freshly launched activity: its declared theme, a default answer from each of the four
 * channels, notImplemented for an unknown method, and a stream error when location was never
 * granted.
 */
package one.sharee.driver

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsWithLaunchThemeAndEveryChannelAnswers() {
        val phone = Phone()
        val info = phone.activity.packageManager.getActivityInfo(phone.activity.componentName, 0)
        assertEquals(R.style.LaunchTheme, info.theme)
        assertEquals(null, phone.call("one.sharee.driver/gps", "lastKnownGps"))
        assertEquals(null, phone.call("one.sharee.driver/push", "getLaunchPush"))
        assertEquals(false, phone.call("one.sharee.driver/telegram", "openTelegram"))
        assertEquals(null, phone.call("one.sharee.driver/tts", "speak", mapOf("text" to " ")))
        for (channel in listOf("gps", "push", "telegram", "tts")) {
            assertEquals(Phone.NOT_IMPLEMENTED, phone.call("one.sharee.driver/$channel", "nope"))
        }
        // No grant was made, so the stream's only event is the denied error.
        phone.listen()
        assertEquals(listOf("error denied"), phone.events)
    }
}
