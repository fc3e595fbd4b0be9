/*
 * Enumerates the quick-setup steps, each carrying a string id plus a Chinese display title, short
 * need label and description, and classifies steps through derived flags computed from fixed
 * membership sets.
 */
package cn.lorreza.lightxgbeta.domain

enum class QuickSetupStep(
    val id: String,
    val title: String,
    val need: String,
    val description: String
) {
    COURSES("courses", "设置课表信息", "查看课表", "在App首页快速查看当日课程，在学业界面查看学期课表和课程变动"),
    LESSONS("lessons", "设置上课推送", "上课提醒", "在上课前推送课程名称、时间和教室"),
    LAUNDRY("laundry", "设置生活提醒", "生活提醒", "例如洗衣提示，在后续天气不佳时提醒提前清洗衣物"),
    SHORTCUTS("shortcuts", "设置快捷签到", "快捷签到", "使用快捷入口打开钉钉数字信工和学习通"),
    EXAMS("exams", "设置考试信息", "考试信息", "查看考试安排和成绩，接收考试信息变动提醒"),
    HOMEWORK("homework", "设置作业提醒", "作业提醒", "在学习通未交作业临近截止时接收通知"),
    WEATHER("weather", "设置出行提醒", "出行提醒", "在降水天气出发上课前提醒携带雨具"),
    ELECTRICITY("electricity", "设置用电查询", "用电查询", "查看寝室用电情况，在余额不足时接收通知"),
    DISPLAY("display", "设置界面主题", "自定界面", "自定义App背景、透明度和字体颜色等"),
    LIFE("life", "设置生活服务", "生活服务", "抽选吃什么，快捷打开拼多多取件码等功能"),
    UPDATES("updates", "设置更新设定", "自动更新", "有新版本或补丁修复时提示更新"),
    AI("ai", "设置AI配置", "快捷AI", "应用内AI对话，有课表时联动当前课程，按API用量计费");

    /**
     * Six steps are flagged as background; COURSES, SHORTCUTS, DISPLAY, LIFE, UPDATES and AI are
     * not.
     */
    val background: Boolean get() = this in setOf(LESSONS, LAUNDRY, EXAMS, HOMEWORK, WEATHER, ELECTRICITY)
    /**
     * ELECTRICITY is background but not school, while COURSES is school but not background.
     */
    val school: Boolean get() = this in setOf(COURSES, LESSONS, LAUNDRY, EXAMS, HOMEWORK, WEATHER)
    val weather: Boolean get() = this == LAUNDRY || this == WEATHER
}
