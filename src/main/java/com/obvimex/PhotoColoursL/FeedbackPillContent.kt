/*
 * Shows the current feedback pill inside an AnimatedVisibility block and draws nothing while no
 * feedback is set.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FeedbackPillContent(
    private val feedbackState: MutableState<DynamicCardFeedback?>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Reading the state here lets recomposition follow changes to the feedback.
        val feedback = feedbackState.value

        if (feedback != null) {
            FeedbackPill(feedback)
        }
    }
}
