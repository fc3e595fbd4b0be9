/*
 * Defines help entries as plain data and declares the fixed list of entries in declaration order.
 * Each HelpArticle carries display text plus two derived views: a single search string built once
 * when the object is constructed, and a three-part body whose headings are fixed Chinese labels
 * for usage, how it works and common situations. The content is static: nothing here reads or
 * changes state, so an entry changes only when the list itself is edited.
 */
package cn.lorreza.lightxgbeta.ui

import kotlin.Pair

/** 一篇帮助条目: 分类 / 标题 / 摘要 + 使用/原理/注意 三段。 */
data class HelpArticle(
    val id: String,
    val category: String,
    val title: String,
    val summary: String,
    val use: String,
    val principle: String,
    val notes: String,
) {
    /**
     * Joins category, title, summary, use, principle and notes with newline separators, in that
     * order, once at construction; id is left out, so a search for an id such as "ai" matches only
     * where that text appears in the prose. Because this is a body property rather than a
     * constructor parameter, equals, hashCode, toString and the component functions ignore it,
     * while copy() runs the constructor again and so rebuilds it from the new field values.
     * Example: category "生活" and title "寝室用电" start the string as "生活\n寝室用电\n…".
     */
    val searchText: String =
        listOf(category, title, summary, use, principle, notes).joinToString("\n")

    /**
     * Built by a getter, so each read allocates a new list; the pairs map heading to body and
     * always come in the order use, principle, notes, and an empty field still yields its pair
     * with an empty body.
     */
    val sections: List<Pair<String, String>> get() = listOf(
        "怎么使用" to use,
        "它是怎样运作的" to principle,
        "常见情况" to notes,
    )
}

