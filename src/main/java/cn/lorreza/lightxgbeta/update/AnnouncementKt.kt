@file:JvmName("AnnouncementKt")

package cn.lorreza.lightxgbeta.update

// Keeps the previous announcement when the newest revision is ambiguous or older.
fun chooseAnnouncement(previous: Announcement?, fetched: List<Announcement>): Announcement? {
    // An empty fetch keeps the previous announcement.
    val latest = fetched.maxByOrNull(Announcement::revision) ?: return previous
    if (fetched.any { it.revision == latest.revision && it != latest }) return previous
    // An equal revision takes over only when identical to the previous one.
    return if (previous == null || latest.revision > previous.revision || latest.revision == previous.revision && latest == previous) latest else previous
}
