package com.obvimex.PhotoColoursL

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.takeOrElse
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The stage with its editors, plus the background sampling, the feedback timer and the advanced
 * dialog. The draft belongs to the caller and changes only through onUpdateDraft; the editing
 * state lives here.
 */
@Composable
internal fun ColumnScope.DynamicCardStudio(
    photo: LoadedPhoto,
    draft: DynamicCardDraft,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    onVisibleSnapshotChanged: (PaletteSnapshot) -> Unit,
) {
    // Keyed on the photo, so a newly picked photo never opens with the last one's editor, dialog
    // or feedback still showing.
    val editingField = remember(photo) { mutableStateOf<EditableField?>(null) }
    val editingText = remember(photo) { mutableStateOf("") }
    val feedback = remember(photo) { mutableStateOf<DynamicCardFeedback?>(null) }
    val advancedEditorField = remember(photo) { mutableStateOf<EditableField?>(null) }
    // Not keyed on the photo: onSizeChanged only reports a change, and the stage keeps its size
    // across photos, so a reset here would stay at zero.
    val photoStageSize = remember { mutableStateOf(IntSize.Zero) }
    val backdropStyle = remember(photo.ambientColor) { DynamicCardBackdropStyle(photo.ambientColor) }
    // A light haze at the top keeps the white titles readable, and the photo's own shade at the
    // bottom settles the card into the page.
    val stageOverlayBrush = remember(backdropStyle) {
        Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = 0.10f),
                Color.Transparent,
                backdropStyle.chromeShade.copy(alpha = 0.22f),
            ),
        )
    }
    // The running sampling effect calls the newest callback without restarting when the caller
    // passes a new lambda.
    val reportSnapshot by rememberUpdatedState(onVisibleSnapshotChanged)

    DynamicCardStudioStage(
        backdropStyle = backdropStyle,
        stageOverlayBrush = stageOverlayBrush,
        draft = draft,
        onUpdateDraft = onUpdateDraft,
        editingField = editingField,
        editingText = editingText,
        feedback = feedback,
        photo = photo,
        advancedEditorField = advancedEditorField,
        photoStageSize = photoStageSize,
    ).Content()

    // The page background follows the part of the photo on show, so it is sampled again whenever
    // the framing or the stage changes; sampling a large bitmap stays off the main thread.
    LaunchedEffect(photo, draft.imageScale, draft.imageOffset, photoStageSize.value) {
        // Before the first layout the stage has no size and nothing is visible to sample. The
        // effect reruns once the size arrives.
        if (photoStageSize.value == IntSize.Zero) return@LaunchedEffect
        val snapshot = withContext(Dispatchers.Default) {
            StudioSnapshotCapture(photo, draft, photoStageSize).capture()
        }
        reportSnapshot(snapshot)
    }

    // Each new feedback restarts the wait, so a second commit keeps its pill for the full time.
    LaunchedEffect(feedback.value) {
        if (feedback.value != null) {
            // 1.8 s. A newer feedback cancels this wait before it clears anything.
            delay(1_800)
            feedback.value = null
        }
    }

    // Confirming writes the text and the font style in one draft update, so the caller never sees
    // one without the other.
    advancedEditorField.value?.let { field ->
        AdvancedTextEditorDialog(
            field = field,
            draft = draft,
            onDismiss = { advancedEditorField.value = null },
            onConfirm = { text, fontStyle ->
                onUpdateDraft(draft.withText(field, text).copy(fontStyle = fontStyle))
                advancedEditorField.value = null
                feedback.value = field.savedFeedback()
            },
        )
    }
}

