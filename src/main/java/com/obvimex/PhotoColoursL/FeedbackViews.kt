/*
 * Renders a full-screen feedback page: a vertical gradient background holds a scrolling column
 * with a header row (tappable back button and title) and a white card showing a short instruction
 * and the contact address. The only behaviour passed in is onBack, called when the circular back
 * surface is tapped, and the page keeps no state of its own beyond its scroll position.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvimex.PhotoColoursL.ui.theme.Mist

/**
 * Shown as plain Text in the card, and nothing on this page opens a mail client with it.
 */
private const val FEEDBACK_EMAIL = "feedback@mail.example"

@Composable
fun FeedbackPage(onBack: () -> Unit) {
    // One value sets both the outer padding and the gap between the column's children, so the 18
    // dp edges and 18 dp gaps change together.
    val spacing = 18f
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Mist, Color(0xFFE9EEF5)),
                ),
            ),
    ) {
        // The inset padding comes before verticalScroll, so the system bars stay clear of the
        // scroll viewport, while the padding after it applies inside the scrolling area and
        // scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.dp, vertical = spacing.dp),
            verticalArrangement = Arrangement.spacedBy(spacing.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Because clickable is on the surface itself, a tap anywhere on the circle, not
                // only on the icon, calls onBack.
                Surface(
                    modifier = Modifier.clickable(onClick = onBack),
                    shape = CircleShape,
                    color = Color.White.copy(alpha = 0.86f),
                ) {
                    backArrowIcon()
                }
                // The spacer has no size of its own, so 6 dp of horizontal padding on each side
                // leaves a 12 dp gap between the button and the title.
                Spacer(modifier = Modifier.padding(horizontal = 6.dp))
                // The title reads "User feedback".
                Text(
                    "用户反馈",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    color = Color(0xFF1E2432),
                )
            }

            Surface(
                shape = RoundedCornerShape(28.dp),
                color = Color.White.copy(alpha = 0.9f),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // This line asks users to email questions and suggestions to the developer,
                    // and spacedBy(10.dp) puts 10 dp between it and the address below.
                    Text(
                        text = "问题与建议请发送邮件至开发者邮箱，我们会认真阅读每一条反馈。",
                        color = Color(0xFF5F687B),
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                    )
                    Text(
                        text = FEEDBACK_EMAIL,
                        color = Color(0xFF1E2432),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
