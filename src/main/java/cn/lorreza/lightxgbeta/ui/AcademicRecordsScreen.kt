/*
 * Renders one academic service's cached records from the repository, lets the user filter and
 * search them, and starts a re-sync through the top-level refresh function. The composable reads
 * the service's snapshot, loading flag and error from the repository on each composition, keeps
 * filter state saved per service and active account, and derives a filtered, sorted list from it.
 * For grades, the year and semester fields only filter the cached items; for other services they
 * are the term passed to the sync. Items flagged new in a snapshot are sorted first, labelled, and
 * get a brief border flash whenever the snapshot's update time changes.
 */
package cn.lorreza.lightxgbeta.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.domain.AcademicItem
import cn.lorreza.lightxgbeta.domain.AcademicServices
import cn.lorreza.lightxgbeta.domain.SchoolTerm
import cn.lorreza.lightxgbeta.navigation.SchoolWebActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * accounts is only invoked from the login prompt, to move to account management; everything else
 * shown comes from repo.
 */
@Composable
fun AcademicRecordsScreen(
    service: String,
    repo: CampusRepository,
    accounts: () -> Unit,
) {
    // Unknown services render nothing; the early return also guards the getValue title lookup
    // below, which would throw for a missing key.
    if (service !in AcademicServices.names) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activeAccount = repo.preferences.activeAccount
    val snapshot = repo.academicRecords[service]
    val loading = service in repo.academicLoading
    // Filter state survives recreation but resets whenever the service or active account changes,
    // so switching accounts starts again from that account's cached term, or an empty year.
    val year = rememberSaveable(service, activeAccount) { mutableStateOf(snapshot?.term?.year.orEmpty()) }
    val semester = rememberSaveable(service, activeAccount) {
        // With no cached term, grades default to semester 0 (all semesters) and other services to
        // semester 1.
        mutableIntStateOf(snapshot?.term?.semester ?: if (service == "grades") 0 else 1)
    }
    val search = rememberSaveable(service, activeAccount) { mutableStateOf("") }
    val category = rememberSaveable(service, activeAccount) { mutableStateOf("") }
    // IDs of items marked new, recomputed only when the snapshot's update time, the service or the
    // account changes, so the set matches the snapshot that triggers the flash.
    val newItemIds = remember(snapshot?.updated, service, activeAccount) {
        snapshot?.items.orEmpty().filter { it.isNew }.map { it.id }.toSet()
    }
    // Starts false for each new update time and is raised briefly by the effect below.
    var flashing by remember(snapshot?.updated) { mutableStateOf(false) }

    // Runs once per distinct update time. If the user has not typed a year, the year and semester
    // fields adopt the term the data was fetched for; a year already entered is kept. When there
    // are new items, flashing is held true for 900 ms, which the per-item border animation turns
    // into a pulse.
    LaunchedEffect(snapshot?.updated) {
        if (year.value.isBlank()) {
            snapshot?.term?.let {
                year.value = it.year
                semester.intValue = it.semester
            }
        }
        if (newItemIds.isNotEmpty()) {
            flashing = true
            delay(900)
            flashing = false
        }
    }
    DisposableEffect(service, activeAccount) {
        onDispose { }
    }

    // Gives the button a no-argument reference; validation and the launch live in the top-level
    // refresh. The list below applies year and semester only for grades: with year "2025-2026" and
    // semester 0 it keeps both semesters of that year. Search matches titles case-insensitively,
    // and a blank category keeps every item.
    fun refresh() = refresh(repo, service, scope, year, semester)

    // New items first, then by order (ascending for exams, descending otherwise), then by title.
    val items = snapshot?.items.orEmpty()
        .filter {
            (service != "grades" || (
                (year.value.isBlank() || it.year == year.value) &&
                    (semester.intValue == 0 || it.semester == semester.intValue)
                )) &&
                (search.value.isBlank() || it.title.contains(search.value, ignoreCase = true)) &&
                (category.value.isBlank() || it.category == category.value)
        }
        .sortedWith(
            compareBy<AcademicItem> { item -> item.id !in newItemIds }
                .thenBy {
                    // Only one of this key and the next varies per service: for exam the
                    // descending key is the constant "", so order ascends; elsewhere this key is
                    // the constant "", so order descends. Two older items with orders x < y show x
                    // first under exam and y first under grades.
                    if (service == "exam") it.order else ""
                }
                .thenByDescending {
                    if (service == "exam") "" else it.order
                }
                .thenBy { it.title },
        )

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The subtitle shows the last successful update time or that no sync has happened yet.
        Title(
            AcademicServices.names.getValue(service),
            if (snapshot == null) "尚未同步" else "最后成功更新 ${timeLabel(snapshot.updated)}",
        ) {
            // Disabled while this service is syncing, so a second sync cannot be started from
            // here.
            TextButton(onClick = ::refresh, enabled = !loading) {
                Text(if (loading) "更新中…" else "更新 ↻")
            }
        }

        // Shown when no stored account both matches the active id and is authenticated; the cached
        // data below still renders.
        if (repo.preferences.accounts.none { it.id == activeAccount && it.authenticated }) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text("请先登录数字信工", fontWeight = FontWeight.SemiBold)
                Text("登录后查询本人数据，切换账号会切换对应缓存。", style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = accounts) { Text("去账号管理") }
            }
        }

        GlassCard(Modifier.fillMaxWidth()) {
            OutlinedTextField(
                year.value,
                { year.value = it.trim() },
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = {
                    Text(
                        if (service == "grades") {
                            "筛选学年（留空显示全部）"
                        } else {
                            "学年（留空使用学校默认）"
                        },
                    )
                },
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only exam and grades offer 0, meaning all semesters; other services must pick 1
                // or 2. For exam, 0 requires a year in refresh and asks the sync for every
                // semester.
                for (value in if (service == "exam" || service == "grades") {
                    listOf(0, 1, 2)
                } else {
                    listOf(1, 2)
                }) {
                    FilterChip(
                        selected = semester.intValue == value,
                        onClick = { semester.intValue = value },
                        label = {
                            Text(
                                if (value == 0) "全部学期" else "第${value}学期",
                            )
                        },
                    )
                }
            }
            OutlinedTextField(
                search.value,
                { search.value = it },
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("搜索标题") },
            )
            // For non-grades services, reminds that edits apply only after updating, and names the
            // term of the current data, falling back to the summary's 学年 entry, then to a
            // not-yet-queried note.
            if (service != "grades") {
                Text(
                    "修改学年或学期后点击更新；当前数据：" + (
                        snapshot?.term?.let { "${it.year} 第${it.semester}学期" }
                            ?: snapshot?.summary?.firstOrNull { it.first == "学年" }?.second
                            ?: "尚未查询"
                        ),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The error recorded for this service is shown for as long as the repository keeps it,
        // alongside any cached data.
        repo.academicErrors[service]?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Summary pairs render as label/value rows; the card is skipped when the summary is null
        // or empty.
        snapshot?.summary?.takeIf { it.isNotEmpty() }?.let { summary ->
            GlassCard(Modifier.fillMaxWidth()) {
                summary.forEach { (key, value) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                        Text(key, Modifier.weight(1f))
                        Text(value, fontWeight = FontWeight.Medium)
                    }
                }
                if (service == "attendance") {
                    Text(
                        "出勤率沿用学校页面口径：（全部 − 旷课）÷ 全部。无记录时不计算。",
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
            }
        }
        // Categories come from all cached items, not the filtered list, so the chips stay put
        // while searching; the row appears only with two or more distinct non-blank categories,
        // and 全部 clears the filter.
        val categories = snapshot?.items.orEmpty().map { it.category }.filter { it.isNotBlank() }.distinct()
        if (categories.size > 1) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                FilterChip(
                    category.value.isBlank(),
                    { category.value = "" },
                    label = { Text("全部") },
                )
                categories.forEach {
                    FilterChip(category.value == it, { category.value = it }, label = { Text(it) })
                }
            }
        }

        // The message tells apart having no snapshot from having a snapshot whose items are all
        // filtered out; it is hidden while loading.
        if (items.isEmpty() && !loading) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text(if (snapshot == null) "暂无本地数据，点击更新查询" else "当前条件下没有记录")
            }
        }
        for (item in items) {
            // Each card animates its border between a translucent primary colour and transparent,
            // so the 900 ms flashing window appears as a fade in and out on new items only.
            val highlight by animateColorAsState(
                if (flashing && item.id in newItemIds) {
                    MaterialTheme.colorScheme.primary.copy(0.45f)
                } else {
                    Color.Transparent
                },
                label = "academic-highlight",
            )
            GlassCard(
                Modifier
                    .fillMaxWidth()
                    .border(2.dp, highlight, RoundedCornerShape(28.dp)),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(
                        item.title,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    // This label stays for as long as the item is in newItemIds, after the flash
                    // has ended.
                    if (item.id in newItemIds) {
                        Text(
                            "有更新",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                if (item.year.isNotBlank()) {
                    Text(
                        "${item.year} 第${item.semester}学期",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Fields keep their own order as label/value rows; the 总评成绩 value uses the larger
                // title style.
                for ((key, value) in item.fields) {
                    Row(Modifier.fillMaxWidth().padding(top = 9.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            key,
                            Modifier.width(85.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            value,
                            Modifier.weight(1f),
                            style = if (key == "总评成绩") {
                                MaterialTheme.typography.titleLarge
                            } else {
                                MaterialTheme.typography.bodyMedium
                            },
                        )
                    }
                }
            }
        }

        TextButton(
            onClick = {
                SchoolWebActivity.open(
                    context,
                    if (service == "grades") "grades" else service,
                )
            },
        ) { Text("打开学校原页") }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Validates the year and semester, then launches the sync in scope and reports the outcome through
 * repo.tell; nothing is launched when validation fails.
 */
internal fun refresh(
    repo: CampusRepository,
    service: String,
    scope: CoroutineScope,
    year: MutableState<String>,
    semester: MutableIntState,
) {
    // A non-blank year must be two four-digit numbers joined by a hyphen, for example "2025-2026";
    // "2025" or "2025/2026" stop here with a message, while a blank year passes.
    if (year.value.isNotBlank() && !Regex("[0-9]{4}-[0-9]{4}").matches(year.value)) {
        repo.tell("学年格式应为2026-2027")
        return
    }
    // Querying every exam semester needs an explicit year.
    if (service == "exam" && semester.intValue == 0 && year.value.isBlank()) {
        repo.tell("查询全部学期前，请先填写学年")
        return
    }
    scope.launch {
        // Grades are always synced without a term, since their year and semester only filter
        // locally; a blank year also sends null, leaving the term choice to the sync.
        val term = if (service == "grades" || year.value.isBlank()) {
            null
        } else {
            // Semester 0 becomes 1 in the term: exam with year "2025-2026" and semester 0 yields
            // SchoolTerm("2025-2026", 1), with all set true below.
            SchoolTerm(year.value, semester.intValue.coerceAtLeast(1))
        }
        val all = service == "exam" && semester.intValue == 0
        val ok = repo.syncAcademic(service, term, all)
        // On success the service's display name is announced; otherwise the stored error for the
        // service, or a generic message when none was recorded.
        repo.tell(if (ok) "${AcademicServices.names[service]}更新成功" else repo.academicErrors[service] ?: "更新未完成")
    }
}
