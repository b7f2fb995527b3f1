package com.elredex.desktop.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.formatTime
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.ui.Texts

// Composables that lay out the sleep timer, quality and stats/external/subtitle buttons
// of the player options menu.

// ===================== 슬립 타이머 ============================================
// 툴팁 안에 타이머 컨트롤을 두고, 남은 시간과 "항목 끝에서 정지" 상태를 그 아래에 표시.
@Composable
private fun sleepTimerSection(
    session: PlayerSession,
    texts: Texts,
    nowMs: Long,
    isLive: Boolean,
) {
    val sleep = session.sleep
    HintTooltip(texts.pmSleepTip) {
        sleepTimerSectionContent(sleep, session, texts, isLive)
    }
    // A null remaining time shows no line; 90000 ms is passed on as 90.0 seconds.
    sleep.remainingMs(nowMs)?.let { rem ->
        Text(
            texts.pmSleepRemaining(formatTime(rem / 1000.0)),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Shown independently of the remaining time, so both lines can appear together.
    if (sleep.atEndOfItem) {
        Text(
            texts.pmSleepAtEndActive,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// ===================== 화질 ===================================================
// variant 가 2개 미만이면 안내 문구만 표시. 선택은 mpv 의 "vid" 속성에
// "auto" 또는 variant id 를 설정하고 qualityRefresh 를 1 올린다.
@Composable
private fun qualityOptions(
    session: PlayerSession,
    player: MpvPlayer,
    texts: Texts,
    qualityRefresh: MutableIntState,
    variants: MutableState<List<VideoVariant>>,
) {
    // With zero or one variant there is nothing to choose between, so only the notice is shown.
    if (variants.value.size < 2) {
        Text(
            texts.pmQualityNone,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
            verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
        ) {
            GlassChip(
                selected = session.qualityAuto,
                onClick = remember(session, player) {
                    {
                        session.qualityAuto = true
                        player.setProperty("vid", "auto")
                        // Incrementing rather than assigning a fixed value changes the state on
                        // every click, even when the same choice is picked again.
                        qualityRefresh.intValue = qualityRefresh.intValue + 1
                    }
                },
                label = texts.pmQualityAuto,
            )
            // The click lambda is remembered per variant, so each chip's handler keeps the id of
            // its own variant.
            for (v in variants.value) {
                // A variant chip shows as selected only while auto is off, so the auto chip and a
                // variant chip are never highlighted together.
                GlassChip(
                    selected = !session.qualityAuto && v.selected,
                    onClick = remember(session, player, v) {
                        {
                            session.qualityAuto = false
                            player.setProperty("vid", v.id.toString())
                            qualityRefresh.intValue = qualityRefresh.intValue + 1
                        }
                    },
                    label = v.label,
                )
            }
        }
    }
}

@Composable
private fun statsButton(ui: PlayerUi, texts: Texts) {
    GlassButton(
        onClick = ui.onToggleStats,
        style = GlassButtonStyle.Ghost,
        leadingIcon = C0reIcons.info,
    ) { Text(texts.pmStats) }
}

@Composable
private fun externalButton(open: () -> Unit, texts: Texts) {
    GlassButton(onClick = open, style = GlassButtonStyle.Ghost) { Text(texts.pmExternal) }
}

// 자막 열기 버튼의 레이블.
@Composable
private fun RowScope.openSubsButtonLabel(texts: Texts) {
    Text(texts.pmOpenSubs)
}
