/*
 * Stores whether the user has accepted the legal terms and renders the consent dialog and the
 * document pages it links to. hasAcceptedLegal and setAcceptedLegal read and write a single
 * boolean in a private SharedPreferences file. LegalConsentDialog only reports choices through its
 * callbacks: opening a document, agreeing or disagreeing. What happens next, such as saving
 * acceptance or leaving the app, is up to the caller. LegalDocumentPage gets its numbered sections
 * from legalSections for the given LegalDocumentType. findActivity walks a Context's wrapper chain
 * to reach the hosting Activity.
 */
package com.obvimex.PhotoColoursL

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvimex.PhotoColoursL.ui.theme.Mist

/**
 * Both the read and the write use this file name together with KEY_ACCEPTED, so they always
 * address the same stored value.
 */
private const val LEGAL_PREFS = "photo_colours_legal"

/**
 * Renaming this key leaves any value stored under the old name unread, so hasAcceptedLegal falls
 * back to false and the user is asked again.
 */
private const val KEY_ACCEPTED = "accepted_v1"

/**
 * Returns the stored flag, or false when nothing has been written yet, for example on a first
 * launch or after app data is cleared.
 */
fun hasAcceptedLegal(context: Context): Boolean {
    return context.getSharedPreferences(LEGAL_PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_ACCEPTED, false)
}

/**
 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
 * later hasAcceptedLegal call in the same process already sees the new value. Passing false stores
 * an explicit false rather than removing the key.
 */
fun setAcceptedLegal(context: Context, accepted: Boolean) {
    context.getSharedPreferences(LEGAL_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_ACCEPTED, accepted)
        .apply()
}

/**
 * Unwraps baseContext step by step until an Activity is found. A ContextThemeWrapper around an
 * Activity fails the first check, then moves to its base, which is the Activity, and returns it. A
 * chain that ends without an Activity, such as the application context, leaves the loop and
 * returns null.
 */
fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Stateless consent card. It neither stores acceptance nor exits; each button or chip only invokes
 * the matching callback.
 */
@Composable
fun LegalConsentDialog(
    onOpenDocument: (LegalDocumentType) -> Unit,
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
) {
    // The background comes before safeDrawingPadding, so the 16% black scrim also covers the
    // system bar areas. The insets and the extra 20dp/24dp padding keep the card itself clear of
    // them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.16f))
            .safeDrawingPadding()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn before fillMaxWidth caps the card at 420dp on wide screens while still filling
        // narrower ones, less the 20dp side padding.
        Surface(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(34.dp),
            color = Color.White.copy(alpha = 0.96f),
            shadowElevation = 22.dp,
        ) {
            // spacedBy(18.dp) puts a fixed 18dp gap between each pair of children: title,
            // description, chip row, note and button row.
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 26.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Text(
                    text = "欢迎使用 PhotoColours多彩照片",
                    color = Color(0xFF202633),
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                )
                Text(
                    text = "为保障你的知情权，请先阅读并同意《用户协议》和《隐私政策》。同意后你才可以继续使用照片导入、颜色提取、卡片生成与保存导出等功能。",
                    color = Color(0xFF5F687B),
                    fontSize = 14.sp,
                    lineHeight = 23.sp,
                )

                // Both chips use weight(1f), so they split the width left after the 12dp gap
                // equally, whatever their title lengths.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each chip passes its own document type, letting one onOpenDocument callback
                    // serve both links.
                    LegalLinkChip(
                        title = "查看用户协议",
                        modifier = Modifier.weight(1f),
                        onClick = { onOpenDocument(LegalDocumentType.UserAgreement) },
                    )
                    LegalLinkChip(
                        title = "查看隐私政策",
                        modifier = Modifier.weight(1f),
                        onClick = { onOpenDocument(LegalDocumentType.PrivacyPolicy) },
                    )
                }

                // This note only describes the intended outcome; any exit has to come from the
                // onDisagree callback.
                Text(
                    text = "如果你点击“不同意”，应用将退出且不会继续提供任何功能页面。",
                    color = Color(0xFF8B94A7),
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Equal weights and a fixed 50dp height give both buttons the same size,
                    // matching the 50dp chips above.
                    Button(
                        onClick = onDisagree,
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFF0F2F7),
                            contentColor = Color(0xFF414A5D),
                        ),
                    ) {
                        Text("我不同意")
                    }
                    Button(
                        onClick = onAgree,
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF556F60),
                            contentColor = Color.White,
                        ),
                    ) {
                        Text("同意并继续")
                    }
                }
            }
        }
    }
}

/**
 * The caller's modifier comes first and clickable is appended to it, so a weight passed by the row
 * still applies and the click area covers the whole rounded surface.
 */
