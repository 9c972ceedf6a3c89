/*
 * Draws the text of the export button from a single flag. It shows an "exporting..." label while
 * isPreparingExport is true and a "continue export" label otherwise.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ExportButtonLabel(
    private val isPreparingExport: Boolean
) {
    /**
     * The RowScope receiver means this runs inside a Row, such as a button's content slot. Because
     * the flag is fixed per instance, a new instance is needed to show a change.
     */
    @Composable
    fun RowScope.Content() {
        Text(
            text = if (isPreparingExport) "导出中..." else "继续导出",
            modifier = Modifier.padding(vertical = 4.dp),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
