/*
 * Prepares a picture for use as wallpaper and hands it to the system.
 * transformationTargetWallpaperFiles takes the picture's upright size from getImageSize and
 * centre-crops it to the screen's width-to-height ratio. saveWallpaperBitmap then writes the crop
 * into the app's files directory. The source file is kept when the ratios are already within 10%
 * or any step throws. The resulting file can be applied directly through WallpaperManager on the
 * IO dispatcher, or offered to other apps through a "Set as" chooser by launchSetAsIntent.
 */
package com.talsano.shortcut.app.wallpaper.utils

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Size
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.talsano.shortcut.common.utils.FileSignatures
import com.talsano.shortcut.common.utils.SystemUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WallpaperUtils {

    /**
     * 获取图片尺寸(兼容方向)
     */
    @JvmStatic
    fun getImageSize(path: String?): Size {
        // Decoding with inJustDecodeBounds fills only outWidth and outHeight, so the size is read
        // without allocating pixel memory.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        var expW = options.outWidth
        var expH = options.outHeight

        // If the EXIF read throws IOException, orientation stays 1 (normal) and the stored
        // dimensions are returned unswapped.
        var orientation = 1
        try {
            orientation=ExifInterface(path!!).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        } catch (ioException: IOException) {
            ioException.printStackTrace()
        }

        // For 90 or 270 degree orientations the picture is shown turned, so a stored 4000x3000
        // image is reported as 3000x4000.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270 -> {
                expW = options.outHeight
                expH = options.outWidth
            }
        }
        return Size(expW, expH)
    }


    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun saveWallpaperBitmap(context: Context, imgPath: File, bitmap: Bitmap): File {

        var type = ""
        //添支持透明通道

        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(imgPath.path)
            // The first three bytes serve as a magic number. Their upper-case hex form is the key
            // looked up in FileSignatures.signatures to get the file type.
            val b = ByteArray(3)
            fis.read(b, 0, b.size)
            type = FileSignatures.signatures[FileSignatures.toHexString(b).uppercase(
                Locale.ENGLISH
            )] ?: ""
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }



        // If the lookup gave "png", the file is named def_wallpaper.png. A fixed name means each
        // save overwrites the previous wallpaper file.
        val fileName = if ("def_wallpaper".contains(type)) {
            "def_wallpaper"
        } else {
            "def_wallpaper.$type"
        }

        // "png".endsWith(type) is true for "png", so PNG keeps any transparency. A type such as
        // "jpg" falls to JPEG.
        val compressFormat = if ("png".endsWith(type)) {
            Bitmap.CompressFormat.PNG
        } else {
            Bitmap.CompressFormat.JPEG
        }


        val file = File(context.filesDir, fileName)


        // Quality 100 asks for the least JPEG loss. PNG is lossless and does not use this value.
        bitmap.compress(
            compressFormat,
            100,
            FileOutputStream(file)
        )

        return file
    }

    /**
     * 跳转系统壁纸管理
     */
    @JvmStatic
    fun launchSetAsIntent(context: Context, file: File):Boolean {
        val uri: Uri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                FileProvider.getUriForFile(
                    context.applicationContext,
                    "com.talsano.widget.theme.shortcut.com.iconpack.widget.provider",
                    file
                )
            } else {
                Uri.fromFile(file)
            }
        return try {
            val intent = Intent(Intent.ACTION_ATTACH_DATA)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.setDataAndType(uri, "image/*")
            intent.putExtra("mimeType", "image/*")
            // The read grant lets the app picked in the chooser open the content URI.
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            )

            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. An
            // Activity instead starts the chooser for a result.
            if (context is Activity) {
                context.startActivityForResult(
                    Intent.createChooser(intent, "Set as:"), 0x7b
                )
            } else {
                context.startActivity(
                    Intent.createChooser(
                        intent,
                        "Set as:"
                    ).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                )
            }
            true
        } catch (e: Exception) {
            // Any exception while building the intent or starting the chooser is reported as false
            // instead of being thrown.
            false
        }
    }

    /**
     * @param which 指定要设置的壁纸，[WallpaperManager.FLAG_LOCK] | [WallpaperManager.FLAG_SYSTEM]
     *               可以同时设置Home&Lock wallpaper
     *               参考  [WallpaperManager.setStream]
     */
    @RequiresApi(Build.VERSION_CODES.N)
    suspend fun setWallpaperByWallpaperManager(context: Context, file: File, which: Int): Boolean = withContext(
            Dispatchers.IO) {
        return@withContext try {
            val wallpaperManager = WallpaperManager.getInstance(context.applicationContext)
            // A null crop hint uses the whole image, true allows backup, and which selects the
            // home screen, the lock screen or both.
            wallpaperManager.setStream(FileInputStream(file), null, true, which)
            true
        }catch (e: Exception){
            false
        }
    }


    suspend fun setWallpaperByWallpaperManager(context: Context,file: File):Boolean = withContext(Dispatchers.IO){
        return@withContext try {
            val wallpaperManager = WallpaperManager.getInstance(context.applicationContext)
            // This overload passes no target flags.
            wallpaperManager.setStream(FileInputStream(file))
            true
        }catch (e:java.lang.Exception){
            false
        }
    }


    /**
     * 将指定的图像文件处理为合适的尺寸
     */
    suspend fun transformationTargetWallpaperFiles(context: Context, srcFile: File) = withContext(
      Dispatchers.Default) {

        try {
            val absolutePath = srcFile.absolutePath
            val size = getImageSize(absolutePath)

            // va is the picture's displayed width-to-height ratio, for example 4000/3000 = 1.333.
            val va = size.width.toFloat() / size.height



            // The screen ratio is computed once and stored back in SystemUtils.scale, so later
            // calls reuse it.
            if (SystemUtils.scale==0f){
                SystemUtils.scale = SystemUtils.screenWidth / SystemUtils.getScreenHeight().toFloat()
            }
            val v = SystemUtils.scale;

            // With screen ratio 0.45 and picture 1080x2340 (ratio 0.4615), 1 - 0.45/0.4615 ≈
            // 0.025, which is under 0.1. The original file is then used unchanged.
            if (abs(1 -v / va)<0.1){
                return@withContext srcFile
            }

            var width = 0
            var height = 0
            var x = 0
            var y = 0


            // For a 4000x3000 picture and ratio 0.45, the full height 3000 is kept and width
            // becomes 1350. That gives x = 1325 and y = 0, so equal strips are cut from both
            // sides.
            if (va > v) {
                //按高度
                height = size.height
                width = (height * v).toInt()
            } else {
                //按宽度
                width = size.width
                height = (width / v).toInt()
            }
            y = (size.height - height) / 2
            x = (size.width - width) / 2

            // The size above is the displayed one, so the stored pixels are turned upright first.
            val rotation = Matrix().apply { postRotate(ExifInterface(absolutePath).rotationDegrees.toFloat()) }
            val decodeFile = BitmapFactory.decodeFile(absolutePath).let {
                Bitmap.createBitmap(it, 0, 0, it.width, it.height, rotation, true)
            }
            val bitmap =
                Bitmap.createBitmap(decodeFile, x, y, width, height
                )

            // The crop is written through saveWallpaperBitmap, which picks the name and format
            // from the source file's signature. The new file becomes the result.
            saveWallpaperBitmap(context, srcFile, bitmap)
        }catch (e: Exception){
            e.printStackTrace()
            // On any failure the caller gets back the unmodified source file.
            srcFile
        }


    }

}
