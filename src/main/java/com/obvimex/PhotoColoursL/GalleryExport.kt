package com.obvimex.PhotoColoursL

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Where saveToGallery writes; the export diagnostics report the same place.
 */
internal val galleryExportTarget: String
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        "MediaStore ${MediaStore.Images.Media.EXTERNAL_CONTENT_URI} (${Environment.DIRECTORY_PICTURES}, scoped storage)"
    } else {
        "MediaStore ${MediaStore.Images.Media.EXTERNAL_CONTENT_URI} (legacy external storage)"
    }

/**
 * Saves the bitmap as a PNG in the gallery's Pictures; false when MediaStore gives no entry or no
 * stream, or writing fails, in which case the half-made entry is removed again.
 */
internal suspend fun saveToGallery(context: Context, bitmap: Bitmap): Boolean = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        // Names are to the second, so two saves in the same second ask for the same display name.
        put(MediaStore.Images.Media.DISPLAY_NAME, "PhotoColours_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // Pending keeps the half-written file out of the gallery until it is complete.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    // With no entry created, there is nothing to clean up.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext false
    val written = runCatching {
        // A missing stream, a false compress and a thrown error all count as a failure. PNG is
        // lossless, so the quality value has no effect.
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
    }.getOrDefault(false)
    if (!written) {
        resolver.delete(uri, null, null)
        return@withContext false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Clearing pending publishes the finished file to the gallery.
        resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
    }
    true
}

/**
 * Draws the dynamic card as the stage lays it out (backdrop, title, subtitle, the photo framed by
 * the draft) for a card of cardWidth x cardHeight screen pixels, at scale times that resolution.
 */
internal fun renderDynamicCardPoster(
    context: Context,
    photo: LoadedPhoto,
    draft: DynamicCardDraft,
    cardWidth: Float,
    cardHeight: Float,
    density: Float,
    fontScale: Float,
    scale: Float,
): Bitmap {
    // Truncated to whole pixels. Example: a 992x1424.5 px card at scale 2 gives 1984x2849.
    val poster = Bitmap.createBitmap((cardWidth * scale).toInt(), (cardHeight * scale).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(poster)
    // Everything below is laid out in screen pixels, as on the stage, and drawn scaled up.
    canvas.scale(scale, scale)
    // 30dp corners, clipped before drawing, so every later draw keeps the rounded outline.
    val corner = 30f * density
    canvas.clipPath(Path().apply { addRoundRect(RectF(0f, 0f, cardWidth, cardHeight), corner, corner, Path.Direction.CW) })
    canvas.drawPaint(
        Paint().apply {
            // The backdrop colours are spread evenly from top to bottom, since no positions are
            // passed.
            shader = LinearGradient(
                0f, 0f, 0f, cardHeight,
                DynamicCardBackdropStyle(photo.ambientColor).cardGradient.map { it.toArgb() }.toIntArray(),
                null,
                Shader.TileMode.CLAMP,
            )
        },
    )

    val fontResolver = createFontFamilyResolver(context)
    // 38dp margins on both sides, as on the stage.
    val textWidth = (cardWidth - 2 * 38f * density).toInt()
    fun textLayout(text: String, family: FontFamily, weight: FontWeight, sizeSp: Float, color: Color, shadow: Color, maxLines: Int): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = fontResolver.resolve(family, weight).value as Typeface
            // sp times font scale times density gives pixels, the same conversion Compose uses on
            // screen.
            textSize = sizeSp * fontScale * density
            this.color = color.toArgb()
            setShadowLayer(6f * density, 0f, 2f * density, shadow.toArgb())
        }
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, textWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }
    val title = textLayout(
        draft.title.ifEmpty { EditableField.Title.placeholder }, draft.fontStyle.titleFamily, FontWeight.Bold,
        draft.titleSize, Color.White.copy(alpha = 0.96f), Color.Black.copy(alpha = 0.18f), 2,
    )
    val subtitle = textLayout(
        draft.subtitle.ifEmpty { EditableField.Subtitle.placeholder }, draft.fontStyle.subtitleFamily, FontWeight.SemiBold,
        max(16f, draft.titleSize * 0.6f), Color.White.copy(alpha = 0.84f), Color.Black.copy(alpha = 0.14f), 1,
    )
    val textLeft = 38f * density
    // As on the stage: a 54dp gap, then each line in its frame with 4dp above and below the text.
    var textTop = (54f + 4f) * density
    canvas.save()
    canvas.translate(textLeft, textTop)
    title.draw(canvas)
    canvas.restore()
    // 4dp below the title, a 6dp gap, then 4dp above the subtitle.
    textTop += title.height + (4f + 6f + 4f) * density
    canvas.save()
    canvas.translate(textLeft, textTop)
    subtitle.draw(canvas)
    canvas.restore()
    textTop += subtitle.height + 4f * density

    // The stage gives the photo 1.28 shares of the height left under the text against 1 share of
    // space above it.
    val stageHeight = (cardHeight - textTop) * 1.28f / 2.28f
    val stageTop = cardHeight - stageHeight
    // Cover fit, then the draft's zoom about the centre and its pan, as on the stage.
    val baseSize = coverFitSize(photo.bitmap, Size(cardWidth, stageHeight))
    val scaledWidth = baseSize.width * draft.imageScale
    val scaledHeight = baseSize.height * draft.imageScale
    val left = (cardWidth - scaledWidth) / 2f + draft.imageOffset.x
    val top = stageTop + (stageHeight - scaledHeight) / 2f + draft.imageOffset.y
    // Keeps a zoomed photo off the text above. The rounded clip still shapes the bottom corners.
    canvas.clipRect(0f, stageTop, cardWidth, cardHeight)
    // Filtering smooths the photo when it is scaled up or down.
    canvas.drawBitmap(photo.bitmap, null, RectF(left, top, left + scaledWidth, top + scaledHeight), Paint(Paint.FILTER_BITMAP_FLAG))
    return poster
}

/**
 * Shows the export diagnostics of the dynamic card before its export; the button continues.
 */
@Composable
internal fun ExportDiagnosticsDialog(
    diagnostics: DynamicCardExportDiagnostics,
    isPreparingExport: Boolean,
    onContinue: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("导出诊断") },
        text = {
            Text(
                text = diagnostics.debugSummary,
                modifier = Modifier.verticalScroll(rememberScrollState()),
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        },
        confirmButton = {
            Button(
                onClick = onContinue,
                enabled = diagnostics.canAttemptExport && !isPreparingExport,
            ) {
                with(ExportButtonLabel(isPreparingExport)) { Content() }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}