/** 帮助条目；id 供 "settings:help:<id>" 与公告按钮 "help:<id>" 引用，须唯一。 */
val helpArticles: List<HelpArticle> = listOf(
    HelpArticle(
        id = "app-icons",
        category = "显示与界面",
        title = "桌面图标为什么会变",
        summary = "动态桌面图标会跟随主题、时间和天气在深色、浅色和雨天图标之间切换。",
        use = "在 设置 → 显示与界面 中打开“动态桌面图标”，图标会跟随 App 主题（或系统深色模式）切换。再打开“天气图标”，在填写高德天气 Key 后，白天遇到阴、雨、雪、雷、雾、霾等天气会换成雨天图标。",
        principle = "App 在清单中为同一个启动界面准备了几个别名，切换图标就是启用其中一个、停用其他别名。开启天气图标后，每晚 19:00 与早上 06:00 各检查一次，夜间一律使用深色图标；天气数据只在 6 小时内有效。",
        notes = "切换发生在 App 退到后台后，部分桌面会让图标短暂消失或回到第一页，这是系统桌面刷新别名的方式。关闭“动态桌面图标”会恢复深色图标。图标暂时无法切换时会提示稍后重试。",
    ),
    HelpArticle(
        id = "accounts",
        category = "账号",
        title = "数字信工账号与本地课表",
        summary = "登录数字信工后可同步课表、成绩、考试、选课和考勤；不登录也能用本地课表。",
        use = "在 设置 → 账号管理 输入学号和密码，点“登录并验证”。也可以先“仅保存，稍后验证”。多个账号可以随时切换；打开“本地课表模式”则不使用学校账号，只用手动添加或导入的课表。",
        principle = "账号和会话加密保存在本机。学校返回登录失效时，App 会按 1、5、15 分钟的间隔自动重试，失败后暂停同步，等你手动重新登录。",
        notes = "切换或移除账号会切换对应的课表与学业缓存。看到“需要重新登录”时，在账号管理里重新输入密码即可。",
    ),
    HelpArticle(
        id = "timetable",
        category = "学业",
        title = "课表同步、编辑与导入",
        summary = "学业页按周显示课程，可同步学校课表，也可手动编辑或导入 JSON。",
        use = "在学业页用 ‹ › 切换周次，点课程查看详情。“＋课程”手动添加，点已有课程可修改或删除；“导入 JSON”读取不超过 1MB 的课表文件，“导出课表”把当前课表保存为 JSON。",
        principle = "同步时 App 比较学校课表、上次下载的课表和你的手动修改；两边都有变化时会弹出“课表发生变化”，由你选择保留哪一份。周次按学期第一周周一计算。",
        notes = "学期开始日期没有确认时，当下页不会显示今日课程。可在账号管理中保存学期日期。",
    ),
    HelpArticle(
        id = "academic-records",
        category = "学业",
        title = "成绩、考试、选课与考勤",
        summary = "学业页的四张卡片分别查询考试成绩、考试安排、已选课程和考勤记录。",
        use = "进入对应页面后填写学年、选择学期，点“更新”。成绩可在本地按学年学期筛选；有变化的记录会标为“有更新”。“打开学校原页”在浏览器中查看学校页面。",
        principle = "查询结果按账号和学期缓存在本机。开启成绩或考试提醒后，假期期间每天晚上会在后台检查一次。",
        notes = "学年格式应为 2026-2027。查询全部学期的考试安排前需要先填写学年。",
    ),
    HelpArticle(
        id = "electricity",
        category = "生活",
        title = "寝室用电",
        summary = "选择寝室后查看余额、本月用电、每日用量和月度账单。",
        use = "第一次进入会打开寝室选择：依次选择区域、楼栋、楼层和房间。之后在寝室用电页点“刷新”查询，点“查看近几个月账单”加载月度账单，长按柱形查看分项。",
        principle = "数据来自学校电费平台。开启电费提醒后，每天晚上查询一次，余额低于 10 元时同一天只提醒一次。",
        notes = "尖峰平谷代表电价时段，不代表用电分项。App 不直接办理充值。",
    ),
    HelpArticle(
        id = "weather",
        category = "生活",
        title = "天气卡片与提醒",
        summary = "填写高德 Web 服务 Key 和城市编码后显示天气，并可开启带伞、温差和洗衣提醒。",
        use = "在 设置 → Key管理 填写高德 Key 和 6 位城市编码（默认 330112），保存后当下页会显示天气。通知设置中可开启天气提醒和洗衣提醒。",
        principle = "App 直接向高德天气接口查询实况和预报，结果缓存在本机。Key 只保存在本机。",
        notes = "接口返回错误时会显示高德的错误码，常见原因是 Key 类型不是 Web 服务或已超出配额。",
    ),
    HelpArticle(
        id = "ai",
        category = "生活",
        title = "快捷 AI",
        summary = "使用自己的 DeepSeek Key 对话，回答会参考你当前正在上的课。",
        use = "在 Key管理 中填写 DeepSeek Key 和模型（默认 deepseek-chat）。在 AI 对话页输入问题发送；可添加不超过 128KB 的 UTF-8 文本附件；回答过程中可随时停止，也可清空全部对话记录。",
        principle = "回答以流式方式逐段显示并按 Markdown 排版。对话记录加密保存在本机，每次只发送最近的对话。",
        notes = "DeepSeek 按用量计费，余额不足时会提示。Key 无效会提示重新填写。",
    ),
    HelpArticle(
        id = "learning",
        category = "学业",
        title = "学习通待办",
        summary = "登录学习通后汇总各课程的作业和考试，并在截止前提醒。",
        use = "需要先登录数字信工、同步课表并确认学期。首次登录学习通要同意学习通协议。待办页可按全部、只看考试、只看作业、过期筛选，历史记录中查看已完成和过期的待办。",
        principle = "App 在隐藏的网页中使用学习通官网登录，登录状态只保存在本机。请求之间至少间隔 1 秒；学习通要求验证时会提示你完成验证。",
        notes = "频繁刷新可能触发学习通的限流，此时会暂停一段时间后再同步。",
    ),
    HelpArticle(
        id = "widgets",
        category = "显示与界面",
        title = "桌面小部件与快捷方式",
        summary = "可以把寝室用电小部件和进入数字信工的快捷按钮添加到桌面。",
        use = "在系统桌面长按空白处，选择小部件，找到 LightXG 的小部件添加。长按 App 图标可使用快捷方式。",
        principle = "小部件显示最近一次成功查询的寝室余额，随 App 的刷新一起更新。",
        notes = "部分国内系统修改了小部件添加规则，需要在系统的小部件列表中手动查找。",
    ),
    HelpArticle(
        id = "data",
        category = "设置",
        title = "本机数据与清理",
        summary = "数据管理页显示各类缓存占用，并可分别清除。",
        use = "在 设置 → 数据管理 查看课表、学业记录、学习通待办、电费、天气和 AI 对话各占多少空间，点对应项可清除。",
        principle = "所有数据都用设备密钥加密保存在本机，不会上传到开发者服务器。",
        notes = "清除课表或学业记录后，可重新同步获取。撤销免责声明会清空全部数据并退出 App。",
    ),
)
