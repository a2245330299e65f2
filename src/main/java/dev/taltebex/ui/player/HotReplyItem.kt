/*
 * Draws one hot reply as a lazy-list row: the author name, the message text, and a thumbs-up icon
 * followed by the like count. The class is invoked as the composable item content (LazyItemScope
 * plus index), so a single instance can serve every row and pick its reply from the list by index.
 * Tapping the icon runs a ToggleReplyLikeAction, which is given the reply, the
 * csrf supplier, the coroutine scope and the shared states for reply error, hot replies and
 * repliesAid. Whether the reply counts as liked comes only from r.action being 1, and that one
 * flag drives the icon's description, tint and count colour.
 */
package dev.taltebex.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.taltebex.data.ReplyRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Every row reads from the same items list, and each row's like action gets the same three state
 * holders, so all rows share them.
 */
internal class HotReplyItem(private val items: List<ReplyRepository.HotReply>, private val getCsrf: () -> String?, private val coroutineScope: CoroutineScope, private val replyError: MutableState<String?>, private val hotReplies: MutableState<List<ReplyRepository.HotReply>>, private val repliesAid: MutableState<Long?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or this lookup throws.
        val r = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(r.uname, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            Spacer(modifier = Modifier.height(2.dp))
            Text(r.message, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // With action 1 the reply is treated as liked and the description reads "cancel
                // like"; any other value, such as 0, reads "like".
                val desc = if (r.action == 1) "取消点赞" else "点赞"
                // Remembered so the interaction source lasts across recompositions; because
                // indication is null below, a tap shows no ripple.
                val iconInteractionSource = remember { MutableInteractionSource() }
                // Keyed on the csrf supplier, the scope and the reply, so a different reply object
                // produces a new action; the three state holders are not keys.
                val toggleLike = remember(getCsrf, coroutineScope, r) {
                    ToggleReplyLikeAction(r, getCsrf, coroutineScope, replyError, hotReplies, repliesAid)
                }

                Icon(
                    imageVector = Icons.Filled.ThumbUp,
                    contentDescription = desc,
                    modifier = Modifier.size(14.dp).clickable(interactionSource = iconInteractionSource, indication = null, onClick = toggleLike),
                    tint = if (r.action == 1) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Uses the same rule as the icon tint, so the count and the icon turn primary
                // together when action is 1.
                Text(
                    text = r.likeCount.toString(),
                    color = if (r.action == 1) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
