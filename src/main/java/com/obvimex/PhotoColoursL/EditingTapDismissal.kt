/*
 * Ends inline text editing when the user taps, saving the typed text by calling
 * dismissInlineEditing with persist set to true.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EditingTapDismissal(
    private val editingField: MutableState<EditableField?>,
    private val draft: DynamicCardDraft,
    private val onUpdateDraft: (DynamicCardDraft) -> Unit,
    private val editingText: MutableState<String>
) {
    /**
     * This must be called from a pointerInput block. detectTapGestures keeps suspending and
     * handles every tap until that block is cancelled. The draft used is always the one given at
     * construction.
     */
    suspend fun PointerInputScope.detectDismissTap() {
        detectTapGestures(
            onTap = {
                dismissInlineEditing(editingField, draft, onUpdateDraft, editingText, persist = true)
            }
        )
    }
}
