/*
 * Owns an ExoPlayer and a MediaSession that other components control, and keeps the queue alive
 * across restarts. onCreate builds both, registers two listeners and restores the saved queue on a
 * background coroutine. The persistence listener sends player events into saveSnapshot, which
 * writes a throttled snapshot through the store on the IO scope; restore reads that snapshot back
 * at startup. The crossfade listener and startCrossfadeMonitor share fadeJob, fadeInJob and
 * crossfadeFrom on the main-thread fadeScope: the monitor polls the position, fadeOut lowers the
 * volume near the end, and the transition callback fades the next item in. A custom session
 * command swaps the current item's URI scheme between audio and video while keeping its position,
 * and onDestroy saves once more before it releases everything and cancels both scopes.
 */
package dev.taltebex.player

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import android.content.Context
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import dev.taltebex.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 后台媒体播放服务。
 *
 * 持有 ExoPlayer + MediaSession，托管 Bilibili 音频的拉流播放，
 * 自动提供通知栏、蓝牙耳机控制、锁屏媒体卡片等能力。
 *
 * 股票类比：这是“交易道”的柜台。Activity 是“客户”，MediaController 是“经纪人”，
 * MediaService 是“真正管钱+持仓的道台”。客户可以关机（进程死），但道台销户（服务停）
 * 只有在 onTaskRemoved 判断没有在播放且用户主动滑走时才会发生。
 */
class MusicService : MediaSessionService() {

    /** 后台协程作用域（IO），用于 DataStore 读写等非 UI 操作 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** 淡入淡出专用作用域（Main），在 onDestroy 中取消 */
    private val fadeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Elapsed-realtime timestamp of the last write in saveSnapshot; while playing, a new save is
     * skipped until 3000 ms have passed since this value.
     */
    private var lastSaveElapsed = 0L
    /** 播放状态与队列的持久化存储 */
    private lateinit var store: PlaybackPersistenceStore
    /**
     * Nullable so that onDestroy can release and clear it; onGetSession hands out whatever is held
     * here, so after destruction controllers get null.
     */
    private var mediaSession: MediaSession? = null
    /** 主播放引擎（ExoPlayer），负责音频的拉流与解码。 */
    internal var player: ExoPlayer? = null

    // ── 渐变状态追踪 ──────────────────────────────────────────
    /** 正在监控是否需要开始渐变的任务。创建在 startCrossfadeMonitor() 里。 */
    private var fadeJob: Job? = null
    /** 开始淡出时正在播放的那首，
     *  用来在切换后识别新的媒体项是否仍是同一首。 */
    private var crossfadeFrom: MediaItem? = null
    /** 淡入的协程任务。 */
    private var fadeInJob: Job? = null
    
    // ── 歌曲切换监听器 ────────────────────────────────────────
    // 这里是渐变功能的核心：每首歌切换前（以及切换后）调整音量。
    // 
    // 股票类比：这就像交易员在两笔委托之间切换持仓——
    // 卖完老仓（淡出）需要时间，再买新仓（淡入）也需要时间。
    // 
    // 渐变策略：
    //   • 自动切到下一首：新歌先静音，然后 2.5 秒淡到满
    //   • 自动切换但仍是淡出前的同一首，或其他原因的切换：直接满音量播放
    private val crossfadeListener =
        object : Player.Listener {
            /** 播放/暂停状态切换时：暂停就中止渐变，恢复就重新监听。
             *  这样不会在用户停下后还在偷偷降音量。 */
            override fun onPlayWhenReadyChanged(
                playWhenReady: Boolean,
                reason: Int,
            ) {
                // Pausing cancels both the end-of-track monitor and any running fade-in, then
                // snaps the volume to full, so a paused track never keeps a partial volume.
                val p = player ?: return
                if (!playWhenReady) {
                    fadeJob?.cancel()
                    fadeInJob?.cancel()
                    p.volume = 1f
                } else {
                    // 恢复播放时同样恢复到满音量并重新开始渐变监听。
                    p.volume = 1f
                    // Pausing cancelled the monitor, so resuming has to start a fresh one or the
                    // current track would end without a fade-out.
                    startCrossfadeMonitor()
                }
            }

