/*
 * Routes between pages and owns the state they share: the loaded photo, its card draft, the
 * snapshot of the visible part of the photo, and the flags for extraction and export. The when
 * below picks one page by priority: an open legal document, then feedback, then settings, then the
 * workspace. Picking a photo loads it in a coroutine and, on success, sets photo and draft
 * together and clears the snapshot. Both export paths go through one launcher that renders a
 * bitmap, saves it with saveToGallery and reports the outcome in a snackbar. The dynamic card
 * passes through a diagnostics dialog first.
 */
package com.obvimex.PhotoColoursL

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import com.obvimex.PhotoColoursL.ui.theme.PhotoColorsTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Holds the app's state and joins the screens: the legal consent, the workspace with the picked
 * photo in the chosen mode, settings, the legal documents and the feedback page.
 */
@Composable
fun PhotoColoursLApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from storage once, on first composition; afterwards only onAgree changes it, writing
    // storage and this flag together.
    var legalAccepted by remember { mutableStateOf(hasAcceptedLegal(context)) }
    var legalDocument by remember { mutableStateOf<LegalDocumentType?>(null) }
    var showFeedback by remember { mutableStateOf(false) }
    // Only Workspace and ModePicker are assigned here, and the document and feedback flags are
    // tested before it, so they cover either page.
    var page by remember { mutableStateOf(AppPage.Workspace) }
    var selectedMode by remember { mutableStateOf(CreationMode.VitreousPalette) }
    var isExtracting by remember { mutableStateOf(false) }
    var photo by remember { mutableStateOf<LoadedPhoto?>(null) }
    var draft by remember { mutableStateOf<DynamicCardDraft?>(null) }
    // Set by the stage through onVisibleSnapshotChanged and cleared on each new photo, so one
    // photo's colours never tint the next.
    var visibleSnapshot by remember { mutableStateOf<PaletteSnapshot?>(null) }
    var isExporting by remember { mutableStateOf(false) }
    var exportDiagnostics by remember { mutableStateOf<DynamicCardExportDiagnostics?>(null) }
    // Passed to LoadedStateView; the palette export reads it back with toImageBitmap, so it saves
    // what was last recorded into this layer.
    val paletteCardLayer = rememberGraphicsLayer()
    val density = LocalDensity.current
    // In pixels, the unit the poster width below is computed in.
    val windowWidth = LocalWindowInfo.current.containerSize.width
    val snackbarHostState = remember { SnackbarHostState() }
    // The Job that launch returns is ignored by every caller.
    val showMessage = { text: String ->
        scope.launch {
            // A new message replaces the one showing rather than queueing behind it.
            snackbarHostState.currentSnackbarData?.dismiss()
            snackbarHostState.showSnackbar(text)
        }
    }

    val photoPicker = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        // A cancelled pick gives no Uri and leaves the current photo as it is.
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Cleared in finally, so the loading state ends after success, failure or cancellation
            // alike.
            isExtracting = true
            try {
                val loaded = loadPhotoDocument(context = context, uri = uri)
                photo = loaded
                // A fresh draft from the new photo's metadata, so the previous photo's text, zoom
                // and pan are dropped.
                draft = DynamicCardDraft.initial(loaded.metadata)
                visibleSnapshot = null
            } catch (error: CancellationException) {
                // Rethrown so a cancelled scope stays cancelled instead of being reported as a
                // failed load.
                throw error
            } catch (error: Exception) {
                // A file that is not an image only costs this message; the previous state stays
                // usable.
                showMessage("图片加载失败：${error.message ?: error.javaClass.simpleName}")
            } finally {
                isExtracting = false
            }
        }
    }
    val pickPhoto = { photoPicker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) }
    val openSettings = { page = AppPage.ModePicker }
    // Rendering runs inside the coroutine and the try, so an exception from render() counts as a
    // failed save, like a false from saveToGallery.
    val export = { render: suspend () -> Bitmap ->
        scope.launch {
            // The diagnostics dialog disables its button while this is true, so a second tap
            // cannot start a second save.
            isExporting = true
            val saved = try {
                saveToGallery(context = context, bitmap = render())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                false
            }
            isExporting = false
            // Clearing it closes the diagnostics dialog after both success and failure.
            exportDiagnostics = null
            showMessage(if (saved) "已保存到相册" else "保存失败，请稍后重试")
        }
    }

    PhotoColorsTheme {
        val document = legalDocument
        when {
            // The documents open from both the consent dialog and settings, so they sit above
            // every other page and return to whichever opened them.
            document != null -> {
                // Only the branch being composed registers its BackHandler, so back always closes
                // the page on show.
                BackHandler { legalDocument = null }
                LegalDocumentPage(type = document, onBack = { legalDocument = null })
            }
            showFeedback -> {
                BackHandler { showFeedback = false }
                FeedbackPage(onBack = { showFeedback = false })
            }
            page == AppPage.ModePicker -> {
                BackHandler { page = AppPage.Workspace }
                SettingsPage(
                    selectedMode = selectedMode,
                    onModeSelected = {
                        selectedMode = it
                        page = AppPage.Workspace
                    },
                    onOpenLegalDocument = { legalDocument = it },
                    onOpenFeedback = { showFeedback = true },
                    onDismiss = { page = AppPage.Workspace },
                )
            }
            else -> {
                // Copied into locals because delegated state cannot be smart-cast; the lambdas
                // below capture these values.
                val loadedPhoto = photo
                val loadedDraft = draft
                // The background takes the photo's colours; dynamic card mode follows the visible
                // part of the photo.
                AppBackground(
                    selectedMode = selectedMode,
                    hasPhoto = loadedPhoto != null,
                    swatches = loadedPhoto?.swatches.orEmpty(),
                    color = if (selectedMode == CreationMode.DynamicCard) {
                        // Right after a new photo, visibleSnapshot is null, so the background uses
                        // the photo's ambient colour until the stage reports its first snapshot.
                        visibleSnapshot?.ambientColor ?: loadedPhoto?.ambientColor
                    } else {
                        loadedPhoto?.ambientColor
                    },
                )
                // Both are null before the first pick; they are only ever set together, so one
                // missing means no photo.
                if (loadedPhoto == null || loadedDraft == null) {
                    EmptyStateView(
                        selectedMode = selectedMode,
                        isExtracting = isExtracting,
                        onPickPhoto = pickPhoto,
                        onOpenSettings = openSettings,
                        topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding(),
                    )
                } else {
                    LoadedStateView(
                        selectedMode = selectedMode,
                        photo = loadedPhoto,
                        dynamicDraft = loadedDraft,
                        isExtracting = isExtracting,
                        isExporting = isExporting,
                        onPickPhoto = pickPhoto,
                        onOpenSettings = openSettings,
                        onCopyHex = { hex ->
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("颜色", hex))
                            showMessage("已复制 $hex")
                        },
                        onUpdateDraft = { draft = it },
                        onVisibleSnapshotChanged = { visibleSnapshot = it },
                        onExport = {
                            // The dynamic card first shows what its export will use; the palette
                            // card saves at once.
                            if (selectedMode == CreationMode.DynamicCard) {
                                // A non-null value is what opens the dialog below; nothing is
                                // saved until its button is pressed.
                                exportDiagnostics = captureDynamicCardExportDiagnostics(context, loadedPhoto)
                            } else {
                                export { paletteCardLayer.toImageBitmap().asAndroidBitmap() }
                            }
                        },
                        paletteCardLayer = paletteCardLayer,
                    )
                    // For example, a 1080 px wide window at density 2.75 gives cardWidth 1080 − 88
                    // = 992 px and cardHeight 1424.5 px, so with scale 2 the poster is 1984 × 2849
                    // px.
                    exportDiagnostics?.let { diagnostics ->
                        ExportDiagnosticsDialog(
                            diagnostics = diagnostics,
                            isPreparingExport = isExporting,
                            onContinue = {
                                export {
                                    // The card fills the workspace width less its 16dp margins and
                                    // is 518dp tall; the poster doubles that resolution.
                                    renderDynamicCardPoster(
                                        context = context,
                                        photo = loadedPhoto,
                                        draft = loadedDraft,
                                        cardWidth = windowWidth - 32 * density.density,
                                        cardHeight = 518 * density.density,
                                        density = density.density,
                                        fontScale = density.fontScale,
                                        scale = 2f,
                                    )
                                }
                            },
                            onDismiss = { exportDiagnostics = null },
                        )
                    }
                }
                // Composed after the workspace in the same branch, so it draws on top; a document
                // opened from it replaces this branch and returns here on back.
                if (!legalAccepted) {
                    // The full-screen tap catcher keeps the workspace beneath out of reach until
                    // the user has agreed.
                    Box(modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures() }) {
                        // Disagreeing finishes the activity; with no activity found, the safe call
                        // does nothing and the dialog stays.
                        LegalConsentDialog(
                            onOpenDocument = { legalDocument = it },
                            onAgree = {
                                setAcceptedLegal(context, true)
                                legalAccepted = true
                            },
                            onDisagree = { context.findActivity()?.finish() },
                        )
                    }
                }
            }
        }
        // Outside the when, so messages stay on screen across page changes; navigationBarsPadding
        // keeps them above the navigation bar.
        Box(
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            SnackbarHost(hostState = snackbarHostState)
        }
    }
}
