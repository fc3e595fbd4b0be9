/*
 * Checks UpdateClock's planning of daily jobs: each job's hour plus a per-installation offset in
 * seconds, the months in which each job may run, and latestDue, which finds the most recent passed
 * slot that is still after the installation time. Each test uses one fixed installation id and a
 * March date, so planned times stay fixed across runs.
 */
package cn.lorreza.lightxgbeta.background

import cn.lorreza.lightxgbeta.domain.DailyJob
import cn.lorreza.lightxgbeta.domain.UpdateClock
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateClockTest {
    private val id = "install-a"
    private val date = LocalDate.of(2026, 3, 10)

    @Test
    fun eachDailyJobRunsAtItsHourPlusTheInstallOffset() {
        val offset = UpdateClock.offset(id)
        // The offset is in seconds and stays within one hour, 0 to 3599.
        assertTrue(offset in 0..3599)
        // Entry order matters here: the hours are 20, 21 and 23 in DailyJob.entries order.
        assertEquals(listOf(20, 21, 23), DailyJob.entries.map { it.hour })
        DailyJob.entries.forEach {
            assertEquals(date.atTime(it.hour, 0).plusSeconds(offset.toLong()), UpdateClock.planned(it, date, id))
        }
        // A long id must also map into 0..3599, so the offset cannot come out negative for any id.
        assertTrue(UpdateClock.offset("-negative-hash-id".repeat(3)) in 0..3599)
    }

    @Test
    fun academicRunsOnlyInJanuaryFebruaryJulyAndAugust() {
        val months = (1..12).filter { UpdateClock.eligible(DailyJob.ACADEMIC, LocalDate.of(2026, it, 1)) }
        // ACADEMIC is allowed only in months 1, 2, 7 and 8, checked on the first of each month.
        assertEquals(listOf(1, 2, 7, 8), months)
        assertTrue((1..12).all { UpdateClock.eligible(DailyJob.ELECTRICITY, LocalDate.of(2026, it, 1)) })
    }

    @Test
    fun latestDueIsTheLastPassedRunAfterInstallation() {
        val planned = UpdateClock.planned(DailyJob.ELECTRICITY, date, id)
        val longAgo = LocalDateTime.of(2025, 1, 1, 0, 0)
        // At exactly the planned instant, today's slot counts as passed.
        assertEquals(date, UpdateClock.latestDue(DailyJob.ELECTRICITY, planned, id, longAgo))
        // One second earlier, today's slot is still ahead, so the latest due slot is yesterday's.
        assertEquals(date.minusDays(1), UpdateClock.latestDue(DailyJob.ELECTRICITY, planned.minusSeconds(1), id, longAgo))
        // The installation is one second after yesterday's slot, so that slot predates it and
        // nothing is due.
        assertNull(UpdateClock.latestDue(DailyJob.ELECTRICITY, planned.minusSeconds(1), id, planned.minusDays(1).plusSeconds(1)))
        // March is not eligible for ACADEMIC, so it falls back to the last eligible day,
        // 2026-02-28, since 2026 is not a leap year.
        assertEquals(LocalDate.of(2026, 2, 28), UpdateClock.latestDue(DailyJob.ACADEMIC, planned, id, longAgo))
        assertFalse(UpdateClock.eligible(DailyJob.ACADEMIC, date))
    }
}
