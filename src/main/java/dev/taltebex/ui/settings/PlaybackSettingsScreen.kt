/*
 * Renders a playback settings page as one rounded card of collapsible rows, each showing its
 * current value in the header and a list of choices when opened. The screen stores no settings:
 * every current value comes in as a parameter and every choice goes out through its callback, so
 * the caller must pass the new value back in for the row to update. One remembered key decides
 * which row is open, so opening one row closes the others, and picking any option closes the open
 * row. The sleep timer row can also open a dialog that takes a custom minute count and sends it to
 * the same callback the presets use.
 */
package dev.taltebex.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * 播放设置二级页:默认音质 / 播放历史上限 / 倍速 / 睡眠定时 / 热评展示 / 下载并发.
 * 全部为折叠列表.
 */
@Composable
fun PlaybackSettingsScreen(
    quality: SettingsStore.Quality,
    onQualityChange: (SettingsStore.Quality) -> Unit,
    historyLimit: Int,
    onHistoryChange: (Int) -> Unit,
    playbackSpeed: Float,
    onSpeedChange: (Float) -> Unit,
    sleepMinutesLeft: Int?,
    onSetSleepTimer: (minutes: Int) -> Unit,
    /** 热评展示模式:0=弹幕/1=列表/-1=关 */
    hotReplyMode: Int,
    onHotReplyModeChange: (Int) -> Unit,
    downloadConcurrency: Int,
    onDownloadConcurrencyChange: (Int) -> Unit,
    onBack: () -> Unit,
) {
    // Key of the open row, or null when all rows are closed. Each row compares it with its own
    // fixed key string, and toggling the row that is already open resets it to null.
    var expanded by remember { mutableStateOf<String?>(null) }
    // Whether the custom sleep timer dialog is shown. The custom row sets it, and any dialog
    // button or a dismissal clears it.
    var showDialog by remember { mutableStateOf(false) }
    // Digits typed in the dialog. Cancelling or dismissing keeps the text, so reopening the dialog
    // shows it again; only confirming clears it.
    var inputText by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 4.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
            Text("播放设置", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        // weight(1f) gives the scrolling list all the height left under the title bar, so only the
        // options scroll while the back row stays fixed.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            ) {
                // 默认音质
                SettingsExpandableItem(
                    icon = Icons.Rounded.GraphicEq,
                    title = "默认音质",
                    value = quality.label,
                    expanded = expanded == "quality",
                    onToggle = { expanded = if (expanded == "quality") null else "quality" },
                ) {
                    // Every enum entry is listed in declaration order, and only LOSSLESS gets the
                    // extra note after its label.
                    SettingsStore.Quality.entries.forEach { q ->
                        val note = if (q == SettingsStore.Quality.LOSSLESS) "(需大会员)" else ""
                        val selected = q == quality
                        SettingsOptionRow("${q.label}$note", selected) {
                            onQualityChange(q); expanded = null
                        }
                    }
                }
                // 播放历史上限
                SettingsExpandableItem(
                    icon = Icons.Rounded.History,
                    title = "播放历史上限",
                    value = if (historyLimit == 0) "不限" else "$historyLimit 首",
                    expanded = expanded == "history",
                    onToggle = { expanded = if (expanded == "history") null else "history" },
                ) {
                    // 0 stands for no limit and is listed last. The header also shows it as 不限, so
                    // the header and option text match.
                    listOf(20, 50, 100, 0).forEach { v ->
                        val label = if (v == 0) "不限" else "$v 首"
                        val selected = v == historyLimit
                        SettingsOptionRow(label, selected) {
                            onHistoryChange(v); expanded = null
                        }
                    }
                }
                // 倍速播放
                SettingsExpandableItem(
                    icon = Icons.Rounded.Speed,
                    title = "倍速播放",
                    value = if (playbackSpeed == 1f) "常速" else "%.2f".format(playbackSpeed).removeSuffix("0") + "x",
                    expanded = expanded == "speed",
                    onToggle = { expanded = if (expanded == "speed") null else "speed" },
                ) {
                    // Labels use two decimals with one trailing zero dropped: 1.25 gives 1.25x,
                    // 1.5 gives 1.50 and then 1.5x, and 2.0 gives 2.00 and then 2.0x. Exactly 1
                    // shows 常速. Selection is an exact Float comparison, so a speed that is not
                    // among the steps ticks no row.
                    SettingsStore.SPEED_STEPS.forEach { s ->
                        val label = if (s == 1f) "常速" else "%.2f".format(s).removeSuffix("0") + "x"
                        val selected = s == playbackSpeed
                        SettingsOptionRow(label, selected) {
                            onSpeedChange(s); expanded = null
                        }
                    }
                }
                // 睡眠定时
                SettingsExpandableItem(
                    icon = Icons.Rounded.Bedtime,
                    title = "睡眠定时",
                    value = sleepTimerLabel(sleepMinutesLeft),
                    expanded = expanded == "sleep",
                    onToggle = { expanded = if (expanded == "sleep") null else "sleep" },
                ) {
                    // The off option appears only while a timer runs. It sends 0 through the same
                    // callback used for setting minutes.
                    if (sleepMinutesLeft != null) {
                        SettingsOptionRow("关闭定时", false) {
                            onSetSleepTimer(0); expanded = null
                        }
                    }
                    listOf(15, 30, 60, 90).forEach { m ->
                        val label = minutesLabel(m)
                        // sleepMinutesLeft is the time remaining, so a preset stays ticked only
                        // while the remaining count equals it. For example, 30 is ticked at 30,
                        // but at 29 the custom row below takes over.
                        val selected = sleepMinutesLeft != null && sleepMinutesLeft == m
                        SettingsOptionRow(label, selected) {
                            onSetSleepTimer(m); expanded = null
                        }
                    }
                    // Any running timer outside the four presets counts as custom and shows its
                    // minutes; for example, 45 gives 自定义(45 分钟) and ticks this row.
                    val custom = sleepMinutesLeft != null && sleepMinutesLeft !in listOf(15, 30, 60, 90)
                    SettingsOptionRow(
                        if (custom) "自定义($sleepMinutesLeft 分钟)" else "自定义…",
                        custom,
                    ) {
                        // The row list closes as the dialog opens, so the dialog is the only open
                        // surface.
                        showDialog = true
                        expanded = null
                    }
                }
                // 热评展示
                SettingsExpandableItem(
                    icon = Icons.Rounded.Subtitles,
                    title = "热评展示",
                    value = when (hotReplyMode) { 0 -> "弹幕"; 1 -> "列表"; else -> "关" },
                    expanded = expanded == "hotreply",
                    onToggle = { expanded = if (expanded == "hotreply") null else "hotreply" },
                ) {
                    // The header shows 关 for any value other than 0 or 1, but the off option is
                    // ticked only for exactly -1.
                    SettingsOptionRow("弹幕(播放页飘动)", hotReplyMode == 0) {
                        onHotReplyModeChange(0); expanded = null
                    }
                    SettingsOptionRow("列表(底部抽屉)", hotReplyMode == 1) {
                        onHotReplyModeChange(1); expanded = null
                    }
                    SettingsOptionRow("关闭", hotReplyMode == -1) {
                        onHotReplyModeChange(-1); expanded = null
                    }
                }
                // 下载并发
                SettingsExpandableItem(
                    icon = Icons.Rounded.Download,
                    title = "下载并发",
                    value = if (downloadConcurrency <= 1) "串行" else "$downloadConcurrency 个",
                    expanded = expanded == "download",
                    onToggle = { expanded = if (expanded == "download") null else "download" },
                ) {
                    // The header shows 串行 for any value of 1 or less. A value above 3 appears in
                    // the header but ticks no option.
                    listOf(1, 2, 3).forEach { v ->
                        val label = if (v == 1) "1 个(串行,最稳)" else "$v 个"
                        val selected = v == downloadConcurrency
                        SettingsOptionRow(label, selected) {
                            onDownloadConcurrencyChange(v); expanded = null
                        }
                    }
                }
            }
            // navigationBarsPadding on the last spacer lets the card scroll clear of the system
            // navigation bar.
            Spacer(Modifier.navigationBarsPadding().height(8.dp))
        }
    }

    // 自定义睡眠定时弹框
    if (showDialog) {
        // Recomputed from the current text on every recomposition, so the error state and the
        // confirm button follow each keystroke.
        val parsedMinutes = inputText.toIntOrNull()
        // The field keeps at most three digits, so values up to 999 can be typed. This check
        // limits them to 1..720, and 0 or an empty field is invalid.
        val invalid = parsedMinutes == null || parsedMinutes !in 1..720
        // Confirm closes the dialog, passes the parsed minutes to onSetSleepTimer and clears the
        // text. It is disabled while the input is invalid, so it only ever sends a value from 1 to
        // 720.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("自定义睡眠定时") },
            text = {
                Column {
                    Text(
                        "播放到设定时长后自动暂停(1–720 分钟)。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Non-digits are dropped and the text is cut to three characters, so pasting
                    // 12a34 leaves 123. The error look and message appear only once something is
                    // typed, while an empty field simply disables confirm.
                    OutlinedTextField(
                        value = inputText,
                        onValueChange = { v -> inputText = v.filter { it.isDigit() }.take(3) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        isError = invalid && inputText.isNotEmpty(),
                        supportingText = {
                            if (inputText.isNotEmpty() && invalid) {
                                Text("请输入 1–720 之间的整数", color = MaterialTheme.colorScheme.error)
                            }
                        },
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDialog = false
                        parsedMinutes?.let { onSetSleepTimer(it) }
                        inputText = ""
                    },
                    enabled = !invalid,
                ) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("取消") }
            },
        )
    }
}

