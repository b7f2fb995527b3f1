package com.elredex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.elredex.desktop.app.AppDirs
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.MpvUserDefaults
import com.elredex.desktop.mpv.PlaybackWatchdog
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.mpv.WatchdogAction
import com.elredex.desktop.mpv.WatchdogInput
import com.elredex.desktop.mpv.hwdecFor
import com.elredex.desktop.playback.AdaptivePlaybackPolicy
import com.elredex.desktop.playback.FailureClassifier
import com.elredex.desktop.playback.FailureSignal
import com.elredex.desktop.playback.FallbackOffer
import com.elredex.desktop.playback.PlaybackConfigStore
import com.elredex.desktop.playback.PolicyDecision
import com.sun.jna.Native
import java.awt.Canvas
import java.awt.Color
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 播放会话控制器。
 *
 * 持有 player 的生命周期（start / release / releaseBlocking）、自愈策略
 * （AdaptivePlaybackPolicy）与重连监听、统计层可见性，
 * 以及播放期窗口快捷键（Esc/F/空格/方向键/A/S/I）。
 */
class PlaybackController(
    /** LibMpv 加载结果；加载失败时不进入播放。 */
    val lib: Result<LibMpv>,
    /** 按流记忆的成功 hwdec 配置（惰性创建）。 */
    private val configStore: Lazy<PlaybackConfigStore> = lazy {
        /**
         * Lazy, so the config file is not touched until a stream is first looked up or saved.
         */
        PlaybackConfigStore(File(AppDirs.data, "playback-config.txt"))
    },
) {
    /** 底层 mpv 播放器（null = 未初始化/未就绪）。 */
    var player by mutableStateOf<MpvPlayer?>(null)
        private set

    /** 原生模式渲染承载（其窗口句柄交给 mpv）。 */
    val nativeCanvas: Canvas by lazy {
        object : Canvas() {
            // mpv draws into a child of this window: its X window must outlive the player's close,
            // else mpv's teardown hits BadWindow and Xlib's default error handler ends the JVM.
            override fun removeNotify() {
                runBlocking { closing?.join() }
                super.removeNotify()
            }
        }.apply { background = Color.BLACK }
    }

    /** 初始化失败原因（null = 正常）。 */
    var startError by mutableStateOf<String?>(null)
        private set

    /** 重连/换解码提示文案（null = 无）。 */
    var reconnectStatus by mutableStateOf<String?>(null)
        private set

    /** 自适应策略放弃后给出的兜底选项（null = 无）。 */
    var fallbackOffer by mutableStateOf<FallbackOffer?>(null)
        private set

    /** 策略要求改用软件渲染（由宿主重建播放器）。 */
    var softwareRenderRequested by mutableStateOf(false)
        private set

    private var policy: AdaptivePlaybackPolicy? = null
    private var policyRequest: PlaybackRequest? = null
    private var configSaved = false

    /** 关闭 player 的 IO 作用域，不随屏幕组合取消。 */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 最近一次异步 close 的任务；新 player 创建前先等待它完成。 */
    @Volatile
    private var closing: Job? = null

    /**
     * Sets up the adaptive policy for the request: applies a remembered working hwdec if known,
     * otherwise starts from the user default.
     */
    fun prepare(p: MpvPlayer, request: PlaybackRequest) {
        // The policy is reused only when the request equals the one it was built for. Any other
        // request starts fresh, which resets the fallback offer and the saved flag.
        val pol = policy?.takeIf { policyRequest == request }
        if (pol != null) {
            // Same request after a render-mode change: keep the policy, update its mode and
            // reapply its current hwdec.
            pol.onRenderModeChanged(p.mode)
            // A mode change has been applied, so a pending software-render request is cleared.
            softwareRenderRequested = false
            p.setProperty("hwdec", hwdecFor(p.mode, pol.currentHwdec))
            return
        }
        fallbackOffer = null
        configSaved = false
        val userDefault = MpvUserDefaults.options["hwdec"] ?: if (p.mode == RenderMode.Native) "auto-safe" else "auto-copy-safe"
        // Remembered hwdec for this stream, mapped to the current render mode.
        val remembered = runCatching { configStore.value.get(request.url) }.getOrNull()
        policy = AdaptivePlaybackPolicy(
            hwdecFor(p.mode, remembered ?: userDefault),
            p.mode,
        )
        policyRequest = request
        // 记忆配置（上次在此流成功播放的 hwdec）优先于用户默认设置。
        if (remembered != null) p.setProperty("hwdec", hwdecFor(p.mode, remembered))
    }

    /**
     * Create and initialize the player and publish it to the UI; in native mode mpv renders into
     * the window of [nativeCanvas].
     */
    suspend fun start(mode: RenderMode): MpvPlayer? {
        // A failed library load returns null and leaves startError untouched.
        val realLib = lib.getOrNull() ?: return null
        release() // 幂等：始终清空旧链
        // release() only starts an asynchronous close. Waiting here makes the old native player
        // finish closing before a new one is created.
        closing?.join() // 旧 player 关闭完成后才构造新的
        startError = null
        val wid = if (mode == RenderMode.Native) {
            // Native mode needs a window id, which exists only once the canvas is displayable.
            // Otherwise this returns null without setting startError.
            if (!nativeCanvas.isDisplayable) return null
            Native.getComponentID(nativeCanvas)
        } else null
        try {
            // JNA mpv 创建/初始化是阻塞调用，不得占住 Compose 主线程；下沉到 IO。
            // 在 NonCancellable 内完成创建，随后检查 isActive：已被取消则异步关闭刚创建的 player。
            val p = withContext(Dispatchers.IO + NonCancellable) {
                MpvPlayer(realLib, mode, wid)
            }
            // Creation runs under NonCancellable so the native player is always fully built. If
            // the caller was cancelled meanwhile, it is closed off the UI thread and never
            // published, so it cannot leak.
            if (!currentCoroutineContext().isActive) {
                closeAsync(p)
                throw CancellationException("player start cancelled")
            }
            player = p
            return p
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // 任何初始化失败统一兜底，界面显示而非崩溃。
            startError = t.message ?: t::class.simpleName
            return null
        }
    }

    /** 在 IO 上关闭 player，吞掉关闭异常。 */
    private fun closeAsync(p: MpvPlayer): Job =
        ioScope.launch { runCatching { p.close() } }

    /** 幂等：先把字段置空，再在 IO 上异步关闭，不占住 UI 线程；
     * closing 让 start / releaseBlocking 等待关闭完成后再操作。 */
    fun release() {
        // Nothing to do when no player is set, which makes repeated calls harmless.
        val p = player ?: return
        player = null
        reconnectStatus = null
        closing = closeAsync(p)
    }

    /** Clears policy state for the session, unlike [release] leaving the player alone, and
     * resets any fallback offer and software-render request. */
    fun endSession() {
        policy = null
        policyRequest = null
        fallbackOffer = null
        softwareRenderRequested = false
    }

    /** 窗口 dispose：字段清空，阻塞等待进行中的异步关闭，再同步关闭当前 player；异常均被吞掉。 */
    fun releaseBlocking() {
        val p = player
        player = null
        // Blocks the calling thread until any close started by release() has finished. The player
        // taken above is then closed synchronously, so nothing is still closing once this returns.
        runCatching { runBlocking { closing?.join() } }
        p?.let { runCatching { it.close() } }
    }

    /** Error/self-heal watcher for the current request: lets the adaptive policy retry with
     * alternative decoding or give up with a fallback offer, and otherwise reconnects via the
     * watchdog. */
    suspend fun watch(p: MpvPlayer, request: PlaybackRequest, texts: Texts) {
        val watchdog = PlaybackWatchdog(
            MpvUserDefaults.smartReconnect,
            MpvUserDefaults.maxReconnectAttempts,
        )
        watchdog.onLoadStarted(now())
        // Taken as the baseline so an error raised before watching began is not treated as new.
        var lastErrorSeq = p.state.value.errorSeq
        // Converts milliseconds to seconds, e.g. 90500 ms gives 90.5 s.
        var lastPosSec = request.startPositionMs / 1000.0
        var reconnecting = false
        try {
            while (true) {
                delay(1000)
                val s = p.state.value
                // Only positive positions are kept, so a reload reporting 0 does not lose the
                // resume point.
                if (s.positionSec > 0) lastPosSec = s.positionSec
                val newError = s.errorSeq != lastErrorSeq
                lastErrorSeq = s.errorSeq

                val pol = policy
                if (pol != null && policyRequest == request) {
                    // Remember the hwdec once playback after a policy step has progressed past 1 s.
                    if (pol.steps > 0 && !configSaved && s.loaded && s.positionSec > 1.0) {
                        configSaved = true
                        runCatching { configStore.value.put(request.url, pol.currentHwdec) }
                    }
                    if (newError) {
                        val log = p.recentLog().takeLast(15)
                        val category = FailureClassifier.classify(
                            FailureSignal(
                                errorCode = s.errorCode,
                                logLines = log,
                                hwdecActive = pol.currentHwdec != "no",
                                videoOutputFailed = s.videoOutputFailed,
                            )
                        )
                        when (val decision = pol.onFailure(category, log.lastOrNull())) {
                            // The watchdog tick below still sees this error through newError.
                            PolicyDecision.Delegate -> {} // handled below by the watchdog
                            is PolicyDecision.Retry -> {
                                reconnectStatus = texts.alternativeDecoding(decision.step, decision.max)
                                if (decision.switchToSoftwareRender) {
                                    // The host recreates the player with software rendering.
                                    softwareRenderRequested = true
                                    // Leaving the loop runs the finally block, which clears
                                    // reconnectStatus.
                                    break
                                }
                                p.setProperty("hwdec", hwdecFor(p.mode, decision.hwdec))
                                p.load(
                                    request.url,
                                    request.userAgent,
                                    request.referrer,
                                    if (request.isLive) 0.0 else lastPosSec,
                                )
                                watchdog.onLoadStarted(now())
                                // Resets the baseline after reloading, so errors from the failed
                                // load are not counted again. The continue skips this tick's
                                // watchdog step.
                                lastErrorSeq = p.state.value.errorSeq
                                reconnecting = true
                                continue
                            }
                            is PolicyDecision.GiveUp -> {
                                fallbackOffer = decision.offer
                                reconnectStatus = null
                                break
                            }
                        }
                    }
                }

                when (
                    val action = watchdog.onTick(
                        WatchdogInput(
                            nowMs = now(), positionSec = s.positionSec, paused = s.paused,
                            pausedForCache = s.pausedForCache, loaded = s.loaded, eof = s.eof,
                            error = newError, isLive = request.isLive, hasVideo = s.hasVideo,
                        )
                    )
                ) {
                    WatchdogAction.None -> {
                        // 重连后已加载且不再缓冲时清除提示。
                        if (reconnecting && s.loaded && !s.buffering) {
                            reconnectStatus = null
                            reconnecting = false
                        }
                    }
                    WatchdogAction.GiveUp -> { reconnectStatus = null; break }
                    is WatchdogAction.Reconnect -> {
                        reconnectStatus = texts.reconnecting(action.attempt, action.max)
                        delay(action.delayMs)
                        p.load(request.url, request.userAgent, request.referrer,
                            if (request.isLive) 0.0 else lastPosSec)
                        watchdog.onLoadStarted(now())
                        lastErrorSeq = p.state.value.errorSeq
                        reconnecting = true
                    }
                }
            }
        } finally {
            // Runs on break, on GiveUp and on cancellation, including cancellation during the
            // reconnect delay.
            reconnectStatus = null
        }
    }

    /** Monotonic clock in milliseconds. */
    private fun now(): Long = System.nanoTime() / 1_000_000

    /** 最近一次用户活动时间，毫秒。 */
    var lastActivityMs by mutableLongStateOf(System.currentTimeMillis())

    /** 统计信息叠加层（I 键切换）。 */
    var statsVisible by mutableStateOf(false)

    /** True while a text field of the player (the subtitle search) has focus; set by the field. */
    var textFieldFocused = false

    // ---- 播放期快捷键；返回 true = 已消费 ----
    fun handleKey(event: KeyEvent, windowState: WindowState, onBack: () -> Unit): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // Every key-down counts as activity, including keys that are not handled.
        lastActivityMs = System.currentTimeMillis()
        // A focused text field keeps what is typed into it; only Escape still leaves.
        if (textFieldFocused && event.key != Key.Escape) return false
        val p = player
        return when (event.key) {
            Key.Escape -> { // 全屏先退窗口态，再返回
                if (windowState.placement == WindowPlacement.Fullscreen)
                    windowState.placement = WindowPlacement.Floating
                else onBack()
                true
            }
            Key.F, Key.F11 -> { toggleFullscreen(windowState); true }
            // Playback keys are consumed even when no player exists.
            Key.Spacebar -> { p?.togglePause(); true }
            Key.DirectionLeft -> { p?.seekRelative(-MpvUserDefaults.seekSeconds); true }
            Key.DirectionRight -> { p?.seekRelative(MpvUserDefaults.seekSeconds); true }
            Key.DirectionUp -> { p?.changeVolume(5); true }
            Key.DirectionDown -> { p?.changeVolume(-5); true }
            Key.A -> { p?.cycleAudio(); true }
            Key.S -> { p?.cycleSubtitles(); true }
            Key.I -> { statsVisible = !statsVisible; true }
            // Keys the player screen adds (speed, delay, menu, zap …).
            else -> extraKeyHandler?.invoke(event) ?: false
        }
    }

    /** Extra key handler of the open player screen; tried for keys not handled above. */
    private var extraKeyHandler: ((KeyEvent) -> Boolean)? = null

    /** Installs the player screen's extra keys; null removes them. */
    fun setExtraKeyHandler(handler: ((KeyEvent) -> Boolean)?) {
        extraKeyHandler = handler
    }

    /** Switches the window between fullscreen and floating. */
    fun toggleFullscreen(windowState: WindowState) {
        windowState.placement = if (windowState.placement == WindowPlacement.Fullscreen) {
            WindowPlacement.Floating
        } else {
            WindowPlacement.Fullscreen
        }
    }
}
