package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.data.CampusRepository

import kotlin.comparisons.compareValues

// Orders entries by usage count, most used first; unknown entries count as 0.
internal class UsageDescendingComparator(private val repo: CampusRepository) : Comparator<String> {
    /**
     * a and b are swapped to give descending order. Equal counts compare as 0.
     */
    override fun compare(a: String, b: String): Int = compareValues(repo.preferences.usage[b] ?: 0, repo.preferences.usage[a] ?: 0)
}
