/*
 * Plays a motion-photo video once inside a transparent TextureView using MediaPlayer. play stores
 * the URI and token, and onSurfaceTextureAvailable stores the Surface. The player is built only
 * once both exist, so whichever of the two arrives last starts playback. Completion, playback
 * errors and an unopenable source all call playbackCompleted, and the player is released when the
 * surface is destroyed or the view detaches.
 */
package com.obvimex.PhotoColoursL

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import java.io.IOException

class MotionPhotoTextureView(context: Context) :
    TextureView(context),
    TextureView.SurfaceTextureListener {
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    private var currentVideoUri: Uri? = null
    /**
     * The early return in play also needs a live player, so the first call always proceeds
     * whatever token it carries.
     */
    private var playbackToken: Int = Int.MIN_VALUE
    var playbackCompleted: (() -> Unit)? = null

    init {
        isOpaque = false
        surfaceTextureListener = this
    }

    fun play(videoUri: Uri, playbackToken: Int) {
        // Calling again with the same token and URI while a player exists does nothing; after a
        // release, the same pair restarts playback.
        if (this.playbackToken == playbackToken && currentVideoUri == videoUri && mediaPlayer != null) {
            return
        }
        this.playbackToken = playbackToken
        currentVideoUri = videoUri
        preparePlayerIfPossible()
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture)
        preparePlayerIfPossible()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        releasePlayer()
        surface?.release()
        surface = null
        // Returning true lets the view release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    override fun onDetachedFromWindow() {
        releasePlayer()
        super.onDetachedFromWindow()
    }

    private fun preparePlayerIfPossible() {
        val uri = currentVideoUri ?: return
        val target = surface ?: return

        releasePlayer()
        mediaPlayer = MediaPlayer().apply {
            setSurface(target)
            // A video that is gone or cannot be opened fails here rather than in the error
            // listener; it ends the same way, with this player released.
            try {
                setDataSource(context, uri)
            } catch (e: IOException) {
                release()
                playbackCompleted?.invoke()
                // This return leaves preparePlayerIfPossible before the assignment, so mediaPlayer
                // stays null.
                return
            }
            isLooping = false
            setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            setOnPreparedListener {
                start()
            }
            setOnCompletionListener {
                playbackCompleted?.invoke()
            }
            setOnErrorListener { _, _, _ ->
                playbackCompleted?.invoke()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            prepareAsync()
        }
    }

    private fun releasePlayer() {
        // stop throws in some states, such as before preparation, so it is guarded and release
        // still runs.
        runCatching { mediaPlayer?.stop() }
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