@Composable
private fun AdvancedTextEditorDialog(
    field: EditableField,
    draft: DynamicCardDraft,
    onDismiss: () -> Unit,
    onConfirm: (String, DynamicCardFontStyle) -> Unit,
) {
    // Choices stay local until confirmed, so cancelling leaves the draft as it was.
    var text by remember(field) { mutableStateOf(draft.textOf(field)) }
    // Keyed on the field, so the dialog opened for the other line starts from that line's text.
    var fontStyle by remember(field) { mutableStateOf(draft.fontStyle) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(field.editorTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    singleLine = true,
                    placeholder = { Text(field.placeholder) },
                    supportingText = { Text(field.hint) },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per font style, in declaration order; exactly one is selected at a
                    // time.
                    DynamicCardFontStyle.entries.forEach { style ->
                        FilterChip(
                            selected = style == fontStyle,
                            onClick = { fontStyle = style },
                            label = { Text(style.displayName, fontFamily = style.titleFamily) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text, fontStyle) }) {
                Text("完成")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
    )
}

@Composable
internal fun StageBitmapImage(
    bitmap: Bitmap,
    stageSize: IntSize,
    imageScale: Float,
    imageOffset: Offset,
    motionVideoUri: Uri? = null,
) {
    // coverFitSize divides by the stage height, so an unmeasured stage draws nothing.
    if (stageSize.width <= 0 || stageSize.height <= 0) return
    // requiredSize takes dp, so the pixel size is converted with the current density.
    val baseSize = with(LocalDensity.current) { coverFitSize(bitmap, stageSize.toSize()).toDpSize() }

    // The cover-fit image is centred, scaled about the stage centre and then shifted, the order
    // that PaletteExtractor.cropVisibleRegion assumes, so the sampled colours are the ones shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // graphicsLayer scales about the layer centre by default, which is the stage
                // centre. The translation is in pixels, like imageOffset.
                scaleX = imageScale
                scaleY = imageScale
                translationX = imageOffset.x
                translationY = imageOffset.y
            },
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize lets the image outgrow the stage box. FillBounds does not distort it,
        // because baseSize already has the bitmap's aspect ratio.
        Image(
            bitmap = remember(bitmap) { bitmap.asImageBitmap() },
            contentDescription = null,
            modifier = Modifier.requiredSize(baseSize),
            contentScale = ContentScale.FillBounds,
        )

        // A motion photo's clip is framed like its still, so it plays over it in the same box;
        // keyed on the clip so each photo gets its own view, token and single playback.
        if (motionVideoUri != null) {
            key(motionVideoUri) {
                // When playback completes the view leaves the composition and the still underneath
                // shows again. The same clip does not replay until the key changes.
                var isPlaying by remember { mutableStateOf(true) }
                if (isPlaying) {
                    AndroidView(
                        factory = { context ->
                            MotionPhotoTextureView(context).apply {
                                playbackCompleted = { isPlaying = false }
                                play(motionVideoUri, playbackToken = motionVideoUri.hashCode())
                            }
                        },
                        modifier = Modifier.requiredSize(baseSize),
                    )
                }
            }
        }
    }
}

/**
 * The image's size when it just covers the viewport: a wider image fits the height and overflows
 * sideways, a taller one fits the width, as in PaletteExtractor.cropVisibleRegion.
 */
internal fun coverFitSize(bitmap: Bitmap, viewportSize: Size): Size {
    // Example: a 4000x3000 bitmap (aspect 1.33) in a 1000x800 stage (aspect 1.25) is wider, so it
    // becomes 1066.7x800.
    val imageAspect = bitmap.width.toFloat() / bitmap.height
    val viewportAspect = viewportSize.width / viewportSize.height
    return if (imageAspect > viewportAspect) {
        Size(width = viewportSize.height * imageAspect, height = viewportSize.height)
    } else {
        Size(width = viewportSize.width, height = viewportSize.width / imageAspect)
    }
}

/**
 * Example: that 1066.7x800 base at scale 1.5 is 1600x1200 in a 1000x800 stage, so the pan is
 * limited to ±300 by ±200. At scale 1 it is ±33.3 by 0. Below scale 1 both limits are 0, so the
 * offset is forced to zero.
 */
internal fun clampOffset(bitmap: Bitmap, viewportSize: Size, scale: Float, offset: Offset): Offset {
    val baseSize = coverFitSize(bitmap, viewportSize)
    // The pan may use up the image's overflow on each side and no more, so no empty edge of the
    // stage ever shows; at scale 1 along the fitted side that overflow is zero.
    val maxX = maxOf(0f, (baseSize.width * scale - viewportSize.width) / 2f)
    val maxY = maxOf(0f, (baseSize.height * scale - viewportSize.height) / 2f)
    return Offset(
        x = offset.x.coerceIn(-maxX, maxX),
        y = offset.y.coerceIn(-maxY, maxY),
    )
}

/**
 * One dismissal object is built per handler, outside the gesture loop, and every tap it detects
 * goes through it.
 */
internal fun editorPointerBlock(
    editingField: MutableState<EditableField?>,
    draft: DynamicCardDraft,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingText: MutableState<String>,
): PointerInputEventHandler {
    val dismissal = EditingTapDismissal(editingField, draft, onUpdateDraft, editingText)
    return PointerInputEventHandler {
        with(dismissal) { detectDismissTap() }
    }
}

/**
 * latestDraft is shared with the caller; the gestures read it through a getter, so every step sees
 * the value written by the step before.
 */
internal suspend fun PointerInputScope.imageGestureBlock(
    latestDraft: MutableState<DynamicCardDraft>,
    photo: LoadedPhoto,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingField: MutableState<EditableField?>,
    editingText: MutableState<String>,
) {
    // Each step's result is kept at once, so the next step builds on it even before the screen
    // recomposes.
    val update = { next: DynamicCardDraft ->
        latestDraft.value = next
        onUpdateDraft(next)
    }
    with(PhotoTransformGestures({ latestDraft.value }, photo, update, editingField, editingText)) {
        detectPhotoTransform()
    }
}

