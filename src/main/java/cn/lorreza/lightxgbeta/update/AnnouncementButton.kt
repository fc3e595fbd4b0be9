package cn.lorreza.lightxgbeta.update

/**
 * Holds one button's label, action name and target, all checked by Announcement.supported.
 */
data class AnnouncementButton(
    val text: String,
    val action: String,
    val target: String = "",
)
