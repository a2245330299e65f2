/*
 * Runs a queue of audio downloads. Enqueue, pause, resume, retry and cancel each edit an immutable
 * task list held in a StateFlow, and most then call pump. Under a shared lock, pump starts queued
 * tasks up to the concurrency cap. Each started job tries execute up to twice: it streams the
 * audio into a .part file, resuming with Range, renames it to the final file and records it in the
 * downloaded store. When a job ends, its completion handler frees its slot and pumps again, so the
 * queue drains itself; once nothing is queued or running, a summary message is posted to events.
 */
package dev.taltebex.data

import android.content.Context
import dev.taltebex.TalteBexApp
import dev.taltebex.domain.Song
import dev.taltebex.ui.settings.SettingsStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * 下载队列管理器。
 *
 *  - 并发上限读 [SettingsStore.state] 的 downloadConcurrency（限定在 1..3）。
 *  - 失败自动重试 1 次（退避 1s/3s）。
 *  - 取消时删除残留 .part 文件；启动时清理音乐目录里残留的 .part（进程被杀后的孤儿）。
 *  - 没有排队或进行中的任务时，向 [events] 发一条汇总事件（"已下载 N 首" / "下载完成"）。
 */
class DownloadManager internal constructor(context: Context) {

    /**
     * pump skips PAUSED tasks until resume returns them to QUEUED; clearFinished drops every task
     * not in QUEUED, RUNNING or PAUSED.
     */
    enum class State { QUEUED, RUNNING, PAUSED, DONE, FAILED, CANCELLED }

    /**
     * Immutable snapshot of one download, keyed by bvid. Every change makes a copy through update,
     * so observers of tasks always receive a whole new list.
     */
    data class Task(
        val bvid: String,
        val title: String,
        val artist: String,
        val coverUrl: String?,
        val durationSec: Long,
        val state: State = State.QUEUED,
        /** 0..100，未知总长时为 -1 */
        val progress: Int = -1,
        val receivedBytes: Long = 0L,
        val totalBytes: Long = -1L,
        val error: String? = null,
    )

    private val appContext: Context = context.applicationContext
    /**
     * Looked up on each access, so the application context must be an TalteBexApp or the cast
     * throws.
     */
    private val store: DownloadedStore
        get() = (appContext as TalteBexApp).downloadedStore

    /**
     * SupervisorJob keeps one failed task from cancelling its siblings; the IO dispatcher suits
     * the blocking network and file work in execute.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _tasks = MutableStateFlow<List<Task>>(emptyList())
    val tasks: StateFlow<List<Task>> = _tasks.asStateFlow()

    /** 汇总事件（只在完成一批后发一条），消费后调用 [consumeEvent] 清空。*/
    private val _events = MutableStateFlow<String?>(null)
    val events: StateFlow<String?> = _events.asStateFlow()
    /**
     * Clearing matters because a StateFlow does not re-emit a value equal to its current one, so a
     * repeated identical summary would otherwise go unseen.
     */
    fun consumeEvent() { _events.value = null }

    /**
     * Guards runningJobs and makes the check-and-start in pump atomic against the state changes in
     * pause and cancel.
     */
    private val lock = Any()
    /**
     * Maps bvid to its live job; its size is what pump compares with the concurrency cap.
     */
    private val runningJobs = mutableMapOf<String, Job>()
    /** 本批次完成数，用于收尾汇总。*/
    private val succeededInBatch = AtomicInteger(0)

    init {
        // 清理上一次进程被杀后遗留的孤儿 .part。
        scope.launch {
            // Errors are swallowed, and a null music dir simply skips the sweep.
            runCatching { store.musicDir()?.listFiles { f -> f.isFile && f.name.endsWith(".part") }?.forEach { it.delete() } }
        }
    }

    // ------------------------------------------------------------------ enqueue / ops

    fun enqueue(song: Song): Boolean {
        // Rejects a song already in the queue in any state, or already downloaded, so bvid stays
        // unique in the list.
        if (_tasks.value.any { it.bvid == song.bvid }) return false
        if (store.state.value.any { it.bvid == song.bvid }) return false
        _tasks.update { existing ->
            listOf(Task(song.bvid, song.title, song.artist, song.coverUrl, song.durationSec)) + existing
        }
        pump()
        return true
    }

