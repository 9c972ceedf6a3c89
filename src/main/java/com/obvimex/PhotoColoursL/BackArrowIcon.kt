package com.obvimex.PhotoColoursL

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBackIos
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Back arrow icon shown in the settings screens
internal val backArrowIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBackIos,
        contentDescription = null,
        modifier = Modifier.padding(11.dp),
        tint = Color(0xFF30384A)
    )
}
