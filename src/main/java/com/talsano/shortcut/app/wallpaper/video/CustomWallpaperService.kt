/*
 * Plays a muted, endlessly looping video as the live wallpaper. Each engine builds an ExoPlayer on
 * the main looper and gives it a SurfaceView subclass whose holder is the engine's own surface, so
 * frames are drawn onto the wallpaper. The first video comes from the saved path in preferences;
 * later changes go through setWallpaperUri or loadVideo, which post the work to the player's
 * looper. Visibility starts and pauses playback, and a lost surface only detaches the view, while
 * onDestroy releases the player. A non-preview engine publishes itself in VideoEngineHolder until
 * it is destroyed.
 */
package com.talsano.shortcut.app.wallpaper.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.talsano.shortcut.common.utils.PrefsUtils
import livewallpaper.VideoEngineController
import livewallpaper.VideoEngineHolder

class CustomWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine {
        return VideoEngine(this)
    }

    inner class VideoEngine(private val context: Context) : Engine(), VideoEngineController {
        private var player: SimpleExoPlayer? = null
        private var surfaceView: VideoSurfaceView? = null

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)

            // 创建 SurfaceView
            surfaceView = VideoSurfaceView(context)

            // 初始化 ExoPlayer
            player = SimpleExoPlayer.Builder(context)
                .setLooper(mainLooper)
                .build().apply {
                    // REPEAT_MODE_ONE replays the single item without end, and volume 0 keeps the
                    // wallpaper silent.
                    repeatMode = Player.REPEAT_MODE_ONE
                    volume = 0f
                }
            // Scales the video to fill the surface and crops the overflow, keeping the aspect
            // ratio instead of leaving bars.
            player?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING

            // 将 SurfaceView 与播放器绑定
            player?.setVideoSurfaceView(surfaceView)

            // 加载本地视频文件
            loadVideo(Uri.parse(PrefsUtils.getString("live_wallpaper_path")))

            // Only the real engine is published, so a preview engine opened alongside it does not
            // replace the one behind the home screen.
            if (!isPreview) {
                VideoEngineHolder.engine = this
            }
        }

        /**
         * Runs on the player's application looper, the thread it was built on. A null uri is
         * ignored, and once onDestroy has cleared player nothing is posted.
         */
        override fun setWallpaperUri(uri: Uri?) {
            player?.applicationLooper?.let {
                Handler(it).post {
                    if (uri != null) {
                        player?.setMediaItem(MediaItem.fromUri(uri))
                        player?.prepare()
                    }
                }
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder?) {
            super.onSurfaceDestroyed(holder)
            // Only the surface goes; the player is kept for a surface that comes back and is
            // released in onDestroy.
            player?.clearVideoSurfaceView(surfaceView)
            // Clearing the reference is what lets onSurfaceCreated build and bind a fresh view
            // when a surface comes back.
            surfaceView = null
        }

        override fun onSurfaceCreated(holder: SurfaceHolder?) {
            super.onSurfaceCreated(holder)
            // The first surface after onCreate finds the view already bound and skips this, so the
            // player is not bound twice.
            if (surfaceView == null) {
                surfaceView = VideoSurfaceView(context)
                player?.setVideoSurfaceView(surfaceView)
            }
        }

        override fun onDestroy() {
            player?.release()
            player = null
            // Mirrors the check in onCreate, so a preview engine being destroyed never clears the
            // real engine's registration.
            if (!isPreview) {
                VideoEngineHolder.engine = null
            }
        }


        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            player?.applicationLooper?.let {
                Handler(it).post {
                    // Playback follows visibility, so the video pauses while the wallpaper is
                    // hidden and resumes from the same frame.
                    player?.playWhenReady = visible
                }
            }
        }

        fun loadVideo(uri: Uri?) {
            player?.applicationLooper?.let {
                Handler(it).post {
                    if (uri != null) {
                        player?.setMediaItem(MediaItem.fromUri(uri))
                        player?.prepare()
                    }
                }
            }
        }

        // 返回壁纸引擎自身的 SurfaceHolder，使播放器直接渲染到壁纸上
        inner class VideoSurfaceView(context: Context) : SurfaceView(context) {
            /**
             * Hands out the engine's surfaceHolder instead of the view's own, so the player
             * renders straight onto the wallpaper surface even though this view is never attached
             * to a window.
             */
            override fun getHolder(): SurfaceHolder {
                return surfaceHolder
            }
        }
    }
}