    /** 批量入队辅助；返回实际新增数。 */
    fun enqueueAll(songs: List<Song>): Int = songs.count { enqueue(it) }

    fun cancel(bvid: String) {
        val task = _tasks.value.find { it.bvid == bvid } ?: return
        // The task is removed under the lock so pump cannot start it in between.
        val job = synchronized(lock) {
            _tasks.update { list -> list.filterNot { it.bvid == bvid } }
            runningJobs[bvid]
        }
        job?.cancel()
        // The running job also deletes its .part when cancelled; this also covers tasks that had
        // no running job.
        scope.launch { runCatching { partFileOf(task)?.delete() } }
    }

    fun pause(bvid: String) {
        var job: Job? = null
        synchronized(lock) {
            val task = _tasks.value.find { it.bvid == bvid } ?: return
            // Only RUNNING or QUEUED tasks can pause; a QUEUED one has no job, so only its state
            // changes.
            if (task.state != State.RUNNING && task.state != State.QUEUED) return
            if (task.state == State.RUNNING) job = runningJobs[bvid]
            // PAUSED is written before the job is cancelled, so when the completion handler pumps,
            // the task is no longer QUEUED and is not restarted.
            update(bvid) { it.copy(state = State.PAUSED) }
        }
        job?.cancel()
    }

    fun resume(bvid: String) {
        // Has no effect unless the task is PAUSED; pump then starts it if a slot is free.
        _tasks.update { list -> list.map { if (it.bvid == bvid && it.state == State.PAUSED) it.copy(state = State.QUEUED) else it } }
        pump()
    }

    fun retry(bvid: String) {
        _tasks.update { list -> list.map { if (it.bvid == bvid && it.state == State.FAILED) it.copy(state = State.QUEUED, progress = -1, error = null) else it } }
        pump()
    }

    fun clearFinished() {
        _tasks.update { list -> list.filter { it.state == State.QUEUED || it.state == State.RUNNING || it.state == State.PAUSED } }
    }

    // ------------------------------------------------------------------ pump

    private fun pump() {
        synchronized(lock) {
            // Read on every pump, so a settings change applies as jobs finish; e.g. a setting of 5
            // gives 3, and 0 gives 1.
            val cap = SettingsStore.state.value.downloadConcurrency.coerceIn(1, 3)
            while (runningJobs.size < cap) {
                // Takes the first QUEUED task in list order, which is the newest first because
                // enqueue prepends.
                val next = _tasks.value.firstOrNull { it.state == State.QUEUED } ?: break
                update(next.bvid) { it.copy(state = State.RUNNING, error = null) }
                // Marked RUNNING before its job exists, so the next loop pass picks a different
                // task.
                runningJobs[next.bvid] = startTask(next)
            }
        }
        maybeEmitSummary()
    }

    private fun startTask(task: Task): Job {
        val job = scope.launch {
            var attempt = 0
            var lastError: Throwable? = null
            // Two attempts in all: the first failure waits 1000 ms and tries again, the second
            // waits 3000 ms, then the loop ends and the task is marked FAILED.
            while (attempt < 2) {
                try {
                    execute(task)
                    // Counted before DONE is written, so the summary check in the completion
                    // handler's pump sees it.
                    succeededInBatch.incrementAndGet()
                    update(task.bvid) { it.copy(state = State.DONE, progress = 100, error = null) }
                    return@launch
                } catch (e: CancellationException) {
                    // A cancelled task has left the list and its partial goes; a paused one keeps
                    // it, so resume goes on from there with a Range request.
                    if (_tasks.value.none { it.bvid == task.bvid }) runCatching { partFileOf(task)?.delete() }
                    return@launch
                } catch (t: Throwable) {
                    lastError = t
                    attempt++
                    delay(if (attempt == 1) 1000 else 3000)
                }
            }
            update(task.bvid) {
                it.copy(state = State.FAILED, error = lastError?.message ?: "下载失败")
            }
        }
        // Runs on success, failure and cancellation alike, freeing the slot and pumping so the
        // next queued task starts.
        job.invokeOnCompletion {
            synchronized(lock) {
                runningJobs.remove(task.bvid)
            }
            pump()
        }
        return job
    }

