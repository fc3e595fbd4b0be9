/*
 * Lists the three months before the given month, newest first, as YearMonth strings; the given
 * month itself is left out.
 */
@file:JvmName("ElectricityHistoryKt")

package cn.lorreza.lightxgbeta.domain

import java.time.YearMonth

fun recentBillMonths(now: YearMonth = YearMonth.now()): List<String> = (1L..3L).map { now.minusMonths(it).toString() }
