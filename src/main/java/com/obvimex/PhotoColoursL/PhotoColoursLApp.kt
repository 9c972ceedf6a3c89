package com.obvimex.PhotoColoursL

import androidx.compose.runtime.Composable

// PLACEHOLDER: replaced by the app work (issue 4).
@Composable
fun PhotoColoursLApp() {
}
