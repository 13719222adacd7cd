/*
 * Keeps a single profile picture as "profile.jpeg" inside the app's private "savedImage"
 * directory. Saving overwrites that file, loading decodes it and clearing deletes it. All three
 * methods build the same path on their own, so a change to the directory or file name must be made
 * in each of them.
 */
package app.quarebex.obj;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {
    private Context context;

    public ImageSaver(Context c) {
        this.context = c;
    }

    public void saveImageBitmap(Bitmap b) {

        ContextWrapper cw = new ContextWrapper(context);
        // getDir creates the directory when it does not exist yet.
        File directory = cw.getDir("savedImage", Context.MODE_PRIVATE);
        File photoPath = new File(directory, "profile.jpeg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(photoPath);
            // Quality 100 is the top of the 0 to 100 JPEG scale; failures are only logged, so the
            // caller gets no signal that saving failed.
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is absent (FileNotFoundException is an IOException) or when it
     * cannot be decoded.
     */
    public Bitmap loadSavedImage() {

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("savedImage", Context.MODE_PRIVATE);
        Bitmap thumbnail = null;
        File filePath = new File(directory, "profile.jpeg");
        try (FileInputStream fi = new FileInputStream(filePath)) {
            thumbnail = BitmapFactory.decodeStream(fi);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return thumbnail;
    }
    public void clearImage(){
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("savedImage", Context.MODE_PRIVATE);
        File filePath = new File(directory, "profile.jpeg");
        // The boolean result of delete is ignored, so clearing when no file exists does nothing
        // and raises no error.
        filePath.delete();
    }

}
