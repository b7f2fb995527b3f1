/*
 * Maps key presses in the player to playback actions and reports whether each key was consumed. It
 * returns false when there is no player, for unmapped keys, and for speed keys on live requests.
 * Other keys change speed, audio delay, the menu, the sleep timer or zoom through the session and
 * set a toast from texts. Page and Backspace keys call the zap and recall callbacks.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

import com.elredex.desktop.ui.player.AudioDelayLogic
import com.elredex.desktop.ui.player.PlayerSession
import com.elredex.desktop.ui.player.SleepTimerState
import com.elredex.desktop.ui.player.SpeedLogic
import com.elredex.desktop.ui.player.pmAudioDelay
import com.elredex.desktop.ui.player.pmSleep
import com.elredex.desktop.ui.player.pmSleepEndOfItem
import com.elredex.desktop.ui.player.pmSleepOff
import com.elredex.desktop.ui.player.pmSpeed
import com.elredex.desktop.ui.player.pmSleepMinutes
import com.elredex.desktop.ui.player.zoomLabel

class PlayerKeyHandler(
    private val controller: PlaybackController,
    private val session: PlayerSession,
    private val texts: Texts,
    private val request: PlaybackRequest,
    private val currentZap: State<(Int) -> Unit>,
    private val currentRecall: State<() -> Unit>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
            // Every key goes unhandled while the controller has no player.
            val p = controller.player ?: return false
            return when (event.key) {
                Key.LeftBracket, Key.RightBracket -> {
                    if (request.isLive) return false // siaran tak bisa dipercepat
                    // Right bracket steps the speed up by one and left bracket steps it down; the
                    // toast shows the speed after the change.
                    session.setSpeed(p, SpeedLogic.step(session.speed, if (event.key == Key.RightBracket) 1 else -1))
                    session.toast = "${texts.pmSpeed}: ${SpeedLogic.label(session.speed)}"; true
                }
                // Koma = delay makin negatif, titik = positif. Basis = nilai
                // aktual (override sesi kalau ada, kalau tidak baseline).
                Key.Comma, Key.Period -> {
                    val cur = session.audioDelayOverrideMs ?: session.audioDelayBaseMs
                    // Each press shifts the delay by 50 ms, so with a current 120, Period passes
                    // 120 and 50 to AudioDelayLogic.step.
                    val step = if (event.key == Key.Period) 50 else -50
                    val next = AudioDelayLogic.step(cur, step)
                    session.setAudioDelay(p, next)
                    session.toast = "${texts.pmAudioDelay}: ${AudioDelayLogic.label(session.audioDelayOverrideMs ?: 0)}"
                    true
                }
                Key.M -> { session.menuOpen = !session.menuOpen; true }
                Key.T -> {
                    session.sleep = session.sleep.cycle(System.currentTimeMillis(), !request.isLive)
                    session.toast = if (session.sleep.active) {
                        // A timed sleep shows the minutes for its current step, falling back to
                        // end of item when that text is null; an active sleep with no end time
                        // shows end of item.
                        val suffix = if (session.sleep.endsAtMs != null) texts.pmSleepMinutes(SleepTimerState.MINUTES[session.sleep.step].toInt())
                            ?: texts.pmSleepEndOfItem else texts.pmSleepEndOfItem
                        "${texts.pmSleep}: $suffix"
                    } else "${texts.pmSleep}: ${texts.pmSleepOff}"
                    true
                }
                Key.Z -> { session.setZoom(p, session.zoom.next()); session.toast = zoomLabel(session.zoom, texts); true }
                // Zap and recall are read through State, so each press calls the latest callback;
                // PageUp zaps +1 and PageDown zaps -1.
                Key.PageUp -> { currentZap.value(+1); true }
                Key.PageDown -> { currentZap.value(-1); true }
                Key.Backspace -> { currentRecall.value(); true }
                else -> false
            }

    }
}
