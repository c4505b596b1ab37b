/*
 * Checks that tzOffset gives a zone's offset in seconds at a given epoch millisecond, summer time
 * included, and null for an unknown zone.
 */
package one.sharee.driver

import com.yandex.runtime.tzoffset.internal.TimezoneInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimezoneInfoTest {
    @Test
    fun offsetIncludesDaylightSavingAtThatTime() {
        assertEquals(7200, TimezoneInfo.tzOffset("Europe/Berlin", 1751328000000L)) // 2025-07-01
        assertEquals(3600, TimezoneInfo.tzOffset("Europe/Berlin", 1735689600000L)) // 2025-01-01
    }

    @Test
    fun unknownZoneGivesNull() {
        assertNull(TimezoneInfo.tzOffset("Mars/Olympus", 0L))
    }
}
