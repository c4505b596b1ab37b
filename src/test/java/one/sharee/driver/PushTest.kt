/*
 * Tests how launch and new intents become push data and auth returns for Dart. getLaunchPush reads
 * the push fields, onPushOpen and onAuthReturn are invoked toward Dart, and getAuthReturn hands
 * back the latest auth link.
 */
package one.sharee.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val push = "one.sharee.driver/push"
    private val telegram = "one.sharee.driver/telegram"

    @Test
    fun launchPushIsGivenAndReachesDart400msAfterAColdStart() {
        val phone = Phone(null, mapOf("deep_link" to "app://order/42", "event_type" to "order", "object_id" to "42"))
        val expected = mapOf("deep_link" to "app://order/42", "event_type" to "order", "object_id" to "42")
        assertEquals(expected, phone.call(push, "getLaunchPush"))
        // After a cold start, onPushOpen is still absent at 300 ms and appears at 400 ms.
        phone.pass(300)
        assertEquals(emptyList<String>(), phone.toDart())
        phone.pass(100)
        assertEquals(listOf("$push onPushOpen $expected"), phone.toDart())
    }

    @Test
    fun pushLinkPrefersIntentDataAndNeedsALinkOrAType() {
        val phone = Phone(null, mapOf("object_id" to "42"))
        // An object_id alone, with neither a link nor a type, gives no push and sends nothing
        // toward Dart.
        assertNull(phone.call(push, "getLaunchPush"))
        phone.pass(400)
        assertEquals(emptyList<String>(), phone.toDart())
        phone.newIntent("app://chat/7", mapOf("deep_link" to "app://order/42"))
        // The intent's data wins over the deep_link extra, and absent fields come back as null.
        val expected = mapOf("deep_link" to "app://chat/7", "event_type" to null, "object_id" to null)
        assertEquals(listOf("$push onPushOpen $expected"), phone.toDart())
        assertEquals(expected, phone.call(push, "getLaunchPush"))
        phone.newIntent(null, mapOf("event_type" to "news"))
        assertEquals(mapOf("deep_link" to null, "event_type" to "news", "object_id" to null), phone.call(push, "getLaunchPush"))
    }

    @Test
    fun authReturnLinksReachDartAndComeBackFromGetAuthReturn() {
        val phone = Phone("sharee-driver://auth?code=1")
        assertEquals("$telegram onAuthReturn sharee-driver://auth?code=1", phone.toDart().single())
        assertEquals("sharee-driver://auth?code=1", phone.call(telegram, "getAuthReturn"))
        // An https link with the tg-open path on the expected host also counts as an auth return.
        val link = "https://api.driverapp.example/tg-open/abc"
        phone.newIntent(link)
        assertEquals("$telegram onAuthReturn $link", phone.toDart().last())
        assertEquals(link, phone.call(telegram, "getAuthReturn"))
    }

    @Test
    fun otherLinksAreNoAuthReturnAndTheLastOneIsGivenOnce() {
        val phone = Phone("sharee-driver://auth?code=1")
        // A different host, a different path and plain http are each refused, so the count of
        // onAuthReturn calls stays at one.
        for (other in listOf("https://evil.example/tg-open/abc", "https://api.driverapp.example/other", "http://api.driverapp.example/tg-open/abc")) {
            phone.newIntent(other)
            assertEquals(1, phone.toDart().count { "onAuthReturn" in it })
        }
        assertEquals("sharee-driver://auth?code=1", phone.call(telegram, "getAuthReturn"))
        // getAuthReturn gives the link out once; asking again gives null.
        assertNull(phone.call(telegram, "getAuthReturn"))
    }
}
