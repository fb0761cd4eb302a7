/*
 * Lets a caller pick one photo from the device and get it back as a small PNG at a path the caller
 * chooses, with progress reported through shared static fields. pick records the path, marks the
 * work as started and launches ZipZapPhotoActivity on the UI thread. That activity opens the
 * picker intent built here and passes the result to picked on a background thread. picked decodes,
 * rotates and shrinks the image, writes the file, and sets state and msg. Callers poll state() and
 * message(), and pick must run before picked so that outputPath is set.
 */
package com.altavel.zipzap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the system photo picker and decodes the chosen photo to a scratch PNG,
 * sampled down so a high-res original stays off the heap.
 *
 *   supported  → 0 none,  1 legacy picker (image/*),  2 system photo picker.
 *   state      → 0 idle, 1 working, 2 done, 3 cancelled, 4 failed.
 */
public final class ZipZapPhoto {

    static final String TAG = "ZipZap";

    /**
     * Written by pick, the trampoline activity and the decode thread, and read by callers polling
     * state(); volatile so a poll on another thread sees each update.
     */
    static volatile int    state = 0;    // 0 idle
    static volatile String msg   = "";
    /**
     * Set by pick before the trampoline starts and read later by picked on the decode thread, so
     * picked depends on pick having run first.
     */
    static String outputPath;

    /** The system photo picker exists on API 33+ and on API 30+ builds that
     *  carry SDK extension version 2 or later. */
    static boolean hasPhotoPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return true;
        // On API 30 to 32 the answer depends on the SDK extension level for API 30; any failure to
        // query it counts as no picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
            } catch (Throwable ignored) { return false; }
        }
        return false;
    }

    /** Best picker intent for this device. */
    static Intent pickIntent() {
        if (hasPhotoPicker()) {
            Intent i = new Intent(MediaStore.ACTION_PICK_IMAGES);
            i.setType("image/*");
            return i;
        }
        // Fallback: the document picker (SAF).
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        return i;
    }

    public static int supported(Activity a) {
        try {
            // A device with the photo picker reports 2 without resolving anything; otherwise it
            // reports 1 only if some installed activity answers the document-picker intent, and
            // any exception gives 0.
            if (hasPhotoPicker()) return 2;
            return pickIntent().resolveActivity(a.getPackageManager()) != null ? 1 : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static int    state()   { return state; }
    public static String message() { return msg; }

    public static void pick(final Activity a, final String path) {
        outputPath = path;
        // Resets to working before any UI work, so a poll right after this call sees 1 rather than
        // a result left from an earlier pick.
        state = 1; msg = "";
        // A bridge thread cannot host a result callback; a trampoline Activity does.
        a.runOnUiThread(new Runnable() { public void run() {
            try {
                a.startActivity(new Intent(a, ZipZapPhotoActivity.class));
            } catch (Throwable t) {
                msg = "Picker unavailable: " + t.getMessage();
                state = 4;
            }
        }});
    }

    static void picked(Context ctx, Uri uri) {
        // A null uri comes from a cancelled pick or a result without data; it ends in state 3 and
        // leaves the output file untouched.
        if (uri == null) { msg = "Cancelled"; state = 3; return; }
        try {
            // Two-pass decode: bounds first, then sample down so neither dimension
            // exceeds ~1024 px. This keeps a huge original off the heap.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Example: a 4000 x 3000 photo gives edge 4000, and sample goes 1, 2, 4, stopping
            // because 4000 / 4 = 1000 is not above 1024. If the bounds pass yields no positive
            // size, the loop never runs and sample stays 1.
            int sample = 1, edge = Math.max(bounds.outWidth, bounds.outHeight);
            while (edge / sample > 1024) sample *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap sampled;
            // A fresh stream is needed because the bounds pass has already read the first one.
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                sampled = BitmapFactory.decodeStream(in, null, opts);
            }
            // A null decode becomes an exception so that the catch below records state 4 with this
            // message.
            if (sampled == null) throw new Exception("not an image");

            // Honour the EXIF rotation before writing the scratch PNG. Unreadable
            // EXIF is not fatal; the photo is then used as decoded.
            int rotation = 0;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                int ori = new ExifInterface(in)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                     ExifInterface.ORIENTATION_NORMAL);
                if      (ori == ExifInterface.ORIENTATION_ROTATE_90)  rotation = 90;
                else if (ori == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                else if (ori == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
            } catch (Throwable ignored) {
            }

            // Final trim so the longer side is at most 512 px; never upscale.
            float scale = 512f / Math.max(sampled.getWidth(), sampled.getHeight());
            // Continuing the example, a 1000 x 750 sample gives a scale of 0.512, so the longer
            // side becomes 512; a 400 px sample gives 1.28, which is not applied.
            Matrix m = new Matrix();
            if (scale < 1f) m.postScale(scale, scale);
            // Rotation is posted after scaling, so the scaled image is turned clockwise by the
            // EXIF angle, and createBitmap sizes the result to the rotated bounds.
            if (rotation != 0) m.postRotate(rotation);

            // A new filtered bitmap is made only when some transform is needed; otherwise the
            // sampled bitmap is written as is.
            Bitmap out = (scale < 1f || rotation != 0)
                ? Bitmap.createBitmap(sampled, 0, 0,
                    sampled.getWidth(), sampled.getHeight(), m, true)
                : sampled;
            try (OutputStream o = new FileOutputStream(outputPath)) {
                out.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            // Set only after the stream is closed, so a caller that sees state 2 finds the file
            // fully written.
            msg = "Photo opened"; state = 2;
        } catch (Throwable t) {
            // Any failure along the way, such as an unreadable uri or a failed write, is logged
            // and reported as state 4 with the exception's message.
            Log.w(TAG, "pick " + t);
            msg = "Could not open it: " + t.getMessage();
            state = 4;
        }
    }
}
