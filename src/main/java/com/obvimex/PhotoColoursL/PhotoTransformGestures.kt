/*
 * Turns pinch and drag gestures on the photo into updates of the draft's scale and offset, and
 * ends any inline edit first. Each gesture step reads the latest draft, clamps the new values and
 * hands a copy of the draft to onUpdateDraft.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PhotoTransformGestures(
    private val currentDraft: () -> DynamicCardDraft,
    private val photo: LoadedPhoto,
    private val onUpdateDraft: (DynamicCardDraft) -> Unit,
    private val editingField: MutableState<EditableField?>,
    private val editingText: MutableState<String>
) {
    suspend fun PointerInputScope.detectPhotoTransform() {
        detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
            // Read at every step: the handler lives through the whole gesture while the draft
            // changes under it.
            val draft = currentDraft()
            dismissInlineEditing(editingField, draft, onUpdateDraft, editingText, persist = true)
            // Zoom multiplies the current scale, and the result is held between 1 and 3.2. For
            // example, a scale of 2.5 with a zoom of 1.5 gives 3.75, which is cut to 3.2.
            val nextScale = (draft.imageScale * zoom).coerceIn(1f, 3.2f)
            // The offset is clamped against the scale just computed, using this pointer area's
            // current size as the viewport.
            val nextOffset = clampOffset(
                bitmap = photo.bitmap,
                viewportSize = Size(size.width.toFloat(), size.height.toFloat()),
                scale = nextScale,
                offset = draft.imageOffset + pan
            )
            onUpdateDraft(
                draft.copy(
                    imageScale = nextScale,
                    imageOffset = nextOffset
                )
            )
        }
    }
}
