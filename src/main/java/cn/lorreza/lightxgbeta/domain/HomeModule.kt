/*
 * Lists home-screen modules, each with a title, a wide flag read by homeModuleRows and an optional
 * feature key; the first four are wide and the rest narrow.
 */
package cn.lorreza.lightxgbeta.domain

enum class HomeModule(val title: String, val wide: Boolean = false, val feature: String? = null) {
    COURSES("今日课表", wide = true),
    WEATHER("天气", wide = true),
    LEARNING("学习通待办", wide = true),
    MEAL("今天吃什么？", wide = true),
    ATTENDANCE("信工点名", feature = "attendance"),
    STUDY("学习通", feature = "study"),
    AI("快捷 AI", feature = "ai"),
    FOOD("吃什么快捷入口", feature = "food"),
    ELECTRICITY("寝室用电"),
    MONTHLY("本月用电"),
}