            /** 媒体项切换时：这里是渐变的真正逻辑。
             *  据切换原因与新媒体项决定新歌是否淡入。 */
            override fun onMediaItemTransition(
                mediaItem: MediaItem?,
                reason: Int,
            ) {
                val p = player ?: return
                // Only an automatic advance, meaning the track played to its end, can fade in;
                // seeks, skips and playlist edits fall to the else branch at full volume.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    // If the item that was current when the fade-out began is current again, the
                    // new track is not faded in.
                    if (mediaItem != null && mediaItem == crossfadeFrom) {
                        // 仍是淡出前的那首，不用淡入，直接满音量播放。
                        p.volume = 1f
                        startCrossfadeMonitor()
                    } else {
                        // 自动切到了新的一首：先静音，然后 2.5 秒淡到满。
                        p.volume = 0f
                        // Cancelling the previous fade-in stops two loops from writing the volume
                        // at the same time.
                        fadeInJob?.cancel()
                        fadeInJob =
                            fadeScope.launch {
                                val steps = 25
                                for (i in 1..steps) {
                                    // The property is read again on every step, so the loop stops
                                    // touching the volume once onDestroy has set player to null.
                                    player?.volume = i.toFloat() / steps
                                    delay((FADE_IN_MS / steps).coerceAtLeast(1))
                                }
                                // Sets the final value exactly, in case the step arithmetic leaves
                                // the volume slightly below 1.
                                player?.volume = 1f
                            }
                        // The monitor for the new track runs at the same time as its fade-in.
                        startCrossfadeMonitor()
                    }
                } else {
                    p.volume = 1f
                    startCrossfadeMonitor()
                }
            }
        }

    /** 监听播放器状态变化，并在多个时机调用 [saveSnapshot] 触发持久化。 */
    private val persistenceListener =
        object : Player.Listener {
            // onEvents groups the changes from one update, so several changes at once produce a
            // single save attempt.
            override fun onEvents(
                player: Player,
                events: Player.Events,
            ) {
                // 在切歌、播放状态、队列、随机与循环模式变化时都触发持久化。
                if (events.containsAny(
                        Player.EVENT_MEDIA_ITEM_TRANSITION,
                        Player.EVENT_IS_PLAYING_CHANGED,
                        Player.EVENT_PLAYBACK_STATE_CHANGED,
                        Player.EVENT_TIMELINE_CHANGED,
                        Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                        Player.EVENT_REPEAT_MODE_CHANGED,
                    )
                ) {
                    saveSnapshot(player)
                }
            }
        }

    /** 服务创建时初始化：创建播放器、MediaSession、注册监听器并恢复上次播放状态。 */
    override fun onCreate() {
        // The store has to exist before restore is launched and before any listener can call
        // saveSnapshot.
        super.onCreate()
        store = PlaybackPersistenceStore(this)
        // Passing true with the audio attributes lets ExoPlayer manage audio focus; the noisy flag
        // pauses playback when headphones are unplugged, and network wake mode keeps the CPU and
        // Wi-Fi awake while streaming.
        val p =
            ExoPlayer
                .Builder(this)
                .setMediaSourceFactory(biliMediaSourceFactory(this))
                .setAudioAttributes(
                    AudioAttributes
                        .Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                    true,
                ).setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build()

        // Tapping the notification or lock-screen card opens MainActivity through this immutable
        // PendingIntent.
        val session =
            MediaSession
                .Builder(this, p)
                .setSessionActivity(
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(this, MainActivity::class.java),
                        PendingIntent.FLAG_IMMUTABLE,
                    ),
                ).setCallback(
                    object : MediaSession.Callback {
                        override fun onConnect(
                            session: MediaSession,
                            controller: MediaSession.ControllerInfo,
                        ): MediaSession.ConnectionResult {
                            // Starts from the default accepted result and adds the toggle command;
                            // without this, controllers would not be permitted to send it.
                            val result = super.onConnect(session, controller)
                            val availableCommands =
                                result.availableSessionCommands
                                    .buildUpon()
                                    .add(SessionCommand(COMMAND_TOGGLE_VIDEO, Bundle.EMPTY))
                                    .build()
                            // The rebuilt result keeps the default player commands and changes
                            // only the custom command set.
                            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                                .setAvailableSessionCommands(availableCommands)
                                .build()
                        }

                        override fun onCustomCommand(
                            session: MediaSession,
                            controller: MediaSession.ControllerInfo,
                            command: SessionCommand,
                            args: Bundle,
                        ): ListenableFuture<SessionResult> {
                            // The new mode goes back to the controller under EXTRA_IS_VIDEO; when
                            // toggleVideoSource changes nothing it returns false, so the reply
                            // reports audio mode.
                            if (command.customAction == COMMAND_TOGGLE_VIDEO) {
                                val isNowVideo = toggleVideoSource()
                                val extras = Bundle(1).apply { putBoolean(EXTRA_IS_VIDEO, isNowVideo) }
                                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS, extras))
                            }
                            // Any other custom action gets the default handling.
                            return super.onCustomCommand(session, controller, command, args)
                        }
                    },
                ).build()
        player = p
        mediaSession = session
        // Listeners are attached only after player is assigned, because both callbacks read the
        // player field.
        p.addListener(persistenceListener)
        p.addListener(crossfadeListener)
        // restore runs on the IO scope and switches to Main itself before it touches the player.
        scope.launch { restore(p) }
    }

    /** 控制器连接时返回 MediaSession。 */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    /** 任务被用户从最近任务滑走时的处理：如播放器未在播放则停止服务。 */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // With no player there is nothing to decide, and super is not called either.
        val p = player ?: return
        // The service stops only when playback is paused or the queue is empty; while playing it
        // keeps running as a foreground media service.
        if (!p.playWhenReady || p.mediaItemCount == 0) {
            stopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    /** 服务销毁时清理播放器、协程作用域与监听器，并保存最终状态。 */
    override fun onDestroy() {
        // 服务被彻底销毁前最后保存一次当前状态，兜底最终位置。
        player?.let { saveSnapshot(it) }
        // Listeners are detached before release, so release cannot trigger another save or restart
        // the monitor.
        player?.removeListener(persistenceListener)
        player?.removeListener(crossfadeListener)
        fadeJob?.cancel()
        // The session wraps the player, so it is released first and then the player itself is
        // released.
        mediaSession?.run {
            release()
            mediaSession = null
        }
        player?.release()
        player = null
        // Cancelling the scopes also stops any running fade-in and any pending store coroutine.
        scope.cancel()
        fadeScope.cancel()
        super.onDestroy()
    }

    /**
     * 从持久化存储中读取上次的播放队列与状态，恢复到 [exoPlayer]。
     *
     * 股票类比：这就像营业后双击复盘——把昨天收盘时的仓位、持仓成本、买卖策略
     * 重新加载到交易系统，准备好明天开盘后接着交易。
     *
     * - 恢复 MediaItem 列表（使用 Bilibili 自定义字段：bvid / title / artist / cover / duration）
     * - 恢复当前播放项索引与进度位置
     * - 恢复随机模式、循环模式、是否在播放
     */
    private suspend fun restore(exoPlayer: ExoPlayer) {
        // Storage is read off the main thread.
        val state = withContext(Dispatchers.IO) { store.load() }
        // With nothing saved, the player stays empty and idle.
        if (state.isEmpty) return
        withContext(Dispatchers.Main) {
            val mediaItems = state.items.map { it.toMediaItem() }
            // Clamps a saved index to the restored list; for example, index 7 with 5 items becomes
            // 4.
            val startIndex = state.startIndex.coerceIn(0, mediaItems.size - 1)
            // positionMs applies to the item at startIndex.
            exoPlayer.setMediaItems(mediaItems, startIndex, state.positionMs)
            exoPlayer.shuffleModeEnabled = state.shuffle
            exoPlayer.repeatMode = state.repeatMode
            // prepare must come before play; playback starts only if it was playing when the
            // snapshot was taken.
            exoPlayer.prepare()
            if (state.playWhenReady) {
                exoPlayer.play()
            }
        }
    }

    /** 将持久化快照中的条目还原为 ExoPlayer 可识别的 [MediaItem]。 */
    private fun PlaybackPersistenceStore.PersistedItem.toMediaItem(): MediaItem {
        val resolvedUri =
            uri?.takeIf { it.isNotBlank() }
                ?: "${BiliDataSources.SCHEME}://$bvid" // 兜底自定义 scheme
        val itemBuilder =
            MediaItem
                .Builder()
                .setMediaId(bvid)
                .setUri(resolvedUri)
        val meta =
            MediaMetadata
                .Builder()
                .setTitle(title)
                .setArtist(artist)
        cover?.let { meta.setArtworkUri(Uri.parse(it)) }
        // 把时长秒数存进 extras。
        val extras = Bundle()
        // Durations of zero or less are left out; saveSnapshot reads a missing key back as 0.
        if (durationSec > 0) extras.putLong("taltebex.durationSec", durationSec)
        // 如果本条目原本就是视频模式（uri 以 bili-mv: 开头），恢复 is_video 标记。
        if (uri?.startsWith("${BiliDataSources.MV_SCHEME}:") == true) extras.putBoolean(EXTRA_IS_VIDEO, true)
        itemBuilder.setMediaMetadata(meta.setExtras(extras).build())
        return itemBuilder.build()
    }

    // ── 交叉渐变方法 ──────────────────────────────────────────
    // 结构很简单：
    //   1. startCrossfadeMonitor() — 每次切歌后启动，每 200ms 检查一次
    //   2. 距离结束 ≤6 秒时，调用 fadeOut() 开始淡出
    //   3. fadeOut() 结束时若还有下一首，保持静音等待自动切换
    //
    // crossfadeFrom 记录开始淡出时的那首，在 onMediaItemTransition() 里
    // 据此决定新歌是直接满音量还是 2.5 秒淡入。

    /** 启动渐变监控协程。
     *
     *  股票类比：这就像交易员盯盘，每 200ms 看一眼仓位，
     *  一旦发现“持仓到期前 6 秒了”就立刻下单卖出。
     *
     *  循环里：
     *    - 计算 remainMs = 距离片尾几毫秒
     *    - 若落在 [1, 6000] 内，记录 crossfadeFrom，调用 fadeOut()
     *    - fadeOut() 返回 true 立刻退出
     *    - 否则睡 200ms 继续看下一帧
     */
    private fun startCrossfadeMonitor() {
        // Cancelling first ensures that only one monitor polls at a time.
        fadeJob?.cancel()
        val p = player ?: return
        if (p.mediaItemCount == 0) return

        fadeJob =
            fadeScope.launch {
                while (isActive) {
                    // The player is read again on each pass, so the loop ends after onDestroy
                    // clears it.
                    val p = player ?: break
                    val dur = p.duration
                    // Paused playback, an unknown duration or a non-positive duration cannot give
                    // a remaining time, so the loop waits and checks again.
                    if (!p.isPlaying || dur == C.TIME_UNSET || dur <= 0) {
                        delay(200)
                        continue
                    }
                    val remainMs = dur - p.currentPosition
                    // The window is 1 to 6000 ms before the end; for example, duration 180000 and
                    // position 175500 give remainMs 4500, so the fade-out lasts 4500 ms.
                    if (remainMs >= 1 && remainMs < FADE_OUT_MS + 1) {
                        // 记录开始淡出时正在播放的那首，配合 onMediaItemTransition() 识别。
                        crossfadeFrom = p.currentMediaItem
                        val handled = fadeOut(p, remainMs)
                        // fadeOut returns false only when the last item finished its fade-out; the
                        // loop then keeps polling.
                        if (handled) break // 本次淡出已处理完毕，结束本次监控
                    }
                    delay(200)
                }
            }
    }

    /** 执行淡出动画。返回 true 表示本次已处理完毕（不要再轮询了）。
     *
     *  股票类比：这就像分批建仓/减仓——每 50ms 把音量降一点点，
     *  就像每 50ms 看一次股价，微调委托量。
     */
    private suspend fun fadeOut(
        p: ExoPlayer,
        remainMs: Long,
    ): Boolean {
        // Wall-clock time drives the fade, so it lasts remainMs of real time no matter how
        // playback advances.
        val startRealtime = SystemClock.elapsedRealtime()

        while (true) {
            val elapsed = SystemClock.elapsedRealtime() - startRealtime
            val leftMs = remainMs - elapsed
            // With remainMs 4500, after 2250 ms leftMs is 2250 and the volume becomes 0.5.
            if (leftMs <= 0) break
            // 暂停了或已经切歌：恢复到满音量并停止淡出。
            if (!p.isPlaying || p.currentMediaItem != crossfadeFrom) {
                // Returning true ends this monitor; the play-state or transition callback starts
                // the next one.
                fadeScope.launch { p.volume = 1f }
                return true
            }

            // 按剩余时间比例降低音量，每 50ms 更新一次。
            val vol = (leftMs.toFloat() / remainMs).coerceIn(0f, 1f)
            // Updating every 50 ms makes a 4500 ms fade about 90 volume steps.
            p.volume = vol
            delay(50)
        }

        // 淡出时长用尽，是否还有下一首？
        if (!p.hasNextMediaItem()) {
            // 播放列表放完了，恢复到满音量，让 ExoPlayer 自己决定结束。
            p.volume = 1f
            // Volume goes back to full and the caller keeps polling.
            return false
        }
        // 还有下一首：保持静音，等待自动切换后由淡入恢复音量。
        p.volume = 0f
        return true
    }

    /**
     * 把当前播放状态快照落盘（去抖：播放中高频事件最多每 3 秒写一次）。
     *
     * @param p 来源播放器，从它读当前队列、位置、播放模式等状态。
     */
    private fun saveSnapshot(p: Player) {
        // Example: events at t=1000 ms and t=2500 ms while playing save only once, but a pause is
        // always saved.
        val now = SystemClock.elapsedRealtime()
        // 只给“高频”事件做去抖：播放中最多每 3 秒写一次，停止播放时始终保存，保证最终准确性。
        if (p.isPlaying && now - lastSaveElapsed < 3000) return
        lastSaveElapsed = now

        // An empty queue clears storage, so the next restore finds nothing.
        val count = p.mediaItemCount
        if (count == 0) {
            scope.launch { store.clear() }
            return
        }
        // Items without an id become blank placeholders, and the filter then keeps only entries
        // with a non-blank bvid.
        val items =
            (0 until count).map { i ->
                val item = p.getMediaItemAt(i)
                val md = item.mediaMetadata
                if (item.mediaId == null) {
                    PlaybackPersistenceStore.PersistedItem(bvid = "", title = "", artist = "", cover = null)
                } else {
                    PlaybackPersistenceStore.PersistedItem(
                        bvid = item.mediaId,
                        title = md.title?.toString().orEmpty(),
                        artist = md.artist?.toString().orEmpty(),
                        cover = md.artworkUri?.toString(),
                        uri = item.localConfiguration?.uri?.toString(), // 持久化播放 URI
                        durationSec = md.extras?.getLong("taltebex.durationSec", 0L) ?: 0L,
                    )
                }
            }.filter { it.bvid.isNotBlank() }
        val snap =
            PlaybackPersistenceStore.Snapshot(
                items = items,
                startIndex = p.currentMediaItemIndex.coerceIn(0, items.lastIndex.coerceAtLeast(0)),
                positionMs = p.currentPosition.coerceAtLeast(0L),
                shuffle = p.shuffleModeEnabled,
                repeatMode = p.repeatMode,
                playWhenReady = p.playWhenReady,
            )
        // The snapshot is built on the calling thread from plain values, and only the write runs
        // on IO.
        scope.launch { store.save(snap) }
    }

    /**
     * 切换当前歌曲的音频/视频播放源。
     *
     * 通过修改 MediaItem 的 URI scheme（bili ↔ bili-mv）实现：
     *  - bili://  → 纯音频
     *  - bili-mv:// → 视频
     *
     * is_video 标记保存在 MediaMetadata.extras 中。
     *
     * @return 切换后是否为视频模式，true 表示视频，false 表示纯音频。
     */
    private fun toggleVideoSource(): Boolean {
        // Any missing piece returns false with the queue left unchanged.
        val p = player ?: return false
        val item = p.currentMediaItem ?: return false
        val config = item.localConfiguration ?: return false
        val host = config.uri.host ?: return false
        val currentScheme = config.uri.scheme ?: ""
        // Either the extras flag or the scheme is enough to treat the item as video.
        val currentIsVideo = item.mediaMetadata.extras?.getBoolean(EXTRA_IS_VIDEO) == true ||
            BiliDataSources.MV_SCHEME.equals(currentScheme, ignoreCase = true)
        val newIsVideo = !currentIsVideo

        // 切换 scheme
        val newUri = if (!currentIsVideo) "${BiliDataSources.MV_SCHEME}://$host" else "${BiliDataSources.SCHEME}://$host"

        // Position and play state are read before pause and removal change them.
        val currentPos = p.currentPosition.coerceAtLeast(0L)
        val wasPlaying = p.isPlaying

        // 构建新的 MediaItem（保留原有元数据，仅更换 URI 和 is_video 标记）
        val newItem = item.buildUpon()
            .setUri(newUri)
            .setMediaMetadata(
                item.mediaMetadata.buildUpon().setExtras(
                    Bundle().apply {
                        // The new extras hold only the video flag and a positive duration; any
                        // other extras are dropped.
                        putBoolean(EXTRA_IS_VIDEO, newIsVideo)
                        item.mediaMetadata.extras
                            ?.getLong("taltebex.durationSec", 0L)
                            ?.takeIf { it > 0 }
                            ?.let { putLong("taltebex.durationSec", it) }
                    }
                ).build()
            )
            .build()

        // 替换当前项并 seek 到原位置
        val index = p.currentMediaItemIndex
        // The item is removed and reinserted at the same index, so the queue order stays the same.
        p.pause()
        p.removeMediaItem(index)
        p.addMediaItem(index, newItem)
        // 重新定位到 mediaId 与 URI host 相同的条目
        val newIndex = (0 until p.mediaItemCount).firstOrNull { p.getMediaItemAt(it).mediaId == host } ?: -1
        if (newIndex >= 0) p.seekTo(newIndex, currentPos)
        // Playback resumes only if it was playing before the swap.
        if (wasPlaying) p.play()
        return newIsVideo
    }

    /**
     * The command and extra key are public for controllers; the fade durations stay private to the
     * crossfade code.
     */
    companion object {
        /** MediaSession 自定义命令：切换当前歌曲的音频/视频模式。 */
        const val COMMAND_TOGGLE_VIDEO = "taltebex.TOGGLE_VIDEO"
        /** 自定义命令返回值 Bundle 中的键：切换后是否为视频模式。 */
        const val EXTRA_IS_VIDEO = "is_video"
        /** 渐入耗时（毫秒）：2.5 秒 */
        private const val FADE_IN_MS = 2500L
        /** 淡出窗口时长（毫秒）：距离片尾 6 秒内开始淡出 */
        private const val FADE_OUT_MS = 6000L
    }
}

