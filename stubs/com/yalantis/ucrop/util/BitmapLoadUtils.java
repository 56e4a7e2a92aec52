// Stand-in for uCrop's BitmapLoadUtils (com.github.yalantis:ucrop is not served here): decodes an image
// Uri through the ContentResolver on a background thread, turned upright by its EXIF orientation and
// scaled down to fit the required width x height, and calls back on the main thread.
package com.yalantis.ucrop.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.yalantis.ucrop.callback.BitmapLoadCallback;
import com.yalantis.ucrop.model.ExifInfo;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoadUtils {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BitmapLoadUtils");
        t.setDaemon(true);
        return t;
    });

    private BitmapLoadUtils() {
    }

    /**
     * Here outputUri is only handed back to the callback, while uCrop's own loader can first
     * download an http or https source into it.
     */
    public static void decodeBitmapInBackground(@NonNull Context context, @NonNull Uri uri, @Nullable Uri outputUri,
                                                int requiredWidth, int requiredHeight, BitmapLoadCallback loadCallback) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                ExifInfo exif = readExif(app, uri);
                // Here decodeScaled scales the bitmap down to fit requiredWidth x requiredHeight,
                // while uCrop's own loader only subsamples by powers of two, so its bitmap can
                // stay larger.
                Bitmap bitmap = transform(decodeScaled(app, uri, requiredWidth, requiredHeight), exif);
                main.post(() -> loadCallback.onBitmapLoaded(bitmap, exif, uri, outputUri));
            } catch (Exception e) {
                main.post(() -> loadCallback.onFailure(e));
            }
        });
    }

    // The helpers below are the stand-in's own (also used by its UCropActivity).

    /** Decodes the image, then scales it down to fit max width x height. */
    public static Bitmap decodeScaled(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        return fit(decodeSampled(context, uri, maxWidth, maxHeight), maxWidth, maxHeight);
    }

    /** Decodes the image with the largest power-of-two sample size that keeps it at least reqWidth x reqHeight. */
    public static Bitmap decodeSampled(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("Bounds for bitmap could not be retrieved from the Uri: [" + uri + "]");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(bounds, reqWidth, reqHeight);
        Bitmap bitmap;
        try (InputStream in = open(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Bitmap could not be decoded from the Uri: [" + uri + "]");
        return bitmap;
    }

    public static int calculateInSampleSize(@NonNull BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize;
        // This keeps the sampled image at least reqWidth x reqHeight, unlike uCrop, which doubles
        // until the image fits within them. For 4000x3000 and 1000x1000 this gives 2 (2000x1500),
        // but uCrop gives 4 (1000x750). A non-positive size gives 1 here.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** Scales the bitmap down, keeping its aspect ratio, so it fits maxWidth x maxHeight. */
    public static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (maxWidth <= 0 || maxHeight <= 0) return bitmap;
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) return bitmap;
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static ExifInfo readExif(Context context, Uri uri) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream in = open(context, uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) {
            // No EXIF data: the image is taken as upright.
        }
        return new ExifInfo(orientation, exifToDegrees(orientation), exifToTranslation(orientation));
    }

    public static int exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            default:
                return 0;
        }
    }

    public static int exifToTranslation(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return -1;
            default:
                return 1;
        }
    }

    /** Applies the EXIF rotation and mirroring, so the bitmap is upright. */
    public static Bitmap transform(Bitmap bitmap, ExifInfo exif) {
        if (exif.getExifDegrees() == 0 && exif.getExifTranslation() == 1) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(exif.getExifDegrees());
        if (exif.getExifTranslation() != 1) m.postScale(exif.getExifTranslation(), 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open the Uri: [" + uri + "]");
        return in;
    }
}
