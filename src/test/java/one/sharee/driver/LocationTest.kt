/*
 * Tests how simulated fixes become the lastKnownGps reply and the gps stream, with Phone driving
 * permission, providers and the clock. Each fix carries an age, and pass advances the main looper
 * so that held fixes come due.
 */
package one.sharee.driver

import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val phone = Phone()

    private fun lastKnown() = phone.call(GpsLocationBridge.METHOD, "lastKnownGps")

    /**
     * Each fix map is reduced to its accuracy, which arrives as a Double, while error strings stay
     * as they are.
     */
    private fun sent() = phone.events.map { (it as? Map<*, *>)?.let { m -> m["accuracy"] } ?: it }

    @Test
    fun lastKnownGpsGivesAFreshAccurateFix() {
        phone.grant()
        phone.fix(GPS_PROVIDER, 55.75, 37.61, 8f)
        val fix = lastKnown() as Map<*, *>
        assertEquals(listOf(55.75, 37.61, 8.0, "gps"), listOf(fix["lat"], fix["lng"], fix["accuracy"], fix["provider"]))
    }

    @Test
    fun lastKnownGpsIsNullWithoutFineLocationOrWhenStaleOrInaccurate() {
        phone.fix(GPS_PROVIDER, 55.75, 37.61, 8f)
        assertNull(lastKnown())
        phone.grant()
        // With the grant in place, a fix 61 s old gives null, and so does one with 51 m accuracy.
        phone.fix(GPS_PROVIDER, 55.75, 37.61, 8f, ageMs = 61_000)
        assertNull(lastKnown())
        phone.fix(GPS_PROVIDER, 55.75, 37.61, 51f)
        assertNull(lastKnown())
    }

    @Test
    fun streamSendsGpsAtOnceAndNetworkOnlyAfterTheGraceWithoutGps() {
        phone.grant()
        phone.listen()
        phone.fix(NETWORK_PROVIDER, 55.7, 37.6, 30f)
        // The network fix is held: nothing is sent 7999 ms after it, and it goes out at 8000 ms.
        phone.pass(7_999)
        assertEquals(emptyList<Any>(), sent())
        phone.pass(1)
        assertEquals(listOf(30.0), sent())

        // Listening again cancels the first stream; this time the network fix that came before a
        // GPS fix never reaches the events.
        phone.listen()
        phone.fix(NETWORK_PROVIDER, 55.7, 37.6, 30f)
        phone.fix(GPS_PROVIDER, 55.75, 37.61, 8f)
        phone.pass(8_000)
        assertEquals(8.0, sent().last())
        assertEquals(listOf(30.0), sent().filter { it != 8.0 })
    }

    @Test
    fun theBetterHeldFixIsSentFresherByOver15sThenMoreAccurate() {
        phone.grant()
        fun held(vararg fixes: Pair<Float?, Long>): Any? {
            phone.events.clear()
            phone.listen()
            for ((accuracy, ageMs) in fixes) {
                phone.fix(NETWORK_PROVIDER, 55.7, 37.6, accuracy, ageMs)
                // The fixes are 3.5 s apart, so both arrive inside the 8 s hold and only one is
                // sent when it ends.
                phone.pass(3_500)
            }
            phone.pass(8_000)
            return sent().single()
        }
        assertEquals(10.0, held(30f to 0L, 10f to 0L))
        // The 5 m fix is already 12 s old and the 40 m fix comes 3.5 s later, so the newer one is
        // 15.5 s fresher and beats the more accurate one.
        assertEquals(40.0, held(5f to 12_000L, 40f to 0L))
        assertEquals(500.0, held(null to 0L, 500f to 0L))
    }

    @Test
    fun fixesOver12sOldAreDropped() {
        phone.grant()
        phone.listen()
        phone.fix(GPS_PROVIDER, 55.75, 37.61, 8f, ageMs = 12_500)
        phone.fix(NETWORK_PROVIDER, 55.7, 37.6, 30f, ageMs = 12_500)
        phone.pass(8_000)
        assertEquals(emptyList<Any>(), sent())
    }

    @Test
    fun streamErrorsWithoutFineLocationOrWithEveryProviderOff() {
        phone.listen()
        phone.grant()
        Phone.PROVIDERS.forEach { phone.enable(it, false) }
        phone.listen()
        assertEquals(listOf("error denied", "error gps_off"), phone.events)
    }

    @Test
    fun cancelAndDestroyRemoveTheUpdates() {
        phone.grant()
        phone.listen()
        assertTrue(phone.listeners().isNotEmpty())
        phone.cancel()
        assertEquals(0, phone.listeners().size)
        phone.fix(GPS_PROVIDER, 55.75, 37.61, 8f)
        assertEquals(emptyList<Any>(), sent())
        phone.listen()
        phone.controller.pause().stop().destroy()
        assertEquals(0, phone.listeners().size)
    }
}
