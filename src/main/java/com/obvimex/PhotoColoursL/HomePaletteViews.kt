/*
 * Draws the home screen of the colour app: a full-screen background, an empty state for picking a
 * photo, and a loaded state with a top bar over either a dynamic card editor or a photo palette
 * card. AppBackground picks its gradient from the mode, whether a photo exists, the extracted
 * swatches and an optional colour. In DynamicCard mode with a photo it layers a static backdrop;
 * otherwise it animates three blurred circles. User actions are not handled here but passed up
 * through the callback parameters. LoadedStateView records the palette card into a caller-owned
 * GraphicsLayer on every draw, so the caller can export what is on screen.
 */
package com.obvimex.PhotoColoursL

import android.graphics.Bitmap
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.HourglassEmpty
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvimex.PhotoColoursL.ui.theme.Olive

// Home screen composables: animated background, empty and loaded states, top bar, buttons and palette cards.
@Composable
fun AppBackground(
    selectedMode: CreationMode,
    hasPhoto: Boolean,
    swatches: List<PaletteSwatch>,
    color: Color?,
) {
    // The inputs that pick the gradient are also the remember keys, so the list is rebuilt only
    // when one of them changes. With a photo but no swatches, the non-DynamicCard case falls
    // through to the fixed green palette.
    val colors = remember(selectedMode, hasPhoto, swatches, color) {
        when {
            // This must be checked before the swatch case, because a DynamicCard photo uses its
            // own backdrop gradient even when swatches exist. The fallback order is the explicit
            // color, then the first swatch, then a fixed tone.
            selectedMode == CreationMode.DynamicCard && hasPhoto -> DynamicCardBackdropStyle(
                color ?: swatches.firstOrNull()?.color ?: Color(0xFFC8B29A),
            ).pageGradient
            // A photo with at least one swatch tints the background from the first three swatch
            // colours.
            hasPhoto && swatches.isNotEmpty() -> {
                // Missing swatches repeat the previous colour, so one swatch gives c0 = c1 = c2.
                // The literal fallback for c0 cannot be reached here, because this branch requires
                // a non-empty list.
                val c0 = swatches.getOrNull(0)?.color ?: Color(0xFFD39A67)
                val c1 = swatches.getOrNull(1)?.color ?: c0
                val c2 = swatches.getOrNull(2)?.color ?: c1
                // Each colour is passed through blendWith with white or black by a small fraction
                // (0.26, 0.08, 0.12), keeping the gradient close to the swatch hues.
                listOf(
                    c0.blendWith(Color.White, 0.26f),
                    c1.blendWith(Color.Black, 0.08f),
                    c2.blendWith(Color.White, 0.12f),
                )
            }
            else -> listOf(
                Olive,
                Color(0xFF7DA07A),
                Color(0xFF70906A),
            )
        }
    }

    // This uses the same condition and the same fallback colour as the first branch of colors, so
    // backdropStyle.pageGradient and colors agree for a DynamicCard photo.
    val backdropStyle = remember(selectedMode, hasPhoto, swatches, color) {
        // A null style is how the layout below tells the static DynamicCard backdrop apart from
        // the animated one.
        if (selectedMode == CreationMode.DynamicCard && hasPhoto) {
            DynamicCardBackdropStyle(color ?: swatches.firstOrNull()?.color ?: Color(0xFFC8B29A))
        } else {
            null
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The extra null check lets backdropStyle be smart-cast to non-null for chromeShade below.
        // Given how backdropStyle is built, it is non-null whenever the first two conditions hold.
        if (selectedMode == CreationMode.DynamicCard && hasPhoto && backdropStyle != null) {
            // Base layer: the backdrop's pageGradient, which is the colors list from the first
            // when branch, drawn top to bottom.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(colors)),
            )
            // Faint left-to-right wash, from 6% white to 4% black, drawn over the base gradient.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.06f),
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.04f),
                            ),
                        ),
                    ),
            )
            // Second wash, ending in the style's chromeShade at only 3% alpha.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.05f),
                                Color.Transparent,
                                backdropStyle.chromeShade.copy(alpha = 0.03f),
                            ),
                        ),
                    ),
            )
        } else {
            // Only this branch creates the transition, so the circles animate only while the
            // screen is not a DynamicCard photo.
            val transition = rememberInfiniteTransition(label = "background")
            // Swings from -1 to 1 and back, 5000 ms each way, so a full cycle takes 10 s.
            val driftA by transition.animateFloat(
                initialValue = -1f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(5000, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "driftA",
            )
            // Runs the opposite way with 6400 ms legs (a 12.8 s cycle). The two cycles realign
            // only after 320 s, so the circles do not move in a visibly repeating lockstep.
            val driftB by transition.animateFloat(
                initialValue = 1f,
                targetValue = -1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(6400, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "driftB",
            )
            // A linear gradient with default bounds runs from the top-left to the bottom-right
            // corner.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.linearGradient(colors)),
            )
            // Top-left circle. Its x offset ranges over -142..-98 dp and its y offset over
            // -278..-242 dp, for example x = -142 when driftA = -1. Most of the 280 dp circle sits
            // above and left of the screen, so mainly its blur shows.
            Box(
                modifier = Modifier
                    .size(280.dp)
                    .offset(x = (-120 + 22 * driftA).dp, y = (-260 + 18 * driftB).dp)
                    .align(Alignment.TopStart)
                    // Before the clip and the fill, so that the blur takes the circle they draw.
                    .blur(40.dp)
                    .clip(CircleShape)
                    .background(colors.first().copy(alpha = 0.22f)),
            )
            // Top-right circle, moved by driftB horizontally and driftA vertically: x spans
            // 132..168 dp and y spans -156..-124 dp.
            Box(
                modifier = Modifier
                    .size(320.dp)
                    .offset(x = (150 + 18 * driftB).dp, y = (-140 + 16 * driftA).dp)
                    .align(Alignment.TopEnd)
                    .blur(48.dp)
                    .clip(CircleShape)
                    .background((colors.getOrElse(1) { colors.first() }).copy(alpha = 0.16f)),
            )
            // Bottom circle, pushed down 304..336 dp from its bottom-centred spot. Only the top
            // edge of the 340 dp circle and its blur reach into view.
            Box(
                modifier = Modifier
                    .size(340.dp)
                    .offset(x = (20 * driftA).dp, y = (320 + 16 * driftB).dp)
                    .align(Alignment.BottomCenter)
                    .blur(52.dp)
                    .clip(CircleShape)
                    .background((colors.getOrElse(2) { colors.first() }).copy(alpha = 0.18f)),
            )
        }
    }
}

