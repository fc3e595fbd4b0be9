package cn.lorreza.lightxgbeta.ui

/**
 * Fixed-order special style names, private to this file; the strings are Chinese text.
 */
private val specialStyleNames = listOf(
    "小橙子在此",
    "欢迎来到 LightXG",
    "这是快捷键",
    "下周有新课程开设",
    "要不要设一个闹钟？",
    "App使用免责声明",
    "不同意将无法使用本App",
    "撤销免责声明认定",
    "登录学习通前请确认",
    "学习通登录／人工验证提示",
    "学习通网页提示",
    "稍后登录？",
    "首次移除功能说明",
    "外部 AppLink 风险提示",
    "添加桌面小组件说明",
    "课表发生变化",
    "本地加密数据需要处理",
    "此时段有多门课程",
    "开启本地课表模式的关联警告",
    "退出数字信工账号的关联警告",
    "已复制作业／考试的链接",
    "发现新版本",
    "使用移动流量测速",
    "移动网络下载确认",
    "安装更新权限说明",
    "开屏公告"
)

/**
 * Six guide style names, kept apart from the special styles.
 */
private val guideStyleNames = listOf(
    "校园，轻一点",
    "连接数字信工",
    "登录学习通账号",
    "由你决定权限",
    "你的寝室",
    "准备好了"
)