    private fun maybeEmitSummary() {
        val active = _tasks.value.any { it.state == State.QUEUED || it.state == State.RUNNING }
        if (!active) {
            // getAndSet resets the count for the next batch; e.g. three successes post the plural
            // message, one posts the single one, and all failures post nothing.
            val n = succeededInBatch.getAndSet(0)
            if (n > 0) _events.value = if (n == 1) "下载完成" else "已下载 $n 首"
        }
    }

    // ------------------------------------------------------------------ execute a task

    private fun fileName(t: Task): String {
        // Replaces characters not allowed in file names with underscores and keeps 80 characters;
        // the bvid prefix keeps names distinct when titles match.
        val safe = t.title.replace(Regex("[\\/:*?\"<>|]"), "_").take(80)
        return "${t.bvid}_${safe}.m4a"
    }

    private fun partFileOf(t: Task): File? = store.musicDir()?.let { File(it, fileName(t) + ".part") }

    private suspend fun execute(t: Task) {
        val url = BiliSongRepository.audioUrlBlocking(t.bvid)
        val dir = store.musicDir() ?: throw IOException("外部存储不可用")
        val final = File(dir, fileName(t))
        val part = File(dir, fileName(t) + ".part")

        var attempt = 0
        while (true) {
            attempt++
            val startSize = if (part.exists()) part.length() else 0L
            val req = Request.Builder()
                .url(url)
            if (startSize > 0) req.header("Range", "bytes=$startSize-")
            val request = req.build()

            val ok = BiliHttp.client.newCall(request).execute().use { resp ->
                if (resp.code == 416 && attempt == 1) {
                    part.delete()
                    return@use false // 重头来
                }
                if (!resp.isSuccessful && resp.code != 206) throw IOException("HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("空响应体")
                // Only a 206 to a Range request appends; a full reply means the server ignored
                // Range, so the old partial is deleted and writing starts over.
                val appending = resp.code == 206 && startSize > 0
                val base = if (appending) startSize else 0L
                if (resp.code != 206 && startSize > 0) part.delete()

                // The body length counts only the remaining bytes, so the offset is added; e.g. 4
                // MB saved plus a 6 MB body gives a total of 10 MB, starting at 40%.
                val total = body.contentLength().let { if (it > 0) it + base else -1L }
                var done = base
                body.byteStream().use { input ->
                    FileOutputStream(part, appending).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Checked every chunk so that pause or cancel stops the blocking read
                            // loop promptly.
                            if (!coroutineContext.isActive) throw CancellationException("cancelled")
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val p = if (total > 0) ((done * 100) / total).toInt() else -1
                            update(t.bvid) { it.copy(progress = p, receivedBytes = done, totalBytes = total) }
                        }
                    }
                }
                true
            }
            if (ok) break
        }

        // The old final file is removed so the rename meets no existing target; if rename still
        // fails, the bytes are copied and the partial is deleted.
        if (final.exists()) final.delete()
        if (!part.renameTo(final)) {
            part.copyTo(final, overwrite = true); part.delete()
        }
        val track = DownloadedTrack(
            bvid = t.bvid, title = t.title, artist = t.artist, coverUrl = t.coverUrl,
            fileName = final.name, durationSec = t.durationSec, sizeBytes = final.length(),
            downloadedAt = System.currentTimeMillis(),
        )
        // Recorded only after the file is in place; from then on, enqueue rejects this bvid.
        store.add(track)
    }

    private fun update(bvid: String, transform: (Task) -> Task) {
        // Doing the read-modify-write inside update keeps progress writes from parallel jobs from
        // overwriting each other.
        _tasks.update { list -> list.map { if (it.bvid == bvid) transform(it) else it } }
    }
}