/**
 * Shown before a photo is loaded. The big circle starts a photo pick, and the corner button opens
 * settings.
 */
@Composable
fun EmptyStateView(
    selectedMode: CreationMode,
    isExtracting: Boolean,
    onPickPhoto: () -> Unit,
    onOpenSettings: () -> Unit,
    topInset: Dp,
) {
    val transition = rememberInfiniteTransition(label = "empty")
    // Pulses between 0.98 and 1.04, with 3200 ms per leg, and drives the mark's scale.
    val breathing by transition.animateFloat(
        initialValue = 0.98f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(3200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breathing",
    )

    Box(modifier = Modifier.fillMaxSize()) {
        // The Box is not inset for the status bar, so topInset is added to the top padding to keep
        // the button below it.
        IconCircleButton(
            onClick = onOpenSettings,
            icon = Icons.Rounded.Tune,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = topInset + 14.dp, end = 14.dp),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StackedPaletteMark(
                modifier = Modifier.graphicsLayer {
                    scaleX = breathing
                    scaleY = breathing
                    // The tilt does not ease. It flips between -2.5 and 2.5 degrees as the scale
                    // crosses 1, so a scale of 1.01 gives -2.5.
                    rotationZ = if (breathing > 1f) -2.5f else 2.5f
                },
            )

            Spacer(Modifier.height(18.dp))

            Text(
                text = selectedMode.title,
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
                lineHeight = 38.sp,
            )

            Spacer(Modifier.height(12.dp))

            Text(
                text = selectedMode.subtitle,
                modifier = Modifier.width(280.dp),
                color = Color.White.copy(alpha = 0.74f),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )

            Spacer(Modifier.height(26.dp))

            // Picking is disabled while extraction runs, so taps cannot start a second extraction.
            // The icon below switches to an hourglass at the same time.
            Box(
                modifier = Modifier
                    .size(124.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.16f))
                    .border(
                        BorderStroke(1.2f.dp, Color.White.copy(alpha = 0.34f)),
                        CircleShape,
                    )
                    .clickable(enabled = !isExtracting, onClick = onPickPhoto),
                contentAlignment = Alignment.Center,
            ) {
                if (isExtracting) {
                    Icon(
                        imageVector = Icons.Rounded.HourglassEmpty,
                        contentDescription = null,
                        modifier = Modifier.size(34.dp),
                        tint = Color.White,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Rounded.Add,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Shown once a photo is loaded. The mode decides whether the editable dynamic card or the palette
 * card fills the space under the top bar.
 */
@Composable
internal fun LoadedStateView(
    selectedMode: CreationMode,
    photo: LoadedPhoto,
    dynamicDraft: DynamicCardDraft,
    isExtracting: Boolean,
    isExporting: Boolean,
    onPickPhoto: () -> Unit,
    onOpenSettings: () -> Unit,
    onCopyHex: (String) -> Unit,
    onUpdateDraft: (DynamicCardDraft) -> Unit,
    onVisibleSnapshotChanged: (PaletteSnapshot) -> Unit,
    onExport: () -> Unit,
    paletteCardLayer: GraphicsLayer,
) {
    // This column pads itself for both system bars. The empty state instead relies on the topInset
    // it receives.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopActionBar(
            selectedMode = selectedMode,
            isExtracting = isExtracting,
            isExporting = isExporting,
            onPickPhoto = onPickPhoto,
            onExport = onExport,
            onOpenSettings = onOpenSettings,
        )

        // VitreousPalette gets 26 dp of space under the bar; every other mode gets 14 dp.
        Spacer(Modifier.height(if (selectedMode == CreationMode.VitreousPalette) 26.dp else 14.dp))

        // DynamicCard edits go back through onUpdateDraft, and the studio reports what it shows
        // through onVisibleSnapshotChanged.
        if (selectedMode == CreationMode.DynamicCard) {
            DynamicCardStudio(
                photo = photo,
                draft = dynamicDraft,
                onUpdateDraft = onUpdateDraft,
                onVisibleSnapshotChanged = onVisibleSnapshotChanged,
            )
        } else {
            // The palette export saves the card as shown, so its drawing is recorded into the
            // layer that the export turns into a bitmap.
            Box(
                modifier = Modifier.drawWithContent {
                    // Each draw pass re-records the card's content into the layer, so the layer
                    // always matches the latest frame.
                    paletteCardLayer.record { this@drawWithContent.drawContent() }
                    // Recording alone puts nothing on screen, so the recorded layer is then drawn
                    // to make the card visible.
                    drawLayer(paletteCardLayer)
                },
            ) {
                // Extraction is passed as false here, so the card shows no hourglass and uses the
                // shorter 34 dp sheet height.
                PaletteResultCard(
                    bitmap = photo.bitmap,
                    swatches = photo.swatches,
                    isExtractingPalette = false,
                    onCopyHex = onCopyHex,
                )
            }
        }
    }
}

/**
 * A fixed 58 dp bar: the title on the left, then pick, export and settings buttons on the right.
 */
@Composable
fun TopActionBar(
    selectedMode: CreationMode,
    isExtracting: Boolean,
    isExporting: Boolean,
    onPickPhoto: () -> Unit,
    onExport: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the title whatever width the buttons leave, and long text is cut with
        // an ellipsis on one line.
        Text(
            text = "PhotoColours",
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.SansSerif,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        Spacer(Modifier.width(12.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the icon reflects extraction here; the button stays enabled, unlike the export
            // button beside it.
            IconCircleButton(
                onClick = onPickPhoto,
                icon = if (isExtracting) Icons.Rounded.HourglassEmpty else Icons.Rounded.Add,
            )
            // Disabled during export, so the export callback cannot fire again until isExporting
            // turns false.
            IconCircleButton(
                onClick = onExport,
                icon = if (isExporting) Icons.Rounded.HourglassEmpty else Icons.Rounded.Download,
                enabled = !isExporting,
            )
            IconCircleButton(
                onClick = onOpenSettings,
                icon = Icons.Rounded.Tune,
            )
        }
    }
}

/**
 * A 48 dp round, translucent button with an 18 dp white icon, used by the top bar and the empty
 * state.
 */
@Composable
fun IconCircleButton(
    onClick: () -> Unit,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Clipping comes before the fill, border and clickable, so all three, including the touch
    // ripple, stay circular.
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.15f))
            .border(1.dp, Color.White.copy(alpha = 0.28f), CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }
}

/**
 * Shows the photo as a square-ish rounded image with a translucent sheet of tappable swatches
 * overlapping its lower edge.
 */
@Composable
fun PaletteResultCard(
    bitmap: Bitmap,
    swatches: List<PaletteSwatch>,
    isExtractingPalette: Boolean,
    onCopyHex: (String) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Used as the image height: 102% of the available width, clamped to 316..376 dp. A width
        // of 360 dp gives 367.2 dp, and 300 dp gives 306, which is raised to 316.
        val cardWidth = (maxWidth * 1.02f).coerceIn(316.dp, 376.dp)
        // More than three swatches means a second row, so the grid height grows from 108 dp to 164
        // dp.
        val swatchHeight = if (swatches.size > 3) 164.dp else 108.dp
        val sheetHeight = if (isExtractingPalette) 54.dp else 34.dp

        // Only 66% of the sheet height is added below the image, so the sheet overlaps the photo.
        // With six swatches, no extraction and a 367.2 dp image, the box is (34 + 164) × 0.66 +
        // 367.2 ≈ 497.9 dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((sheetHeight + swatchHeight) * 0.66f + cardWidth),
        ) {
            // The shadow uses clip = false and comes before the clip, so it is drawn outside the
            // rounded corners instead of being cut off.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(cardWidth)
                    .shadow(
                        elevation = 28.dp,
                        shape = RoundedCornerShape(34.dp),
                        clip = false,
                    )
                    .clip(RoundedCornerShape(34.dp)),
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Darkens the photo from 4% black at the top to 20% at the bottom, under the
                // overlapping sheet.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.04f),
                                    Color.Black.copy(alpha = 0.20f),
                                ),
                            ),
                        ),
                )
            }

            // Aligned to the bottom of the outer box, so the sheet's height, not the image, sets
            // where it meets the photo.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 18.dp),
                shape = RoundedCornerShape(24.dp),
                color = Color.White.copy(alpha = 0.05f),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
            ) {
                // Swatch grid, three per row; an hourglass shows while the palette is being extracted.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The hourglass sits above the grid while extraction runs. This is the case
                    // that reserves the extra 20 dp of sheet height.
                    if (isExtractingPalette) {
                        Icon(
                            imageVector = Icons.Rounded.HourglassEmpty,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Color.White,
                        )
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(swatchHeight),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Rows hold three swatches at most. Five swatches give rows of three and
                        // two, and because each cell is weighted equally, the two cells of the
                        // last row stretch across the full width.
                        swatches.chunked(3).forEach { rowSwatches ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                rowSwatches.forEach { swatch ->
                                    Box(modifier = Modifier.weight(1f)) {
                                        // A tap hands the swatch's hex text to onCopyHex; the
                                        // copying itself happens in the caller.
                                        PaletteSwatchButton(
                                            swatch = swatch,
                                            onClick = { onCopyHex(swatch.hex) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A 42 dp colour dot with its hex text underneath. The whole column is the tap target.
 */
@Composable
fun PaletteSwatchButton(
    swatch: PaletteSwatch,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The thin white border keeps dark swatches visible against the dark translucent sheet.
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(swatch.color)
                .border(1.dp, Color.White.copy(alpha = 0.22f), CircleShape),
        )
        // A monospace font keeps the hex strings the same width in every cell.
        Text(
            text = swatch.hex,
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
    }
}
