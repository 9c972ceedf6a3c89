/*
 * Builds the settings screen as stateless Compose UI: SettingsPage takes the current CreationMode
 * and a set of callbacks, and reports every tap back through those callbacks without keeping any
 * state of its own. The page stacks a header with a close button, a HeroSettingsCard that shows
 * the selected mode, two ModeCards for choosing a mode, read-only SettingsInfoCards, and
 * SettingsLinkCards that open legal documents or feedback. Because the selection is only compared,
 * never stored, the highlight moves only after the caller passes a new selectedMode back in.
 * StackedPaletteMark is a standalone decorative mark that this page does not use.
 */
package com.obvimex.PhotoColoursL

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardIos
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvimex.PhotoColoursL.ui.theme.Ink
import com.obvimex.PhotoColoursL.ui.theme.Mist
import com.obvimex.PhotoColoursL.ui.theme.Moss
import com.obvimex.PhotoColoursL.ui.theme.Sand

/**
 * Every interaction is reported to the caller: mode taps go to onModeSelected, legal rows go to
 * onOpenLegalDocument with their document type, the feedback row goes to onOpenFeedback, and the
 * close button goes to onDismiss.
 */
@Composable
fun SettingsPage(
    selectedMode: CreationMode,
    onModeSelected: (CreationMode) -> Unit,
    onOpenLegalDocument: (LegalDocumentType) -> Unit,
    onOpenFeedback: () -> Unit,
    onDismiss: () -> Unit
) {
    // The outer Box fills the whole screen with the Mist background, so no other color shows
    // behind the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Mist)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Mist
        ) {
            // The system bar padding comes before verticalScroll, so the scroll viewport stays
            // inside the status and navigation bars. The 16/18 dp padding comes after it, so it is
            // applied to the scrolled content and scrolls away with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = "创作模式",
                            color = Ink,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif
                        )
                        Text(
                            text = "点一下就直接进入照片色盘或灵动卡片的功能页面。",
                            color = Color(0xFF677083),
                            fontSize = 14.sp
                        )
                    }

                    // The weighted Spacer takes all the width the title column leaves over, which
                    // pushes the close button to the trailing edge of the header.
                    Spacer(modifier = Modifier.weight(1f))

                    // The circular button is half-transparent white over Mist, and tapping it only
                    // calls onDismiss; any navigation happens in the caller.
                    Surface(
                        modifier = Modifier.clickable(onClick = onDismiss),
                        shape = CircleShape,
                        color = Color.White.copy(alpha = 0.82f)
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = "关闭设置页",
                            modifier = Modifier
                                .padding(12.dp)
                                .size(18.dp),
                            tint = Color(0xFF4A372D)
                        )
                    }
                }

                // The hero card receives the same selectedMode as the mode cards, so both always
                // show the same mode.
                HeroSettingsCard(selectedMode = selectedMode)

                Text(
                    text = "创作模式",
                    color = Color(0xFF6E778A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // Each ModeCard works out its selected flag by comparing its own mode with
                // selectedMode, so at most one card is highlighted. A tap only reports the mode,
                // and the card looks unchanged until the caller recomposes with the new value.
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    ModeCard(
                        icon = Icons.Rounded.Photo,
                        eyebrow = "主色提取",
                        title = "照片色盘",
                        subtitle = "从一张照片里提取 6 个主色，自动生成通透的色盘展示与保存图。",
                        selected = selectedMode == CreationMode.VitreousPalette,
                        accent = listOf(Color(0xFF94B58E), Color(0xFF5C7B67)),
                        onClick = { onModeSelected(CreationMode.VitreousPalette) }
                    )

                    ModeCard(
                        icon = Icons.Rounded.Tune,
                        eyebrow = "实况玩法",
                        title = "灵动卡片",
                        subtitle = "自动识别普通照片或实况照片，生成可播放、可编辑、可导出的卡片作品。",
                        selected = selectedMode == CreationMode.DynamicCard,
                        accent = listOf(Sand, Color(0xFF857163)),
                        onClick = { onModeSelected(CreationMode.DynamicCard) }
                    )
                }

                Text(
                    text = "使用提示",
                    color = Color(0xFF6E778A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // The icon keys passed here are plain strings; the cards display only the title
                // and detail text.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SettingsInfoCard(
                        icon = "arrow",
                        title = "拖拽调整构图",
                        detail = "在预览中拖动或双指缩放照片，背景颜色会跟随当前主体同步变化。"
                    )
                    SettingsInfoCard(
                        icon = "text",
                        title = "直接编辑文字",
                        detail = "点按地点或时间即可直接修改，不需要跳出复杂的编辑页。"
                    )
                    SettingsInfoCard(
                        icon = "save",
                        title = "一键保存成品",
                        detail = "照片色盘会保存当前展示图；动态卡片会导出高分辨率海报。"
                    )
                }

                Text(
                    text = "协议与隐私",
                    color = Color(0xFF6E778A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // Each link card hands a fixed LegalDocumentType to onOpenLegalDocument, so the
                // caller decides how each document is shown.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SettingsLinkCard(
                        title = "用户协议",
                        detail = "查看 PhotoColours多彩照片 的使用规则、服务边界与导出责任说明。",
                        onClick = { onOpenLegalDocument(LegalDocumentType.UserAgreement) }
                    )
                    SettingsLinkCard(
                        title = "隐私政策",
                        detail = "查看照片读取、本地处理、相册保存与权限使用说明。",
                        onClick = { onOpenLegalDocument(LegalDocumentType.PrivacyPolicy) }
                    )
                }

                Text(
                    text = "联系与反馈",
                    color = Color(0xFF6E778A),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // onOpenFeedback is passed straight through as the click handler, with no
                    // argument.
                    SettingsLinkCard(
                        title = "用户反馈",
                        detail = "查看反馈邮箱，问题建议可发送至开发者邮箱。",
                        onClick = onOpenFeedback
                    )
                }
            }
        }
    }
}

