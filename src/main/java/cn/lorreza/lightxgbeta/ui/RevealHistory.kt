package cn.lorreza.lightxgbeta.ui

import android.icu.text.BreakIterator
import android.os.SystemClock

// Tracks the ranges of newly appended text, keeping at most the four latest.
internal class RevealHistory { var previous = ""; var ranges = emptyList<RevealRange>(); fun update(text: String): List<RevealRange> { val now = SystemClock.uptimeMillis(); val appendLength = if (text.startsWith(previous)) previous.length else 0; val iterator = BreakIterator.getCharacterInstance().apply { setText(text) }; val boundary = if (iterator.isBoundary(appendLength)) appendLength else iterator.preceding(appendLength).coerceAtLeast(0); val kept = if (boundary == 0) emptyList() else ranges.filter { now - it.born < 90 && it.end <= boundary }; ranges = kept + if (text.length > boundary) listOf(RevealRange(boundary, text.length, now)) else emptyList(); previous = text; ranges = ranges.takeLast(4); return ranges } }