/**
 * 睡眠定时显示文本:
 * - null → "关"
 * - <60 → "{N} 分钟"
 * - 整数小时 → "{H} 小时"
 * - 余 → "{H} 小时 {M} 分钟"
 */
internal fun sleepTimerLabel(minutesLeft: Int?): String = when {
    // For non-null input this gives the same text as minutesLabel; null means no timer and shows
    // 关.
    minutesLeft == null -> "关"
    minutesLeft < 60 -> "$minutesLeft 分钟"
    // Whole hours drop the minute part: 120 gives 2 小时, while 90 falls through to 1 小时 30 分钟.
    minutesLeft % 60 == 0 -> "${minutesLeft / 60} 小时"
    else -> "${minutesLeft / 60} 小时 ${minutesLeft % 60} 分钟"
}

/** 定档选项的 N 分钟显示文本. */
private fun minutesLabel(min: Int): String {
    // Used for the preset labels: 15 gives 15 分钟, 60 gives 1 小时 and 90 gives 1 小时 30 分钟.
    if (min < 60) return "$min 分钟"
    val m = min % 60
    return when {
        m == 0 -> "${min / 60} 小时"
        else -> "${min / 60} 小时 $m 分钟"
    }
}

/** 可折叠设置项. */
@Composable
private fun SettingsExpandableItem(
    icon: ImageVector,
    title: String,
    value: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    options: @Composable () -> Unit,
) {
    // The chevron animates between 0 degrees (pointing down) and 180 degrees (pointing up) as the
    // row opens and closes.
    val arrowRotation by animateFloatAsState(if (expanded) 180f else 0f, label = "settingsArrow")
    Column {
        // The whole header row is the tap target and calls onToggle; the caller decides what
        // opening means.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onToggle() }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(14.dp))
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(4.dp))
            Icon(
                Icons.Rounded.KeyboardArrowDown,
                if (expanded) "收起" else "展开",
                Modifier.rotate(arrowRotation),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The options are composed only while visible or animating out, and they expand and shrink
        // vertically.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            Column(Modifier.padding(bottom = 6.dp)) { options() }
        }
    }
}

/** 设置项选项: 选中当前项显示 ✓. */
@Composable
private fun SettingsOptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The 52dp start padding equals the header's 16dp padding plus the 22dp icon plus the 14dp
    // gap, so option text lines up under the row title.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(start = 52.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            Modifier.weight(1f),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Selection shows twice: as bold primary-coloured text and as a check icon, which has a
        // content description for accessibility.
        if (selected) Icon(Icons.Filled.Check, "当前", tint = MaterialTheme.colorScheme.primary)
    }
}