/**
 * Shows a mode badge, the mode's title and the mode's subtitle. The title and subtitle come from
 * the selectedMode properties, so they change with the mode without any branching here.
 */
@Composable
fun HeroSettingsCard(
    selectedMode: CreationMode
) {
    Surface(
        shape = RoundedCornerShape(30.dp),
        color = Color.White.copy(alpha = 0.86f)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "当前默认",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.72f))
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    color = Color(0xFF7B8496),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )

                Spacer(modifier = Modifier.weight(1f))

                // The badge text and its gradient both test only for DynamicCard. VitreousPalette,
                // and any other mode, falls to the else branch, which gives the palette label and
                // the green gradient.
                Text(
                    text = if (selectedMode == CreationMode.DynamicCard) "动态" else "色盘",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                colors = if (selectedMode == CreationMode.DynamicCard) {
                                    listOf(Color(0xFFBDA58C), Color(0xFF7A685D))
                                } else {
                                    listOf(Color(0xFF8DAE86), Color(0xFF5E7A67))
                                }
                            )
                        )
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Text(
                text = selectedMode.title,
                color = Color(0xFF1E2432),
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif
            )
            Text(
                text = selectedMode.subtitle,
                color = Color(0xFF647085),
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
        }
    }
}

/**
 * The accent list must not be empty, because accent.last() throws on an empty list. It should hold
 * at least two colors, because a linear gradient built without stops needs two; both callers pass
 * exactly two.
 */
