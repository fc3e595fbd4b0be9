/*
 * Defines a fixed catalog of icon entries for custom features, indexes that catalog by id, and
 * offers a composable that draws one entry by id. Each entry pairs a string id with two Chinese
 * text values and a drawable resource. The composable reads only the id-keyed map, so the list is
 * the single source for what can be drawn. Both top-level values are built once, when the file's
 * class is first loaded, and are never modified afterwards, so lookups need no ordering or setup
 * beyond that.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import cn.lorreza.lightxgbeta.R

/**
 * Holds 120 entries, in eight consecutive runs of 15 that each share the same third argument.
 * Order matters only for iteration over this list or the derived map, because lookups go through
 * the id. The id is the key that callers store and pass back, and it need not match the drawable's
 * file name: "Check" maps to ic_custom_done. Renaming an id changes which entry a previously
 * stored id resolves to, and any stored id that no longer matches falls back to the star. Every id
 * here is distinct. Adding an entry whose id repeats an existing one would silently replace the
 * earlier entry in the map below.
 */
val customFeatureIcons = listOf(
    CustomIcon("Star", "星标", "常用操作", R.drawable.ic_custom_star),
    CustomIcon("Home", "首页", "常用操作", R.drawable.ic_custom_home),
    CustomIcon("Favorite", "喜欢", "常用操作", R.drawable.ic_custom_favorite),
    CustomIcon("Settings", "设置", "常用操作", R.drawable.ic_custom_settings),
    CustomIcon("Search", "搜索", "常用操作", R.drawable.ic_custom_search),
    CustomIcon("Build", "维修工具", "常用操作", R.drawable.ic_custom_build),
    CustomIcon("Check", "完成", "常用操作", R.drawable.ic_custom_done),
    CustomIcon("Add", "添加", "常用操作", R.drawable.ic_custom_add),
    CustomIcon("Delete", "删除", "常用操作", R.drawable.ic_custom_delete),
    CustomIcon("Edit", "编辑", "常用操作", R.drawable.ic_custom_edit),
    CustomIcon("Share", "分享", "常用操作", R.drawable.ic_custom_share),
    CustomIcon("Link", "链接", "常用操作", R.drawable.ic_custom_link),
    CustomIcon("Lock", "锁定", "常用操作", R.drawable.ic_custom_lock),
    CustomIcon("Info", "信息", "常用操作", R.drawable.ic_custom_info),
    CustomIcon("Help", "帮助", "常用操作", R.drawable.ic_custom_help),
    CustomIcon("School", "学校", "校园学习", R.drawable.ic_custom_school),
    CustomIcon("MenuBook", "课本", "校园学习", R.drawable.ic_custom_menu_book),
    CustomIcon("Book", "书籍", "校园学习", R.drawable.ic_custom_book),
    CustomIcon("LibraryBooks", "图书馆", "校园学习", R.drawable.ic_custom_library_books),
    CustomIcon("Assignment", "作业", "校园学习", R.drawable.ic_custom_assignment),
    CustomIcon("Quiz", "测验", "校园学习", R.drawable.ic_custom_quiz),
    CustomIcon("Science", "实验", "校园学习", R.drawable.ic_custom_science),
    CustomIcon("Calculate", "计算器", "校园学习", R.drawable.ic_custom_calculate),
    CustomIcon("HistoryEdu", "笔记", "校园学习", R.drawable.ic_custom_history_edu),
    CustomIcon("FactCheck", "任务清单", "校园学习", R.drawable.ic_custom_fact_check),
    CustomIcon("Class", "课程", "校园学习", R.drawable.ic_custom_class),
    CustomIcon("DateRange", "日期", "校园学习", R.drawable.ic_custom_date_range),
    CustomIcon("Event", "日程", "校园学习", R.drawable.ic_custom_event),
    CustomIcon("Alarm", "闹钟", "校园学习", R.drawable.ic_custom_alarm),
    CustomIcon("Schedule", "时钟", "校园学习", R.drawable.ic_custom_schedule),
    CustomIcon("Place", "地点", "出行地点", R.drawable.ic_custom_place),
    CustomIcon("Map", "地图", "出行地点", R.drawable.ic_custom_map),
    CustomIcon("Navigation", "导航", "出行地点", R.drawable.ic_custom_navigation),
    CustomIcon("Directions", "路线", "出行地点", R.drawable.ic_custom_directions),
    CustomIcon("DirectionsBus", "公交车", "出行地点", R.drawable.ic_custom_directions_bus),
    CustomIcon("Train", "火车", "出行地点", R.drawable.ic_custom_train),
    CustomIcon("DirectionsBike", "自行车", "出行地点", R.drawable.ic_custom_directions_bike),
    CustomIcon("LocalTaxi", "出租车", "出行地点", R.drawable.ic_custom_local_taxi),
    CustomIcon("Flight", "飞机", "出行地点", R.drawable.ic_custom_flight),
    CustomIcon("Hotel", "酒店", "出行地点", R.drawable.ic_custom_hotel),
    CustomIcon("LocalParking", "停车场", "出行地点", R.drawable.ic_custom_local_parking),
    CustomIcon("MyLocation", "定位", "出行地点", R.drawable.ic_custom_my_location),
    CustomIcon("Explore", "指南针", "出行地点", R.drawable.ic_custom_explore),
    CustomIcon("Apartment", "公寓", "出行地点", R.drawable.ic_custom_apartment),
    CustomIcon("QrCode2", "二维码", "出行地点", R.drawable.ic_custom_qr_code_2),
    CustomIcon("ShoppingCart", "购物车", "支付购物", R.drawable.ic_custom_shopping_cart),
    CustomIcon("AccountBalance", "银行", "支付购物", R.drawable.ic_custom_account_balance),
    CustomIcon("AccountBalanceWallet", "钱包", "支付购物", R.drawable.ic_custom_account_balance_wallet),
    CustomIcon("Payment", "付款", "支付购物", R.drawable.ic_custom_payment),
    CustomIcon("CreditCard", "银行卡", "支付购物", R.drawable.ic_custom_credit_card),
    CustomIcon("Payments", "现金", "支付购物", R.drawable.ic_custom_payments),
    CustomIcon("Receipt", "账单", "支付购物", R.drawable.ic_custom_receipt),
    CustomIcon("ReceiptLong", "明细账单", "支付购物", R.drawable.ic_custom_receipt_long),
    CustomIcon("LocalMall", "购物袋", "支付购物", R.drawable.ic_custom_local_mall),
    CustomIcon("Storefront", "商店", "支付购物", R.drawable.ic_custom_storefront),
    CustomIcon("ShoppingBag", "商城", "支付购物", R.drawable.ic_custom_shopping_bag),
    CustomIcon("Sell", "标签", "支付购物", R.drawable.ic_custom_sell),
    CustomIcon("LocalShipping", "快递", "支付购物", R.drawable.ic_custom_local_shipping),
    CustomIcon("CardGiftcard", "礼品卡", "支付购物", R.drawable.ic_custom_card_giftcard),
    CustomIcon("Redeem", "礼物", "支付购物", R.drawable.ic_custom_redeem),
    CustomIcon("Email", "邮件", "通讯社交", R.drawable.ic_custom_email),
    CustomIcon("Phone", "电话", "通讯社交", R.drawable.ic_custom_phone),
    CustomIcon("Person", "个人", "通讯社交", R.drawable.ic_custom_person),
    CustomIcon("People", "好友", "通讯社交", R.drawable.ic_custom_people),
    CustomIcon("GroupAdd", "添加好友", "通讯社交", R.drawable.ic_custom_group_add),
    CustomIcon("Contacts", "通讯录", "通讯社交", R.drawable.ic_custom_contacts),
    CustomIcon("Chat", "聊天", "通讯社交", R.drawable.ic_custom_chat),
    CustomIcon("Forum", "讨论", "通讯社交", R.drawable.ic_custom_forum),
    CustomIcon("Sms", "短信", "通讯社交", R.drawable.ic_custom_sms),
    CustomIcon("Notifications", "通知", "通讯社交", R.drawable.ic_custom_notifications),
    CustomIcon("Public", "地球", "通讯社交", R.drawable.ic_custom_public),
    CustomIcon("Language", "浏览器", "通讯社交", R.drawable.ic_custom_language),
    CustomIcon("AlternateEmail", "电子邮箱", "通讯社交", R.drawable.ic_custom_alternate_email),
    CustomIcon("VideoCall", "视频通话", "通讯社交", R.drawable.ic_custom_video_call),
    CustomIcon("Send", "发送", "通讯社交", R.drawable.ic_custom_send),
    CustomIcon("MusicNote", "音乐", "影音娱乐", R.drawable.ic_custom_music_note),
    CustomIcon("Headphones", "耳机", "影音娱乐", R.drawable.ic_custom_headphones),
    CustomIcon("PlayCircle", "播放", "影音娱乐", R.drawable.ic_custom_play_circle),
    CustomIcon("Movie", "电影", "影音娱乐", R.drawable.ic_custom_movie),
    CustomIcon("CameraAlt", "相机", "影音娱乐", R.drawable.ic_custom_camera_alt),
    CustomIcon("Photo", "照片", "影音娱乐", R.drawable.ic_custom_photo),
    CustomIcon("PhotoLibrary", "相册", "影音娱乐", R.drawable.ic_custom_photo_library),
    CustomIcon("VideogameAsset", "游戏手柄", "影音娱乐", R.drawable.ic_custom_videogame_asset),
    CustomIcon("SportsEsports", "电子游戏", "影音娱乐", R.drawable.ic_custom_sports_esports),
    CustomIcon("SportsBasketball", "篮球", "影音娱乐", R.drawable.ic_custom_sports_basketball),
    CustomIcon("LiveTv", "电视", "影音娱乐", R.drawable.ic_custom_live_tv),
    CustomIcon("Mic", "麦克风", "影音娱乐", R.drawable.ic_custom_mic),
    CustomIcon("VolumeUp", "音量", "影音娱乐", R.drawable.ic_custom_volume_up),
    CustomIcon("Radio", "收音机", "影音娱乐", R.drawable.ic_custom_radio),
    CustomIcon("Palette", "调色板", "影音娱乐", R.drawable.ic_custom_palette),
    CustomIcon("Smartphone", "手机", "工具设备", R.drawable.ic_custom_smartphone),
    CustomIcon("Computer", "电脑", "工具设备", R.drawable.ic_custom_computer),
    CustomIcon("Wifi", "无线网络", "工具设备", R.drawable.ic_custom_wifi),
    CustomIcon("Bluetooth", "蓝牙", "工具设备", R.drawable.ic_custom_bluetooth),
    CustomIcon("BatteryChargingFull", "充电", "工具设备", R.drawable.ic_custom_battery_charging_full),
    CustomIcon("FlashlightOn", "手电筒", "工具设备", R.drawable.ic_custom_flashlight_on),
    CustomIcon("Folder", "文件夹", "工具设备", R.drawable.ic_custom_folder),
    CustomIcon("Description", "文档", "工具设备", R.drawable.ic_custom_description),
    CustomIcon("Cloud", "云端", "工具设备", R.drawable.ic_custom_cloud),
    CustomIcon("CloudDownload", "云下载", "工具设备", R.drawable.ic_custom_cloud_download),
    CustomIcon("Save", "保存", "工具设备", R.drawable.ic_custom_save),
    CustomIcon("Download", "下载", "工具设备", R.drawable.ic_custom_download),
    CustomIcon("Upload", "上传", "工具设备", R.drawable.ic_custom_upload),
    CustomIcon("Tune", "调节", "工具设备", R.drawable.ic_custom_tune),
    CustomIcon("BugReport", "问题反馈", "工具设备", R.drawable.ic_custom_bug_report),
    CustomIcon("Restaurant", "餐厅", "生活健康", R.drawable.ic_custom_restaurant),
    CustomIcon("LocalCafe", "咖啡", "生活健康", R.drawable.ic_custom_local_cafe),
    CustomIcon("LocalDining", "用餐", "生活健康", R.drawable.ic_custom_local_dining),
    CustomIcon("WaterDrop", "水滴", "生活健康", R.drawable.ic_custom_water_drop),
    CustomIcon("FlashOn", "用电", "生活健康", R.drawable.ic_custom_flash_on),
    CustomIcon("Lightbulb", "灯泡", "生活健康", R.drawable.ic_custom_lightbulb),
    CustomIcon("WbSunny", "晴天", "生活健康", R.drawable.ic_custom_wb_sunny),
    CustomIcon("CloudQueue", "多云", "生活健康", R.drawable.ic_custom_cloud_queue),
    CustomIcon("BeachAccess", "雨伞", "生活健康", R.drawable.ic_custom_beach_access),
    CustomIcon("FitnessCenter", "健身", "生活健康", R.drawable.ic_custom_fitness_center),
    CustomIcon("DirectionsRun", "跑步", "生活健康", R.drawable.ic_custom_directions_run),
    CustomIcon("LocalHospital", "医院", "生活健康", R.drawable.ic_custom_local_hospital),
    CustomIcon("Medication", "药品", "生活健康", R.drawable.ic_custom_medication),
    CustomIcon("Bed", "床铺", "生活健康", R.drawable.ic_custom_bed),
    CustomIcon("Pets", "宠物", "生活健康", R.drawable.ic_custom_pets),
)

