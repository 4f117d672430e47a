/*
 * Checks pure formatting and parsing rules without any screen: duration, age and watt texts, the
 * inverter figures parsed from a raw reading, and which forecast day counts as tomorrow.
 */
package com.daltaren.realtimesolar

import com.daltaren.realtimesolar.data.DeviceItem
import com.daltaren.realtimesolar.data.DeviceRealtime
import com.daltaren.realtimesolar.data.Forecast
import com.daltaren.realtimesolar.data.ForecastDay
import com.daltaren.realtimesolar.data.ForecastToday
import com.daltaren.realtimesolar.ui.common.ago
import com.daltaren.realtimesolar.ui.common.fmtDuration
import com.daltaren.realtimesolar.ui.common.fmtW
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pure rules behind the screens: number and time texts, the inverter's figures, tomorrow's forecast. */
class FormatTest {
    @Test fun durationsAgesAndWatts() {
        // The input is in hours: 0.5 h gives 30 min, 1.34 h gives 1h 20m (0.34 × 60 = 20.4), 30 h
        // is 1.25 days written with a decimal comma as 1,3, and 100 h (about 4.2 days) shows as +4
        // días.
        assertEquals(listOf("—", "30 min", "1h 20m", "1,3 días", "+4 días"), listOf(0.0, 0.5, 1.34, 30.0, 100.0).map(::fmtDuration))
        assertEquals("nunca", ago(0))
        // The gap is 90 000 ms, 90 s, which reads as 1 min; a time of 0 reads as never.
        assertEquals("hace 1 min", ago(1_000, now = 91_000))
        // Watts are rounded to whole numbers and grouped with a dot, so 12345.6 becomes 12.346.
        assertEquals("12.346", fmtW(12345.6))
        assertEquals("1.450", fmtW(1450))
    }

    @Test fun inverterFiguresFromTheReading() {
        val d = DeviceRealtime(
            deviceState = 1,
            dataList = listOf(DeviceItem("B_C1", "-10"), DeviceItem("B_V1", "52"), DeviceItem("L2_MAIN_V", "230"), DeviceItem("GRID_A_A_P", "x")),
        ).parse()
        // A B_C1 of -10 and a B_V1 of 52 give a positive 520 W.
        assertEquals(520.0, d.batteryPowerW, 0.0)
        assertTrue(d.gridOnline)
        // The grid power "x" does not parse, so the figure is 0.
        assertEquals(0.0, d.gridPowerW, 0.0)
    }

    @Test fun tomorrowIsTheDayAfterTodayInTheList() {
        val days = listOf(ForecastDay("a"), ForecastDay("b"), ForecastDay("c"))
        // Tomorrow is the entry after the one dated like today; when today is the last entry there
        // is none.
        assertEquals("c", Forecast(today = ForecastToday(date = "b"), days = days).tomorrowDay?.date)
        assertNull(Forecast(today = ForecastToday(date = "c"), days = days).tomorrowDay)
    }
}