@Composable
fun ModeCard(
    icon: ImageVector,
    eyebrow: String,
    title: String,
    subtitle: String,
    selected: Boolean,
    accent: List<Color>,
    onClick: () -> Unit
) {
    // The whole card is the tap target. Unselected cards draw a transparent border, and selected
    // ones outline in the last accent color at 36% alpha.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(28.dp),
        color = Color.White.copy(alpha = 0.88f),
        border = BorderStroke(
            width = 1.dp,
            color = if (selected) accent.last().copy(alpha = 0.36f) else Color.Transparent
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 60 dp tile filled with the accent gradient holds a white icon. The icon has a null
            // contentDescription, so accessibility services treat it as decoration.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Brush.linearGradient(accent)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }

            // The weighted text column takes the width left over after the icon tile and the
            // indicator, so long subtitles wrap instead of pushing the indicator off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = eyebrow,
                    color = Color(0xFF8892A4),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = title,
                    color = Ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = subtitle,
                    color = Color(0xFF657084),
                    fontSize = 13.5.sp,
                    lineHeight = 20.sp
                )
            }

            // Selection is shown only by this 28 dp indicator and the border. Selected cards get a
            // filled accent circle with a white tune icon and no outline; unselected ones get a
            // light grey circle with a grey border and an arrow.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(
                        if (selected) {
                            accent.last()
                        } else {
                            Color(0xFFF1F3F6)
                        }
                    )
                    .border(
                        width = 1.dp,
                        color = if (selected) Color.Transparent else Color(0xFFD6DBE3),
                        shape = CircleShape
                    )
            ) {
                Icon(
                    imageVector = if (selected) Icons.Rounded.Tune else Icons.AutoMirrored.Rounded.ArrowForwardIos,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(16.dp),
                    tint = if (selected) Color.White else Color(0xFF8C97AA)
                )
            }
        }
    }
}

/**
 * A non-clickable card that shows a title with a smaller detail line under it.
 */
@Composable
fun SettingsInfoCard(
    icon: String,
    title: String,
    detail: String
) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Color.White.copy(alpha = 0.84f)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                color = Color(0xFF263040),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )

            Text(
                text = detail,
                color = Color(0xFF657084),
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
        }
    }
}

/**
 * The whole card is clickable and calls onClick. Every link card shows the same fixed glyph in its
 * badge and a trailing arrow, so rows differ only by their title and detail text.
 */
@Composable
fun SettingsLinkCard(
    title: String,
    detail: String,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(24.dp),
        color = Color.White.copy(alpha = 0.84f)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        Brush.linearGradient(
                            colors = listOf(Color(0xFFEEF2D8), Color(0xFFC8D1A2))
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "文",
                    color = Color(0xFF4E5A43),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = title,
                    color = Color(0xFF263040),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = detail,
                    color = Color(0xFF657084),
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }

            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowForwardIos,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(0xFF8C97AA)
            )
        }
    }
}

/**
 * Three 58×90 dp pills are centered in a 74×120 box. RoundedCornerShape(50) rounds the corners by
 * half of the 58 dp short side, which is 29 dp, giving fully round ends. The offsets of −14, 0 and
 * +14 dp make the pills overlap into a stack 90 + 28 = 118 dp tall, which fits in the 120 dp box.
 * Later children draw on top, so the darkest pill, at the bottom, covers the two above it.
 */
@Composable
fun StackedPaletteMark(
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied before the fixed size, so the caller can add padding or
    // alignment but the mark still measures 74×120 dp.
    Box(modifier = modifier.size(74.dp, 120.dp)) {
        Box(
            modifier = Modifier
                .size(58.dp, 90.dp)
                .offset(y = (-14).dp)
                .clip(RoundedCornerShape(50))
                .background(Color(0xFFC9D69B))
                .align(Alignment.Center)
        )
        Box(
            modifier = Modifier
                .size(58.dp, 90.dp)
                .clip(RoundedCornerShape(50))
                .background(Moss)
                .align(Alignment.Center)
        )
        Box(
            modifier = Modifier
                .size(58.dp, 90.dp)
                .offset(y = 14.dp)
                .clip(RoundedCornerShape(50))
                .background(Color(0xFF4A6453))
                .align(Alignment.Center)
        )
    }
}
