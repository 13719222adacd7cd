/*
 * Loads a photo for display, either from the file a camera app wrote or from a content Uri picked
 * in a gallery. The photo is decoded at a reduced power-of-two sample size and then turned upright
 * according to its EXIF orientation tag. Call createImageFile before starting a capture, or
 * setSelectedImage before reading a picked image, because handleSamplingAndRotationBitmap reads
 * from whichever source its boolean selects. That source is opened three separate times: once for
 * the bounds, once for the pixels and once for the EXIF data. getResizedBitmap can then shrink the
 * result further.
 */
package app.quarebex.obj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picture taken by the camera into createImageFile's file, or picked from the gallery,
 * sampled down and turned upright by its EXIF orientation.
 */
public class ImageModifier {
    /**
     * Longest side, in pixels, of the decoded and of the resized picture.
     */
    private static final int MAX_DECODE_SIZE = 1024;
    private static final int MAX_IMAGE_SIZE = 512;

    private Context context;
    /**
     * Set only by createImageFile and read only when fromCamera is true; each call to
     * createImageFile replaces it, so only the most recent capture file can be read back.
     */
    private File imageFile;
    /**
     * Read only when fromCamera is false, so it must be set before a non-camera read.
     */
    private Uri selectedImage;

    public ImageModifier(Context context) {
        this.context = context;
    }

    /**
     * A new file for the camera to write, under files/pictures, which the FileProvider shares.
     */
    public File createImageFile() throws IOException {
        File directory = new File(context.getFilesDir(), "pictures");
        // mkdirs runs only when the directory is missing; if it also fails to create it, the
        // capture cannot proceed and the caller gets an IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No picture directory");
        // createTempFile puts a generated part between the prefix and the suffix, so every capture
        // gets a distinct, already existing, empty file.
        imageFile = File.createTempFile("camera_", ".jpeg", directory);
        return imageFile;
    }

    public void setSelectedImage(Uri selectedImage) {
        this.selectedImage = selectedImage;
    }

    public Bitmap handleSamplingAndRotationBitmap(boolean fromCamera) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass returns no bitmap but fills outWidth and outHeight, so the sample
        // size can be chosen without allocating pixels.
        options.inJustDecodeBounds = true;
        // A stream is used up by a decode, so each pass opens a new one and try-with-resources
        // closes it.
        try (InputStream in = open(fromCamera)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        // The loop stops at the largest power of two that still leaves the longer side at least
        // MAX_DECODE_SIZE. For 4000 by 3000: 4000/2 = 2000 gives 2, then 4000/4 = 1000 stops it,
        // so the decode is 2000 by 1500. If the bounds pass could not read the image, the sizes
        // are -1, the size stays 1, and the next decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        // Must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = open(fromCamera)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // decodeStream returns null for data it cannot decode, and this turns that into the same
        // exception type as a failed open.
        if (bitmap == null) throw new IOException("Not an image");
        int orientation;
        try (InputStream in = open(fromCamera)) {
            // A missing orientation tag reads as ORIENTATION_NORMAL, so pictures without EXIF are
            // returned unrotated.
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        // Only the three pure rotations are handled; mirrored and transposed orientations fall
        // through to default and are returned as decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return rotate(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180: return rotate(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270: return rotate(bitmap, 270);
            default: return bitmap;
        }
    }

    /**
     * Scales down so that the longer side is at most MAX_IMAGE_SIZE; smaller pictures are kept.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap) {
        // Worked example: for 1000 by 800 the scale is 512/1000 = 0.512, giving 512 by 410 (409.6
        // rounded); for 400 by 300 the scale is 1.28, so the same bitmap object is returned.
        float scale = (float) MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    private InputStream open(boolean fromCamera) throws IOException {
        if (fromCamera) return new FileInputStream(imageFile);
        InputStream in = context.getContentResolver().openInputStream(selectedImage);
        // ContentResolver.openInputStream can return null, so that case is turned into an
        // IOException like any other open failure.
        if (in == null) throw new IOException("Cannot open " + selectedImage);
        return in;
    }

    private Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotating by 90 or 270 swaps width and height in the new bitmap; filter=true smooths the
        // resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
