/*
 * Shared placeholders: the centered hint for empty, failed or login-needed states, skeleton rows
 * shown while the first page loads, and the notice strip that shows a one-off message and then
 * clears it.
 */
package dev.taltebex.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The column fills the space it is given and centres its content both ways. The subtitle appears
 * only when subtitle is non-null, and the button only when onAction is non-null. The button reads
 * 重试 unless actionLabel says otherwise.
 */
@Composable
fun StateHint(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onAction: (() -> Unit)? = null,
    actionLabel: String = "重试",
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
        subtitle?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        // onAction serves directly as the button's click handler.
        onAction?.let { TextButton(onClick = it, modifier = Modifier.padding(top = 8.dp)) { Text(actionLabel) } }
    }
}

/** 按歌曲行版式排的 [count] 行灰色占位。 */
@Composable
fun SkeletonList(count: Int) {
    Column(Modifier.fillMaxSize()) { repeat(count) { SkeletonRow(48) } }
}

/** 按歌单行版式排的 [count] 行灰色占位。 */
@Composable
fun SkeletonPlaylistRows(count: Int) {
    Column(Modifier.fillMaxWidth()) { repeat(count) { SkeletonRow(56) } }
}

/**
 * The row mirrors SongRow's spacing (16 dp sides, 8 dp top and bottom, 12 dp gap) so placeholders
 * line up with real rows. coverDp is 48 for songs and 56 for playlists.
 */
@Composable
private fun SkeletonRow(coverDp: Int) {
    val shade = MaterialTheme.colorScheme.surfaceContainerHigh
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(coverDp.dp).clip(RoundedCornerShape(10.dp)).background(shade))
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two bars take 60 and 35 percent of the width left after the cover, standing in
            // for the title and the shorter meta line.
            Box(Modifier.fillMaxWidth(0.6f).height(14.dp).clip(RoundedCornerShape(4.dp)).background(shade))
            Box(Modifier.fillMaxWidth(0.35f).height(10.dp).clip(RoundedCornerShape(4.dp)).background(shade))
        }
    }
}

/** 底部提示条：[message] 非空时显示，2.5 秒后调用 [onShown] 清掉。 */
@Composable
fun ThemedNoticeHost(message: String?, onShown: () -> Unit) {
    // Returning early on null removes the effect from composition, so a pending delay is cancelled
    // if the message is cleared before 2.5 s pass.
    if (message == null) return
    // The effect is keyed on message. A new text restarts the 2.5 s timer, but setting an equal
    // text again does not, so the strip is not kept longer.
    LaunchedEffect(message) {
        delay(2500)
        onShown()
    }
    // A full-size box pins the strip to the bottom centre, 96 dp above the navigation bar inset.
    // RoundedCornerShape(50) means 50 percent corners, which gives the strip a pill shape.
    Box(Modifier.fillMaxSize().navigationBarsPadding().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
        Text(
            message,
            modifier = Modifier.padding(horizontal = 24.dp).clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.inverseSurface).padding(horizontal = 18.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.inverseOnSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