internal suspend fun PointerInputScope.photoStageTapBlock(
    editingField: MutableState<EditableField?>,
    draft: DynamicCardDraft,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingText: MutableState<String>,
) {
    // The photo sits above the full-screen dismissal layer, so it ends editing on its own, the
    // same way.
    with(EditingTapDismissal(editingField, draft, onUpdateDraft, editingText)) {
        detectDismissTap()
    }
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
    // The editing and display states share one style, so the line keeps its look when it switches
    // between them.
    val style = TextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        lineHeight = lineHeight,
        textAlign = TextAlign.Center,
        shadow = Shadow(color = shadowColor, offset = Offset(0f, 3f), blurRadius = 12f),
    )
    val frameShape = RoundedCornerShape(14.dp)
    // The frame is brighter while editing, so the line being typed into stands out.
    val frame = Modifier
        .padding(top = topPadding.takeOrElse { 0.dp })
        .border(1.dp, Color.White.copy(alpha = if (isEditing) 0.42f else 0.14f), frameShape)

    if (isEditing) {
        // The requester lives only while the editing branch is composed. It is created anew on
        // each activation.
        val focusRequester = remember { FocusRequester() }
        // The cursor starts at the end of the line, where a correction usually begins.
        var value by remember(field) { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
        BasicTextField(
            value = value,
            onValueChange = {
                value = it
                onValueChange(it.text)
            },
            modifier = frame
                .widthIn(min = 120.dp)
                .focusRequester(focusRequester)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            textStyle = style,
            singleLine = true,
            cursorBrush = SolidColor(color),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onCommit() }),
        )
        // Focus is requested from an effect, after the text field and its focusRequester modifier
        // are attached.
        LaunchedEffect(field) { focusRequester.requestFocus() }
    } else {
        Text(
            text = text.ifEmpty { placeholder },
            modifier = frame
                .combinedClickable(onClick = onActivate, onLongClick = onOpenAdvanced)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            // An empty line shows its placeholder faded, so it reads as a prompt, not as text.
            style = if (text.isEmpty()) style.copy(color = color.copy(alpha = 0.5f)) else style,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

internal fun openInlineEditor(
    draft: DynamicCardDraft,
    advancedEditorField: MutableState<EditableField?>,
    editingText: MutableState<String>,
    editingField: MutableState<EditableField?>,
    field: EditableField,
) {
    // The dialog closes first, so the inline editor and the dialog are never open together.
    advancedEditorField.value = null
    // The text is seeded before the field is set, so the editor never opens on the previous line's
    // text.
    editingText.value = draft.textOf(field)
    editingField.value = field
}

internal fun openAdvancedEditor(
    draft: DynamicCardDraft,
    editingField: MutableState<EditableField?>,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingText: MutableState<String>,
    advancedEditorField: MutableState<EditableField?>,
    field: EditableField,
) {
    // Text typed inline is kept, so the dialog opens on it rather than on the older draft.
    dismissInlineEditing(editingField, draft, onUpdateDraft, editingText, persist = true)
    advancedEditorField.value = field
}

internal fun dismissInlineEditing(
    editingField: MutableState<EditableField?>,
    draft: DynamicCardDraft,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    editingText: MutableState<String>,
    persist: Boolean,
) {
    // Gestures call this on every step, so it must do nothing when no field is being edited.
    val field = editingField.value ?: return
    // Without persist, the typed text is dropped and the draft stays as it was.
    if (persist) {
        onUpdateDraft(draft.withText(field, editingText.value))
    }
    editingField.value = null
}

/**
 * The pill that a commit shows, naming the line that changed.
 */
internal fun EditableField.savedFeedback(): DynamicCardFeedback {
    // The field's placeholder names the line in the message.
    return DynamicCardFeedback(icon = Icons.Rounded.CheckCircle, text = "${placeholder}已更新")
}

private fun DynamicCardDraft.textOf(field: EditableField): String {
    // The when must cover every enum value, so a new field does not compile until both mappings
    // handle it.
    return when (field) {
        EditableField.Title -> title
        EditableField.Subtitle -> subtitle
    }
}

private fun DynamicCardDraft.withText(field: EditableField, text: String): DynamicCardDraft {
    return when (field) {
        EditableField.Title -> copy(title = text)
        EditableField.Subtitle -> copy(subtitle = text)
    }
}

@Composable
internal fun AnimatedVisibilityScope.DynamicCardFeedbackContent(feedback: MutableState<DynamicCardFeedback?>) {
    with(FeedbackPillContent(feedback)) { Content() }
}

@Composable
internal fun FeedbackPill(feedback: DynamicCardFeedback) {
    Row(
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.32f), CircleShape)
            .border(1.dp, Color.White.copy(alpha = 0.18f), CircleShape)
            .padding(horizontal = 16.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = feedback.icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White,
        )
        Text(
            text = feedback.text,
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun DynamicCardEditingHint() {
    Text(
        text = "轻触空白处完成编辑",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        color = Color.White.copy(alpha = 0.62f),
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