/**
 * associateBy builds an insertion-ordered map from id to entry. On a duplicate key, the later
 * entry wins. Lookups through this map are exact and case-sensitive: "Check" finds its entry,
 * while "check" does not.
 */
val customFeatureSymbols = customFeatureIcons.associateBy { it.id }

/**
 * Renders the entry whose id matches, or the "Star" entry when there is no match. For example, id
 * "Train" draws ic_custom_train, while an empty or unrecognised id such as "Rocket" draws
 * ic_custom_star. The fallback uses getValue, so it throws NoSuchElementException if "Star" is
 * ever removed from the list or renamed. The "Star" entry must therefore stay in the catalog. The
 * caller's modifier is passed through unchanged.
 */
@Composable
fun CustomFeatureIcon(
    id: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // Unknown ids fall back to the star icon
    val icon = customFeatureSymbols[id] ?: customFeatureSymbols.getValue("Star")
    // Draws the chosen drawable through a painter with Material3's Icon. Icon tints the drawable
    // with the current content color by default, so the drawable's own colours are not shown
    // as-is. A null contentDescription makes the icon decorative and hidden from accessibility
    // services, so callers should pass text when the icon carries meaning on its own.
    Icon(
        painter = painterResource(icon.resource),
        contentDescription = contentDescription,
        modifier = modifier,
    )
}