@Composable
private fun LegalLinkChip(
    title: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFFF6F7FA),
    ) {
        // fillMaxWidth within the weighted slot plus a fixed 50dp height keeps every chip the same
        // size; the 14dp text padding makes long titles wrap inside the chip instead of reaching
        // its edges.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 14.dp),
                color = Color(0xFF3F4C65),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Full-screen, scrollable view of one legal document. It keeps no state of its own, and onBack is
 * the only way out it offers.
 */
@Composable
fun LegalDocumentPage(
    type: LegalDocumentType,
    onBack: () -> Unit,
) {
    // Rebuilt on every recomposition; legalSections just creates a small list from constant
    // strings.
    val sections = legalSections(type)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Mist, Color(0xFFE9EEF5)),
                ),
            ),
    ) {
        // The status and navigation bar padding is applied before verticalScroll, so the scrolling
        // area stays between the bars. The 18dp padding after it belongs to the scrolled content
        // and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 48dp circular surface is the whole back target; clicking anywhere on it
                // calls onBack.
                Surface(
                    modifier = Modifier.clickable(onClick = onBack),
                    shape = CircleShape,
                    color = Color.White.copy(alpha = 0.86f),
                ) {
                    Box(
                        modifier = Modifier.size(48.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = "返回",
                            tint = Color(0xFF222222),
                        )
                    }
                }
                // Sits between the back button and the title, adding 6dp on each side and so 12dp
                // of horizontal space between them.
                Spacer(modifier = Modifier.padding(horizontal = 6.dp))
                Text(
                    text = type.title,
                    color = Color(0xFF1E2432),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                )
            }

            Surface(
                shape = RoundedCornerShape(28.dp),
                color = Color.White.copy(alpha = 0.90f),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    Text(
                        text = "更新日期：2026年4月22日",
                        color = Color(0xFF7B8498),
                        fontSize = 12.sp,
                    )
                    // Sections appear in list order, each as a heading over its body with an 8dp
                    // gap; an empty list would leave only the date line and the closing note.
                    sections.forEach { section ->
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = section.heading,
                                color = Color(0xFF273047),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                text = section.body,
                                color = Color(0xFF586173),
                                fontSize = 14.sp,
                                lineHeight = 22.sp,
                            )
                        }
                    }
                    // Shown under both document types, after the last section.
                    Text(
                        text = "如你继续点击“同意并继续”，即表示你已阅读、理解并接受以上内容。",
                        color = Color(0xFF7A8496),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Start,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }
}

/**
 * Because this when is used as an expression over an enum, it must cover every LegalDocumentType
 * value, so adding a type will not compile until a branch is added here. The numbers are part of
 * the heading strings, so inserting or reordering sections means renumbering them by hand.
 */
private fun legalSections(type: LegalDocumentType): List<LegalSection> = when (type) {
    LegalDocumentType.UserAgreement -> listOf(
        LegalSection(
            heading = "1. 服务内容",
            body = "PhotoColours多彩照片 为你提供照片色盘提取、卡片排版、文字编辑以及图片保存导出等功能。应用不提供社交发布、账号登录或云同步服务。",
        ),
        LegalSection(
            heading = "2. 使用规则",
            body = "你应确保导入、编辑和导出的照片内容具有合法来源，不得利用本应用处理侵犯他人肖像权、著作权、隐私权或其他合法权益的内容。",
        ),
        LegalSection(
            heading = "3. 功能边界",
            body = "应用会根据你手动选择的照片生成色盘或卡片作品。颜色提取、文字布局、背景推导等结果属于工具处理效果，不构成任何专业保证。",
        ),
        LegalSection(
            heading = "4. 导出与存储",
            body = "当你使用保存导出功能时，应用会在获得系统授权后将生成结果写入本机相册。导出后的内容由你自行管理与承担后续使用责任。",
        ),
        LegalSection(
            heading = "5. 权利归属",
            body = "原始照片及你基于照片生成的内容权利归属以相关法律规定和原始素材授权情况为准。应用本身仅提供本地处理工具，不主张取得你的照片权利。",
        ),
        LegalSection(
            heading = "6. 协议变更与终止",
            body = "若后续应用功能、权限或处理方式发生明显变化，我们可能更新本协议。更新后首次进入应用时，你可以重新查看并决定是否继续使用。",
        ),
    )

    // The privacy policy has seven sections, against six for the user agreement; both lists are
    // built fresh on each call.
    LegalDocumentType.PrivacyPolicy -> listOf(
        LegalSection(
            heading = "1. 开发者信息与联系方式",
            body = "本应用 PhotoColours多彩照片 的开发者为示例工作室。如你对本隐私政策或个人信息保护相关事宜有疑问、意见或建议，可通过以下方式联系我们：privacy@mail.example。",
        ),
        LegalSection(
            heading = "2. 我们处理的信息",
            body = "本应用仅在你主动选择照片时处理相关数据，包括照片像素内容、照片中可读取的拍摄时间、位置信息以及动态照片附带的本地元数据。",
        ),
        LegalSection(
            heading = "3. 处理目的",
            body = "这些信息仅用于完成照片色盘提取、背景色计算、卡片文案默认值生成、构图预览以及最终图片导出，不用于画像分析或广告推荐。",
        ),
        LegalSection(
            heading = "4. 权限与本地保存",
            body = "应用会在系统授权后访问你选择的照片，并在你触发导出时把生成结果保存到本机相册。除你主动保存的结果外，应用不向远程服务器上传照片。",
        ),
        LegalSection(
            heading = "5. 数据传输说明",
            body = "PhotoColours多彩照片 当前不提供账号系统、云端备份或联网图片处理能力。照片分析、颜色提取和卡片渲染均在设备本地完成。",
        ),
        LegalSection(
            heading = "6. 缓存与临时文件",
            body = "为完成图片读取、预览或动态照片解析，应用可能在设备缓存目录临时生成中间文件。这些临时文件仅用于本地处理，不会作为长期个人资料保存。",
        ),
        LegalSection(
            heading = "7. 你的选择权",
            body = "你可以拒绝授予照片访问或保存权限；拒绝后，相应功能可能无法使用。你也可以删除应用、清理缓存或删除已导出的结果来停止后续本地保留。",
        ),
    )
}
