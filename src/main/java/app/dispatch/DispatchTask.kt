/*
 * Runs one fixed static call per kind value, casting target and payload to the types that call
 * expects. Kinds 0 to 13 forward to library helpers. Any other kind starts video playback on a
 * wallpaper engine, with target as the Uri and payload as the engine.
 */
package app.dispatch

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import com.applovin.exoplayer2.b.g_2
import com.applovin.exoplayer2.c.e_2
import com.applovin.exoplayer2.m.n_2
import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.FacebookSdk
import com.facebook.appevents.aam.MetadataViewObserver
import com.facebook.appevents.codeless.CodelessLoggingEventListener
import com.facebook.appevents.codeless.ViewIndexer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.video.VideoRendererEventListener
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView
import com.talsano.shortcut.app.wallpaper.video.CustomWallpaperService
import java.util.TimerTask

/**
 * Runs one of several deferred calls, chosen by [kind].
 */
class DispatchTask(
    val target: Any?,
    val payload: Any?,
    val kind: Int
) : Runnable {
    /**
     * Takes payload first and a String target, then swaps them into the primary constructor's
     * order. Callers must not pass arguments in primary order here.
     */
    constructor(payload: Any?, target: String, kind: Int) : this(target, payload, kind)

    override fun run() {
        // If target and payload do not match the types a kind expects, a ClassCastException is
        // thrown when the task runs, not when it is created.
        when (kind) {
            0 -> FragmentStrictMode.b(
                target as String,
                payload as Violation
            )

            1 -> g_2.a_2.b(
                target as g_2.a_2,
                payload as e_2
            )

            2 -> g_2.a_2.d(
                target as g_2.a_2,
                payload as Exception
            )

            3 -> n_2.a_2.a(
                target as n_2.a_2,
                payload as Exception
            )

            4 -> AccessTokenManager.a(
                target as AccessTokenManager,
                payload as AccessToken.AccessTokenRefreshCallback
            )

            // Kind 5 passes payload first, so payload must be the Context and target the String.
            5 -> FacebookSdk.f(
                payload as Context,
                target as String,
            )

            6 -> MetadataViewObserver.a(
                target as View,
                payload as MetadataViewObserver,
            )

            7 -> CodelessLoggingEventListener.a(
                target as String,
                payload as Bundle,
            )

            8 -> ViewIndexer.b(
                target as ViewIndexer,
                payload as TimerTask,

                )

            // Kind 9 likewise takes the dispatcher from payload and the String from target.
            9 -> AudioRendererEventListener.EventDispatcher.g(
                (payload as AudioRendererEventListener.EventDispatcher),
                target as String
            )

            10 -> AudioRendererEventListener.EventDispatcher.b(
                target as AudioRendererEventListener.EventDispatcher,
                (payload as DecoderCounters),
            )

            11 -> AudioRendererEventListener.EventDispatcher.c(
                target as AudioRendererEventListener.EventDispatcher,
                (payload as Exception),
            )

            12 -> VideoRendererEventListener.EventDispatcher.a(
                (target as VideoRendererEventListener.EventDispatcher),
                (payload as DecoderCounters),
            )

            13 -> SphericalGLSurfaceView.a(
                target as SphericalGLSurfaceView,
                (payload as SurfaceTexture),
            )

            else -> startPlay(target as Uri, payload as CustomWallpaperService.VideoEngine)
        }
    }

    /**
     * Builds a MediaItem from the URI, then sets, prepares and plays it on the engine's player in
     * that order. A null player turns all three calls into no-ops.
     */
    private fun startPlay(mediaUri: Uri, engine: CustomWallpaperService.VideoEngine) {
        val item = MediaItem.fromUri(mediaUri)
        engine.player?.setMediaItem(item)
        engine.player?.prepare()
        engine.player?.play()
    }
}
