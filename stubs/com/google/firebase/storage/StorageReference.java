/*
 * Stand-in for Cloud Storage's StorageReference. Like the backend's resize step, every uploaded
 * "<name>.jpeg" also gets "<name>_200x200.jpeg", scaled to fit 200x200, beside it.
 */
package com.google.firebase.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;

public class StorageReference {
    private static final int THUMB = 200;

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /**
     * Returns a completed Task<Void>; the real putBytes returns an UploadTask, which completes
     * later and reports progress.
     */
    public Task<Void> putBytes(byte[] bytes) {
        FirebaseStorage.files.put(path, bytes.clone());
        Bitmap image = path.endsWith(".jpeg") ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        if (image != null) {
            float scale = Math.min(1f, (float) THUMB / Math.max(image.getWidth(), image.getHeight()));
            Bitmap thumb = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                    Math.max(1, Math.round(image.getHeight() * scale)), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            FirebaseStorage.files.put(path.replace(".jpeg", "_" + THUMB + "x" + THUMB + ".jpeg"), out.toByteArray());
        }
        return Tasks.forResult(null);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = FirebaseStorage.files.get(path);
        if (bytes == null)
            return Tasks.forException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location " + path));
        if (bytes.length > maxDownloadSizeBytes)
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, "The maximum allowed buffer size was exceeded."));
        return Tasks.forResult(bytes.clone());
    }
}
