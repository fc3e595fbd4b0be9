/*
 * Holds the fixed list of campus shortcuts and opens a chosen one in another app. find looks a
 * feature up by id. openExternal then turns the feature into an intent: attendance uses the
 * generated app link, other entries use their deep link when one is set, and entries with only a
 * package use that app's launch intent.
 */
package cn.lorreza.lightxgbeta.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object FeatureRegistry {
    /**
     * Keep ids unique, because find returns the first match; QuickEntryActivity depends on the ids
     * attendance and pdd.
     */
    val features = listOf(
        CampusFeature(
            "attendance", "信工点名", "FactCheck", "钉钉校园微应用",
            "com.alibaba.android.rimet"
        ),
        CampusFeature("study", "学习通", "MenuBook", "打开学习通", "com.chaoxing.mobile"),
        CampusFeature("electricity", "寝室用电", "FlashOn", "余额、账单与每日用量"),
        CampusFeature("ai", "快捷 AI", "Chat", "DeepSeek 与本地对话记录"),
        CampusFeature("food", "吃什么", "Restaurant", "按口味与预算，随机抽店或抽菜"),
        CampusFeature(
            "pdd",
            "拼多多取件",
            "LocalShipping",
            "取件出库",
            "com.xunmeng.pinduoduo",
            "pinduoduo://com.xunmeng.pinduoduo/mdkd/package"
        ),
        CampusFeature(
            "taobao",
            "淘宝身份码",
            "QrCode2",
            "需补全原设计中的完整链接",
            "com.taobao.taobao"
        ),
        CampusFeature(
            "cainiao",
            "菜鸟出库码",
            "QrCode2",
            "需补全原设计中的完整链接",
            "com.taobao.taobao"
        ),
        CampusFeature(
            "pay",
            "支付宝付款",
            "Payment",
            "打开付款码",
            "com.eg.android.AlipayGphone",
            "alipayqr://platformapi/startapp?saId=20000056"
        ),
        CampusFeature(
            "receive",
            "支付宝收款",
            "AccountBalanceWallet",
            "打开收款码",
            "com.eg.android.AlipayGphone",
            "alipayqr://platformapi/startapp?saId=20000123"
        ),
        CampusFeature(
            "scan",
            "支付宝扫一扫",
            "QrCode2",
            "打开扫码",
            "com.eg.android.AlipayGphone",
            "alipayqr://platformapi/startapp?saId=10000007"
        ),
        CampusFeature(
            "flash",
            "淘宝闪购 Lite",
            "ShoppingBag",
            "打开轻量页面",
            "com.taobao.taobao",
            "tbopen://m.taobao.com/tbopen/index.html?action=ali.open.nav&module=h5&h5Url=" +
                "https%3A%2F%2Fm.duanqu.com%2F%3F_ariver_appid%3D8251537"
        ),
        CampusFeature("takeaway", "蜗居校园(暂不支持)", "Storefront", "小程序入口暂不可用"),
        CampusFeature("water", "浴见美好(暂不支持)", "WaterDrop", "小程序入口暂不可用")
    )

    /**
     * Linear scan that returns null for an unknown id.
     */
    fun find(id: String) = features.find { it.id == id }

    fun openExternal(context: Context, feature: CampusFeature): Boolean {
        // Order matters here: attendance is checked before link, so its package-only entry still
        // opens a view intent. setPackage limits the intent to the listed app whenever packageName
        // is set.
        val intent = when {
            feature.id == "attendance" -> Intent(Intent.ACTION_VIEW, CampusEntryLinks.attendanceDingTalkLink)
                .setPackage(feature.packageName)
            feature.link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(feature.link))
                .setPackage(feature.packageName)
            // getLaunchIntentForPackage returns null when the app is not installed, which leads to
            // the false return.
            feature.packageName != null -> context.packageManager
                .getLaunchIntentForPackage(feature.packageName)
            else -> null
        } ?: return false

        return runCatching {
            // Lets startActivity work from a non-activity Context and starts the other app in its
            // own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        }.getOrElse {
            when (it) {
                is ActivityNotFoundException, is SecurityException -> false
                else -> throw it
            }
        }
    }
}