/*
 * Supplies the MediaSource.Factory that plays bili items. Every source loads progressively through
 * the resolving data source from BiliDataSources, and a bili-mv item becomes one audio source and
 * one video source for the same id, merged into a single source.
 */
/**
 * 构建 bili:// / bili-mv:// 的 MediaSource.Factory。
 * bili-mv:// 时把同一首歌拆成音频（bili://）与视频（bili-mv://）两个 MediaSource，用 MergingMediaSource 合并。
 * DRM 与加载错误策略的设置被忽略。
 */
internal fun biliMediaSourceFactory(context: Context): MediaSource.Factory {
    val resolving = BiliDataSources.create(context)
    val progressive = ProgressiveMediaSource.Factory(resolving)

    return object : MediaSource.Factory {
        // Both setters return this without keeping the argument, so any provider or policy the
        // player passes in has no effect.
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): MediaSource.Factory = this
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory = this
        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_OTHER)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource {
            val uri = mediaItem.localConfiguration?.uri ?: return progressive.createMediaSource(mediaItem)
            val mediaId = uri.host ?: mediaItem.mediaId
            val scheme = uri.scheme.orEmpty()
            if (BiliDataSources.MV_SCHEME.equals(scheme, ignoreCase = true)) {
                val audioItem = mediaItem.buildUpon().setUri("${BiliDataSources.SCHEME}://$mediaId").build()
                val videoItem = mediaItem.buildUpon().setUri("${BiliDataSources.MV_SCHEME}://$mediaId").build()
                return MergingMediaSource(
                    progressive.createMediaSource(audioItem),
                    progressive.createMediaSource(videoItem),
                )
            }
            return progressive.createMediaSource(mediaItem)
        }
    }
}
