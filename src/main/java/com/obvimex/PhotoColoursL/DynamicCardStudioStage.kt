/*
 * Draws the card editing stage in Compose: a rounded gradient card, an inline editable title and
 * subtitle, an editing hint, a feedback pill and a photo area that takes gestures. All mutable
 * state is held in MutableState objects that the caller passes in and shares. The draft is read
 * from the constructor, and every change to it goes out through onUpdateDraft. Inline editing runs
 * in three steps: a text is activated through openInlineEditor, typing writes editingText, and
 * commitInlineEditing stores the text and raises feedback. While a field is being edited, a
 * full-size transparent layer catches taps that land outside the texts, and the photo box writes
 * its measured size into photoStageSize for StageBitmapImage to read.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Holds no state of its own; editingField, editingText, feedback, advancedEditorField and
 * photoStageSize are shared with the caller, so writes here are seen by the caller too.
 */
internal class DynamicCardStudioStage(
    private val backdropStyle: DynamicCardBackdropStyle,
    private val stageOverlayBrush: Brush,
    private val draft: DynamicCardDraft,
    private val onUpdateDraft: (DynamicCardDraft) -> Unit,
    private val editingField: MutableState<EditableField?>,
    private val editingText: MutableState<String>,
    private val feedback: MutableState<DynamicCardFeedback?>,
    private val photo: LoadedPhoto,
    private val advancedEditorField: MutableState<EditableField?>,
    private val photoStageSize: MutableState<IntSize>,
) {
    /**
     * Children of the outer Box stack in the order written: card overlay, tap blocker, feedback
     * pill and then the content column. Later children draw on top and are hit-tested first.
     */
    @Composable
    fun Content() {
        // Gesture steps can come faster than recomposition, so the photo's gesture handler works
        // on the draft as last written, which each composition then confirms.
        val latestDraft = remember { mutableStateOf(draft) }
        // The write happens in SideEffect rather than during composition, so a composition that is
        // thrown away never passes its draft to the gesture handler.
        SideEffect { latestDraft.value = draft }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(518.dp)
                .shadow(30.dp, RoundedCornerShape(30.dp))
                .clip(RoundedCornerShape(30.dp))
                .background(Brush.verticalGradient(backdropStyle.cardGradient))
                .border(1.dp, Color.White.copy(alpha = 0.11f), RoundedCornerShape(30.dp)),
        ) {
            // A full-size layer of stageOverlayBrush, drawn over the card gradient and beneath
            // everything else.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(stageOverlayBrush),
            )

            // 透明仲裁层：编辑模式下拦截全屏任意点击（包括裂缝/空白处），实现"点空白退出编辑"
            editingField.value?.let { activeField ->
                val blockOutsideTaps = remember(draft, onUpdateDraft) {
                    // Remembered against draft and onUpdateDraft, so a new block is built whenever
                    // the draft changes. Because pointerInput is keyed on this block, its handler
                    // restarts and a tap outside always works with the current draft.
                    editorPointerBlock(editingField, draft, onUpdateDraft, editingText)
                }
                // The blocker comes before the content column, so the column sits above it. The
                // column has no pointer handler of its own, so taps in its gaps fall through to
                // this layer. Keying on activeField also restarts the handler when the user
                // switches from one field to the other.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(activeField, blockOutsideTaps),
                )
            }

            // The pill shows while feedback is non-null. It springs in from half its height above
            // at 92% scale, and leaves toward a third of its height above at 96% scale.
            AnimatedVisibility(
                visible = feedback.value != null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 22.dp),
                enter = fadeIn(spring(dampingRatio = 0.82f, stiffness = 420f)) +
                    slideInVertically(
                        animationSpec = spring(dampingRatio = 0.84f, stiffness = 420f),
                        initialOffsetY = { -it / 2 }
                    ) +
                    scaleIn(
                        animationSpec = spring(dampingRatio = 0.84f, stiffness = 420f),
                        initialScale = 0.92f
                    ),
                exit = fadeOut() + slideOutVertically(targetOffsetY = { -it / 3 }) + scaleOut(targetScale = 0.96f),
            ) {
                // Receives the holder rather than a value, because during the exit animation
                // feedback.value is already null.
                DynamicCardFeedbackContent(feedback)
            }

            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                // A fixed 54dp gap between the top edge of the card and the title.
                Spacer(modifier = Modifier.height(54.dp))

                // ── 标题区图层：点到边框时展开对应编辑器，透明缝隙区由全屏层兜底退出 ──
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 38.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // While the title is being edited, it shows the live editingText instead of
                    // draft.title. Line height is the title size plus 4, so a size of 28 gives
                    // 32sp. Each callback passes EditableField.Title to the shared helpers.
                    InlineEditableText(
                        field = EditableField.Title,
                        isEditing = editingField.value == EditableField.Title,
                        text = if (editingField.value == EditableField.Title) editingText.value else draft.title,
                        placeholder = EditableField.Title.placeholder,
                        fontFamily = draft.fontStyle.titleFamily,
                        fontWeight = FontWeight.Bold,
                        fontSize = draft.titleSize.sp,
                        color = Color.White.copy(alpha = 0.96f),
                        shadowColor = Color.Black.copy(alpha = 0.18f),
                        maxLines = 2,
                        lineHeight = (draft.titleSize + 4).sp,
                        onValueChange = { editingText.value = it },
                        onActivate = { openInlineEditor(draft, advancedEditorField, editingText, editingField, EditableField.Title) },
                        onOpenAdvanced = { openAdvancedEditor(draft, editingField, onUpdateDraft, editingText, advancedEditorField, EditableField.Title) },
                        onCommit = { commitInlineEditing(draft, onUpdateDraft, editingText, editingField, EditableField.Title) },
                    )

                    // The subtitle font is 60% of the title size, with a floor of 16. A title size
                    // of 30 gives 18sp, while a title size of 20 gives 12, which is raised to
                    // 16sp.
                    InlineEditableText(
                        field = EditableField.Subtitle,
                        isEditing = editingField.value == EditableField.Subtitle,
                        text = if (editingField.value == EditableField.Subtitle) editingText.value else draft.subtitle,
                        placeholder = EditableField.Subtitle.placeholder,
                        fontFamily = draft.fontStyle.subtitleFamily,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = max(16f, draft.titleSize * 0.6f).sp,
                        color = Color.White.copy(alpha = 0.84f),
                        shadowColor = Color.Black.copy(alpha = 0.14f),
                        maxLines = 1,
                        topPadding = 6.dp,
                        onValueChange = { editingText.value = it },
                        onActivate = { openInlineEditor(draft, advancedEditorField, editingText, editingField, EditableField.Subtitle) },
                        onOpenAdvanced = { openAdvancedEditor(draft, editingField, onUpdateDraft, editingText, advancedEditorField, EditableField.Subtitle) },
                        onCommit = { commitInlineEditing(draft, onUpdateDraft, editingText, editingField, EditableField.Subtitle) },
                    )
                }

                // The hint appears whenever any field is being edited, whether title or subtitle,
                // and pushes the content below it down.
                AnimatedVisibility(
                    visible = editingField.value != null,
                    enter = fadeIn() + slideInVertically { -it / 2 },
                    exit = fadeOut() + slideOutVertically { -it / 3 },
                ) {
                    DynamicCardEditingHint()
                }

                // This spacer and the photo box share the height that is left over in the ratio 1
                // : 1.28. The photo therefore gets 1.28 / 2.28, or about 56% of that height.
                Spacer(modifier = Modifier.weight(1f))

                // onSizeChanged comes before clip and before the pointer handlers, so
                // photoStageSize records the full box size. StageBitmapImage reads that value on
                // the next composition.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1.28f)
                        .onSizeChanged { photoStageSize.value = it }
                        .clip(RoundedCornerShape(bottomStart = 30.dp, bottomEnd = 30.dp))
                        .pointerInput(photo.bitmap) {
                            // Keyed on the photo alone, since a restart would drop the finger that
                            // is down; the handler reads the latest draft at each step instead.
                            imageGestureBlock(latestDraft, photo, onUpdateDraft, editingField, editingText)
                        }
                        .pointerInput(draft) {
                            // Keyed on the draft, so a tap that ends editing writes into the
                            // current framing rather than the one of the first composition.
                            photoStageTapBlock(editingField, draft, onUpdateDraft, editingText)
                        },
                ) {
                    // Drawn before the bitmap, so this faint gradient shows only where the image
                    // does not cover the box.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Black.copy(alpha = 0.03f),
                                        Color.Transparent,
                                        Color.Black.copy(alpha = 0.12f),
                                    )
                                )
                            ),
                    )

                    // Scale and offset come from the draft, which the gesture handler updates
                    // through onUpdateDraft. Before the first measure, stageSize is whatever value
                    // the caller started photoStageSize with.
                    StageBitmapImage(
                        bitmap = photo.bitmap,
                        stageSize = photoStageSize.value,
                        imageScale = draft.imageScale,
                        imageOffset = draft.imageOffset,
                        motionVideoUri = photo.motionVideoUri,
                    )

                    // The three colour stops are spread evenly, so the darkening starts at the
                    // vertical middle and reaches 10% black at the bottom edge over the image.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.Transparent,
                                        Color.Black.copy(alpha = 0.10f),
                                    )
                                )
                            ),
                    )

                    // A 1dp line along the top edge of the photo area, drawn last so that it lies
                    // over the image.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .align(Alignment.TopCenter)
                            .background(Color.Black.copy(alpha = 0.05f)),
                    )
                }
            }

        }
    }

    // A member rather than a top-level function because only the stage holds the feedback state
    // that the pill shows after a commit.
    private fun commitInlineEditing(
        draft: DynamicCardDraft,
        onUpdateDraft: (DynamicCardDraft) -> Unit,
        editingText: MutableState<String>,
        editingField: MutableState<EditableField?>,
        field: EditableField,
    ) {
        // Saving uses the dismissal helper with persist set, and only then shows feedback. The
        // field argument is used only to choose the feedback message.
        dismissInlineEditing(editingField, draft, onUpdateDraft, editingText, persist = true)
        // Setting a non-null value here makes the feedback pill in Content animate in.
        feedback.value = field.savedFeedback()
    }
}
