package com.obvimex.PhotoColoursL

// PLACEHOLDER: signatures only, replaced by the studio work (issue 5).
import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit

@Composable
internal fun ColumnScope.DynamicCardStudio(
    photo: LoadedPhoto,
    draft: DynamicCardDraft,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    onVisibleSnapshotChanged: (PaletteSnapshot) -> Unit,
) {
}

@Composable
internal fun StageBitmapImage(bitmap: Bitmap, stageSize: IntSize, imageScale: Float, imageOffset: Offset) {
}

internal fun clampOffset(bitmap: Bitmap, viewportSize: Size, scale: Float, offset: Offset): Offset = offset

internal fun editorPointerBlock(
    editingField: MutableState<EditableField?>,
    draft: DynamicCardDraft,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingText: MutableState<String>,
): PointerInputEventHandler = PointerInputEventHandler { }

internal suspend fun PointerInputScope.imageGestureBlock(
    draft: DynamicCardDraft,
    photo: LoadedPhoto,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingField: MutableState<EditableField?>,
    editingText: MutableState<String>,
) {
}

internal suspend fun PointerInputScope.photoStageTapBlock(
    editingField: MutableState<EditableField?>,
    draft: DynamicCardDraft,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingText: MutableState<String>,
) {
}

@Composable
internal fun InlineEditableText(
    field: EditableField,
    isEditing: Boolean,
    text: String,
    placeholder: String,
    fontFamily: FontFamily,
    fontWeight: FontWeight,
    fontSize: TextUnit,
    color: Color,
    shadowColor: Color,
    maxLines: Int,
    lineHeight: TextUnit = TextUnit.Unspecified,
    topPadding: Dp = Dp.Unspecified,
    onValueChange: (String) -> Unit,
    onActivate: () -> Unit,
    onOpenAdvanced: () -> Unit,
    onCommit: () -> Unit,
) {
}

internal fun openInlineEditor(
    draft: DynamicCardDraft,
    advancedEditorField: MutableState<EditableField?>,
    editingText: MutableState<String>,
    editingField: MutableState<EditableField?>,
    field: EditableField,
) {
}

internal fun openAdvancedEditor(
    draft: DynamicCardDraft,
    editingField: MutableState<EditableField?>,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingText: MutableState<String>,
    advancedEditorField: MutableState<EditableField?>,
    field: EditableField,
) {
}

internal fun commitInlineEditing(
    draft: DynamicCardDraft,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingText: MutableState<String>,
    editingField: MutableState<EditableField?>,
    field: EditableField,
) {
}

internal fun dismissInlineEditing(
    editingField: MutableState<EditableField?>,
    draft: DynamicCardDraft,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingText: MutableState<String>,
    persist: Boolean,
) {
}

@Composable
internal fun AnimatedVisibilityScope.dynamicCardFeedbackContent(feedback: MutableState<DynamicCardFeedback?>) {
}

@Composable
internal fun FeedbackPill(feedback: DynamicCardFeedback) {
}

@Composable
internal fun dynamicCardEditingHint() {
}
