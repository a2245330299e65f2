/*
 * Binds one hot reply and its shared reply state into a no-argument callback; each invocation
 * passes them, with the reply last, to toggleReplyLike.
 */
package dev.taltebex.ui.player

import androidx.compose.runtime.MutableState

import dev.taltebex.data.ReplyRepository

import kotlinx.coroutines.CoroutineScope

internal class ToggleReplyLikeAction(
    private val r: ReplyRepository.HotReply,
    private val getCsrf: () -> String?,
    private val scope: CoroutineScope,
    private val replyError: MutableState<String?>,
    private val hotReplies: MutableState<List<ReplyRepository.HotReply>>,
    private val repliesAid: MutableState<Long?>,
) : Function0<Unit> {
    override fun invoke() {
        toggleReplyLike(getCsrf, scope, replyError, hotReplies, repliesAid, r)
    }
}
