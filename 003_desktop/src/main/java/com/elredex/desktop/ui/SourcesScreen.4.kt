package com.elredex.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows part of the sources screen and its dialog: the delete and cancel buttons,
// the save and test-connection buttons, and the draft field setters. The members below are
// declared elsewhere in the same file and are used by the code here.
//
// @Composable fun SourcesScreen(graph: AppGraph, sync: DesktopSync, texts: Texts, dataStrings: AndroidStrings)
// fun setDeletingSource(deleting: MutableState<SourceConfig?>, config: SourceConfig?)
// private fun setOffsetText(offsetText: MutableState<String>, s: String)
// fun readDraft(draft: MutableState<SourceDraft>): SourceDraft
// private fun writeDraft(draft: MutableState<SourceDraft>, value: SourceDraft)
// fun setTestResult(testResult: MutableState<String?>, s: String?)
// fun setTesting(testing: MutableState<Boolean>, value: Boolean)
// private fun deleteSource(scope: CoroutineScope, deleting: MutableState<SourceConfig?>, graph: AppGraph, source: SourceConfig)
// @Composable private fun deleteButtonContent(texts: Texts, rowScope: RowScope)

@Composable
private fun deleteSourceButton(
    scope: CoroutineScope,
    graph: AppGraph,
    source: SourceConfig,
    deleting: MutableState<SourceConfig?>,
    texts: Texts,
) {
    // The lambda is rebuilt only when scope, graph or source changes, and keeps the deleting state
    // from the composition that created it.
    val onClick = remember(scope, graph, source) {
        {
            deleteSource(scope, deleting, graph, source)
        }
    }
    GlassButton(onClick = onClick) { deleteButtonContent(texts = texts, rowScope = this) }
}

@Composable
private fun cancelButtonContent(texts: Texts) {
    Text(texts.cancel)
}

@Composable
private fun cancelSourceButton(deleting: MutableState<SourceConfig?>, texts: Texts) {
    // Clearing the deleting source to null closes the delete prompt without deleting anything.
    val onClick = remember { { setDeletingSource(deleting, null) } }
    GlassButton(onClick = onClick, style = GlassButtonStyle.Ghost) { cancelButtonContent(texts = texts) }
}

@Composable
private fun saveButtonContent(texts: Texts) {
    Text(texts.save)
}

@Composable
private fun saveButton(onSave: (SourceDraft) -> Unit, draft: MutableState<SourceDraft>, texts: Texts) {
    // The lambda reads the draft when clicked, not when remembered, so it always saves the latest
    // edits even though it is rebuilt only when onSave changes.
    val onClick = remember(onSave) { { onSave(readDraft(draft)) } }
    // Validity is read on each recomposition, so the button enables and disables as the draft
    // changes.
    GlassButton(onClick = onClick, enabled = readDraft(draft).isValid) { saveButtonContent(texts = texts) }
}

@Composable
private fun dialogCancelButtonContent(texts: Texts) {
    Text(texts.cancel)
}

@Composable
private fun dialogCancelButton(onDismiss: () -> Unit, texts: Texts) {
    GlassButton(onClick = onDismiss, style = GlassButtonStyle.Ghost) { dialogCancelButtonContent(texts = texts) }
}

private fun setDraftType(type: SourceType, draft: MutableState<SourceDraft>) {
    // Each setter replaces the whole draft with a copy, so the other fields keep their values.
    writeDraft(draft, readDraft(draft).copy(type = type))
}

private fun setDraftField2(draft: MutableState<SourceDraft>, value: String) {
    writeDraft(draft, readDraft(draft).copy(root = value))
}

private fun setDraftField3(draft: MutableState<SourceDraft>, value: String) {
    writeDraft(draft, readDraft(draft).copy(ep1 = value))
}

private fun setDraftField4(draft: MutableState<SourceDraft>, value: String) {
    writeDraft(draft, readDraft(draft).copy(ep2 = value))
}

private fun setDraftField5(draft: MutableState<SourceDraft>, value: String) {
    writeDraft(draft, readDraft(draft).copy(username = value))
}

private fun setDraftField6(draft: MutableState<SourceDraft>, value: String) {
    writeDraft(draft, readDraft(draft).copy(password = value))
}

@Composable
private fun chooseFileButtonContent(texts: Texts) {
    Text(texts.chooseFile)
}

@Composable
private fun testConnectionButtonContent(texts: Texts) {
    Text(texts.testConnection)
}

// Only accepted offset input updates the text field and the draft.
private fun updateOffset(offsetText: MutableState<String>, draft: MutableState<SourceDraft>, value: String) {
    // Rejected input changes neither the offset text nor the draft, so the field keeps its
    // previous text.
    if (SourceRules.isOffsetInput(value)) {
        setOffsetText(offsetText, value)
        // The text is stored as typed, while the draft holds the parsed number.
        writeDraft(draft, readDraft(draft).copy(durationOffsetSeconds = SourceRules.parseOffset(value)))
    }
}

private fun setDraftField7(draft: MutableState<SourceDraft>, value: String?) {
    val draftValue = readDraft(draft)
    // A null path is stored as an empty string, so the draft never holds null here.
    writeDraft(draft, draftValue.copy(resumePath = value.orEmpty()))
}

private fun startConnectionTest(
    scope: CoroutineScope,
    testing: MutableState<Boolean>,
    testResult: MutableState<String?>,
    texts: Texts,
    graph: AppGraph,
    draft: MutableState<SourceDraft>,
) {
    // The flag is set and any earlier result cleared before the coroutine starts, so the
    // in-progress state shows without waiting for the test to be scheduled.
    setTesting(testing, true)
    setTestResult(testResult, null)
    scope.launch {
        runConnectionTest(texts, graph, draft, testResult, testing)
    }
}
