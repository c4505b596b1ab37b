/*
 * Tests the sharing methods on the telegram channel: each replies true once it has started an
 * activity and false when it could start none. Phone.install registers a package that handles the
 * view, send and sendto intents. started() drains what was launched since the last look, so each
 * check sees only the latest shares.
 */
package one.sharee.driver

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val phone = Phone()

    private fun share(method: String, vararg args: Pair<String, String>) =
        phone.call("one.sharee.driver/telegram", method, mapOf(*args))

    /** What was started since the last look, as "action data package". */
    private fun started() = phone.started().map { "${it.action} ${it.data} ${it.`package`}" }

    @Test
    fun openTelegramOpensTheHttpsLinkInTelegramInANewTask() {
        phone.install("org.telegram.messenger")
        assertEquals(true, share("openTelegram", "tg_url" to "tg://resolve?domain=x", "https_url" to "https://t.me/x"))
        val intent = phone.started().single()
        assertEquals("android.intent.action.VIEW https://t.me/x org.telegram.messenger", "${intent.action} ${intent.data} ${intent.`package`}")
        // The mask checks only that FLAG_ACTIVITY_NEW_TASK is set and ignores any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun openTelegramFallsBackToTheTgLinkThenAnyHandlerElseFails() {
        assertEquals(false, share("openTelegram", "tg_url" to "tg://resolve?domain=x", "https_url" to "https://t.me/x"))
        phone.install("com.android.browser")
        // With nothing installed the first call fails; after that, a package installed by Phone
        // handles every listed scheme, so the https link opens with no package set, while the next
        // case sends the tg link to the installed client's package.
        assertEquals(true, share("openTelegram", "https_url" to "https://t.me/x"))
        phone.install("org.thunderdog.challegram")
        assertEquals(true, share("openTelegram", "tg_url" to "tg://resolve?domain=x"))
        // With neither link given, the call fails and starts nothing.
        assertEquals(false, share("openTelegram"))
        assertEquals(listOf("android.intent.action.VIEW https://t.me/x null", "android.intent.action.VIEW tg://resolve?domain=x org.thunderdog.challegram"), started())
    }

    @Test
    fun shareTelegramOpensMsgUrlElseMsg() {
        phone.install("org.telegram.messenger")
        // The url and text go into a tg msg_url link, percent-encoded with %20 for spaces; with
        // text only, a msg link is used, and with neither, the call fails.
        assertEquals(true, share("shareTelegram", "url" to "https://a.example/o?id=1", "text" to "Новый заказ"))
        assertEquals(true, share("shareTelegram", "text" to "hi there"))
        assertEquals(false, share("shareTelegram"))
        assertEquals(listOf(
            "android.intent.action.VIEW tg://msg_url?url=https%3A%2F%2Fa.example%2Fo%3Fid%3D1&text=%D0%9D%D0%BE%D0%B2%D1%8B%D0%B9%20%D0%B7%D0%B0%D0%BA%D0%B0%D0%B7 org.telegram.messenger",
            "android.intent.action.VIEW tg://msg?text=hi%20there org.telegram.messenger",
        ), started())
    }

    @Test
    fun shareWhatsAppSendsToWhatsAppOrBusinessElseFails() {
        assertEquals(false, share("shareWhatsApp", "text" to "hi"))
        phone.install("com.whatsapp.w4b")
        assertEquals(true, share("shareWhatsApp", "text" to "hi there"))
        // A blank text fails and starts nothing.
        assertEquals(false, share("shareWhatsApp", "text" to " "))
        // Only the business package is installed, so the send link is aimed at it.
        assertEquals(listOf("android.intent.action.VIEW whatsapp://send?text=hi%20there com.whatsapp.w4b"), started())
    }

    @Test
    fun shareWhatsAppFallsBackToSendText() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val component = ComponentName("com.whatsapp", "com.whatsapp.Share")
        pm.addActivityIfNotPresent(component)
        // This package takes only ACTION_SEND of plain text, so the share falls back to a send
        // intent that carries the text in EXTRA_TEXT.
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(true, share("shareWhatsApp", "text" to "hi"))
        val intent = phone.started().single()
        assertEquals("android.intent.action.SEND com.whatsapp hi", "${intent.action} ${intent.`package`} ${intent.getStringExtra(Intent.EXTRA_TEXT)}")
    }

    @Test
    fun shareSmsOpensSmstoWithTheNumberNormalisedAndTheText() {
        phone.install("com.android.mms")
        assertEquals(true, share("shareSms", "phone" to "8 (912) 345-67-89", "text" to "hi & bye"))
        val intent = phone.started().single()
        assertEquals("android.intent.action.SENDTO smsto:+79123456789?body=hi%20%26%20bye", "${intent.action} ${intent.data}")
        // The text also travels in both the sms_body and EXTRA_TEXT extras.
        assertEquals(listOf("hi & bye", "hi & bye"), listOf(intent.getStringExtra("sms_body"), intent.getStringExtra(Intent.EXTRA_TEXT)))
        val addresses = listOf("+7 912 345-67-89", "9123456789", "380501234567", "no digits").map {
            share("shareSms", "phone" to it, "text" to "x")
            phone.started().single().data.toString()
        }
        // As traced here, an 11-digit number starting with 8 has that 8 turned into +7, one
        // already starting with 7 just gains +, a 10-digit number gets +7 in front, 380501234567
        // gains +, and text without digits leaves the address empty.
        assertEquals(listOf("smsto:+79123456789?body=x", "smsto:+79123456789?body=x", "smsto:+380501234567?body=x", "smsto:?body=x"), addresses)
    }

    @Test
    fun shareSmsFailsWithNoSmsApp() {
        assertEquals(false, share("shareSms", "phone" to "9123456789", "text" to "x"))
    }
}
