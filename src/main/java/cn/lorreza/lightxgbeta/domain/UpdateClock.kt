package cn.lorreza.lightxgbeta.domain

import java.time.LocalDate
import java.time.LocalDateTime

object UpdateClock {
    // Per-installation delay in seconds, spread over one hour
    fun offset(installationId: String): Int = Math.floorMod(installationId.hashCode(), 3600)

    /**
     * ACADEMIC runs only in January, February, July and August; every other job is eligible on any
     * date.
     */
    fun eligible(job: DailyJob, date: LocalDate): Boolean =
        job != DailyJob.ACADEMIC || date.monthValue in listOf(1, 2, 7, 8)

    /**
     * Run time is job.hour plus the per-installation offset, so hour 7 gives a time from 07:00:00
     * to 07:59:59.
     */
    fun planned(job: DailyJob, date: LocalDate, installationId: String): LocalDateTime =
        date.atTime(job.hour, 0).plusSeconds(offset(installationId).toLong())

    // Most recent date (up to 366 days back) whose planned run has passed and is not before installation
    fun latestDue(
        job: DailyJob,
        now: LocalDateTime,
        installationId: String,
        installed: LocalDateTime,
    ): LocalDate? = (0..366).firstNotNullOfOrNull { days ->
        val date = now.toLocalDate().minusDays(days.toLong())
        val due = planned(job, date, installationId)
        if (eligible(job, date) && due <= now && due >= installed) date else null
    }
}
