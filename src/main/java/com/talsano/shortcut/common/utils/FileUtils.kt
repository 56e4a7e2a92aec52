/*
 * Resolves and prepares files and folders for the app: cache files, file-system paths behind
 * content URIs, and text written to private storage. getCacheFile and getExternalCacheDirs share
 * the cached cacheDirs array and cacheDir folder, so the external cache location is chosen once
 * and reused for the life of the process. createFile and getCacheFile rely on ensureDirectory to
 * build missing folders. getPathFromUri sends most content URIs to getDataColumn, which reads the
 * "_data" column of the first matching row.
 */
package com.talsano.shortcut.common.utils

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

object FileUtils {
    /**
     * The first external cache folder, set only when getCacheFile finds one; an internal fallback
     * is never stored here.
     */
    private var cacheDir: File? = null
    private var cacheDirs: Array<out File>? = null

    /**
     * Builds the parent folders first, then returns true only if the path ends up as a regular
     * file, either existing or newly created; a path taken by a folder gives false, and
     * IOException from createNewFile reaches the caller.
     */
    @Throws(IOException::class)
    fun createFile(file: File): Boolean {
        ensureDirectory(file.parentFile)
        val parent = file.parentFile
        val dir = parent != null && parent.exists() && parent.isDirectory
        return dir && (file.exists() && file.isFile || file.createNewFile())
    }

    /**
     * Returns a File named filenameFormat inside the cached external cache folder, or inside
     * context.cacheDir when none is usable; in that case nothing is cached and the next call tries
     * again.
     */
    fun getCacheFile(context: Context, filenameFormat: String): File {
        var dir = cacheDir
        if (dir == null) {
            // Falls back to the internal cache when no external cache directory could be used
            var found = false
            try {
                val external = getExternalCacheDirs(context)
                if (external.isNotEmpty()) {
                    cacheDirs = external
                    dir = cacheDirs!![0]
                    ensureDirectory(dir)
                    cacheDir = dir
                    found = true
                }
            } catch (th: Throwable) {
            }
            if (!found) {
                dir = context.cacheDir
            }
        }
        var file = File(dir, filenameFormat)
        // ensureDirectory is given the returned file itself, not its parent.
        ensureDirectory(file)
        return file
    }

    @SuppressLint("NewApi")
    fun getPathFromUri(context: Context, uri: Uri): String? {
        val isDocumentUri: Boolean = DocumentsContract.isDocumentUri(context, uri)
        if (isDocumentUri) {
            if ("com.android.externalstorage.documents" == uri.authority) {
                val split = DocumentsContract.getDocumentId(uri).split(":").toTypedArray()
                return if ("primary".equals(split[0], ignoreCase = true)) {
                    Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                } else null
            } else if ("com.android.providers.downloads.documents" == uri.authority) {
                // A downloads id must parse as a Long; a non-numeric id gives null, and an empty
                // id skips to the final null.
                var documentId: String? = DocumentsContract.getDocumentId(uri)
                if (!TextUtils.isEmpty(documentId)) {
                    try {
                        return getDataColumn(
                            context,
                            ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"),
                                java.lang.Long.valueOf(documentId)
                            ),
                            null as String?,
                            null as Array<String?>?
                        )
                    } catch (e: NumberFormatException) {
                        return null
                    }
                }
            } else if ("com.android.providers.media.documents" == uri.authority) {
                val split = DocumentsContract.getDocumentId(uri).split(":")
                    .toTypedArray()
                val type = split[0]
                // A type other than image, video or audio leaves contentUri null, and
                // getDataColumn then returns null.
                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                return getDataColumn(
                    context,
                    contentUri,
                    "_id=?",
                    arrayOf(split[1])
                )
            }
        } else {
            // For plain content URIs, the Photos authority returns its last path segment, and
            // every other authority is queried for "_data".
            if ("content".equals(uri.scheme, ignoreCase = true)) {
                if ("com.google.android.apps.photos.content" == uri.authority) {
                    return uri.lastPathSegment
                }
                return getDataColumn(context, uri, null as String?, null as Array<String?>?)
            }
            if ("file".equals(uri.scheme, ignoreCase = true)) {
                return uri.path
            }
        }
        return null
    }

    fun ensureDirectory(file: File?): Boolean =
        file != null && ((file.exists() && file.isDirectory) || file.mkdirs())

    /**
     * Queries only the "_data" column and returns its value from the first row. A null context, an
     * empty result or any thrown exception, including a null uri, gives null, and the cursor is
     * closed in every case.
     */
    fun getDataColumn(
        context: Context?,
        uri: Uri?,
        selection: String?,
        selectionArgs: Array<String?>?
    ): String? {
        var cursor: Cursor? = null
        val projection = arrayOf<String>("_data")
        try {
            cursor =
                context?.contentResolver?.query(uri!!, projection, selection, selectionArgs as Array<String>?, null)
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"))
            }
        } catch (e: Exception) {
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * Memoized: tries a fixed folder under external storage first and falls back to the context's
     * external cache dirs only if that folder is missing and cannot be created.
     */
    fun getExternalCacheDirs(context: Context): Array<out File> {
        if (cacheDirs == null) {
            val file =
                File(Environment.getExternalStorageDirectory().toString() + "/Android/data/com.talsano.widget.theme.shortcut/cache")
            cacheDirs = if (!file.exists()) {
                if (!file.mkdirs()) {
                    ContextCompat.getExternalCacheDirs(context)
                } else {
                    arrayOf(file)
                }
            } else {
                arrayOf(file)
            }
        }
        return cacheDirs!!
    }

    /**
     * Writes text to fileName in the app's private "saved_objects" folder, overwriting earlier
     * content in the default charset. Write errors are swallowed, so the returned File may be
     * missing or incomplete.
     */
    fun writeTextToFile(context: Context, fileName: String, text: String): File {
        val file = File(context.getDir("saved_objects", 0), fileName)
        var writer: OutputStreamWriter? = null
        try {
            createFile(file)
            writer = OutputStreamWriter(FileOutputStream(file, false))
            writer.write(text)
            writer.flush()
        } catch (e: Exception) {
        } finally {
            try {
                writer?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return file
    }
}
