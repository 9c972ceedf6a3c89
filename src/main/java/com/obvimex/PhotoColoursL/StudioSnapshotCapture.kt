/*
 * Asks PaletteExtractor for a palette snapshot of the photo, framed by the stage size and the
 * draft's scale and offset, with a count of 6.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize

internal class StudioSnapshotCapture(
    private val photo: LoadedPhoto,
    private val draft: DynamicCardDraft,
    private val photoStageSize: MutableState<IntSize>
) {
    /**
     * The stage size is read at call time, but the draft is always the one given at construction.
     */
    suspend fun capture(): PaletteSnapshot {
        return PaletteExtractor.extractViewportSnapshot(
            bitmap = photo.bitmap,
            viewportSize = photoStageSize.value.let { Size(it.width.toFloat(), it.height.toFloat()) },
            scale = draft.imageScale,
            offset = draft.imageOffset,
            count = 6
        )
    }
}
