/*
 * Saves JPEG images into the device's shared image collection and maps image files to MediaStore
 * content URIs. findOrInsertImage looks up an existing image row by absolute file path and
 * registers the file when no row exists. saveBitmapToGallery writes a bitmap into a named
 * subfolder of DCIM. On Android 10 (Q) and later it goes through a MediaStore record; on older
 * releases it writes the file directly. Both branches end in one shared compress-and-close step.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GalleryImageSaver {

    /**
     * Returns one of three results: the content URI of the row whose DATA column equals the file's
     * absolute path, the URI of a newly inserted row when none matches but the file exists on
     * disk, or null when the file is missing. The cursor is closed on each of the three paths
     * before returning.
     */
    public static Uri findOrInsertImage(Context context, File imageFile) {
        String absPath = imageFile.getAbsolutePath();
        ContentResolver mContentResolver = context.getContentResolver();

        Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.Images.Media._ID
        }, MediaStore.Images.Media.DATA + "=? ", new String[] {
                absPath
        }, null);

        if (cursor != null && cursor.moveToFirst()) {
            // _ID is the only column in the projection, so getColumnIndex finds it. The numeric id
            // is appended as the last path segment of the collection URI.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);

        } else if (imageFile.exists()) {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, absPath);
            // Only the DATA path is set, and insert can itself return null, so callers must handle
            // null from this branch too.
            return mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Save a bitmap as a JPEG picture in a DCIM sub folder
     */
    public static Uri saveBitmapToGallery(Context context, String fileName, String photoName, @NonNull Bitmap bitmap) {
        // fileName names the folder under DCIM and photoName the file's base name, so "Snapshots"
        // and "cam1" give DCIM/Snapshots/cam1.jpg. The method returns null when storage is removed
        // or a folder, record or stream cannot be made; otherwise it returns the URI of the
        // written image.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_REMOVED)) {
            return null;
        }


        OutputStream outputStream = null;
        File file;
        Uri uri = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH puts the new record in the DCIM subfolder without the code building
            // any file path itself.
            String relativeLocation = Environment.DIRECTORY_DCIM + "/" + fileName;
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, photoName + ".jpg");
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/" + "jpeg");
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation);
            ContentResolver resolver = context.getContentResolver();
            try {
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (uri == null) {
                    Log.e("123", "Failed to create new MediaStore record.");
                    return null;
                }

                outputStream = resolver.openOutputStream(uri);
                if (outputStream == null) {
                    Log.e("123", "Failed to get output stream.");
                    return null;
                }
            } catch (IOException e) {
                if (uri != null) {
                    resolver.delete(uri, null, null);
                }
                Log.e("123", "IOException");
            }
        } else {
            File rootFiles = Environment.getExternalStorageDirectory();
            // The parent path plus the name rebuilds the storage root's own path, so DCIM is
            // created directly under that root.
            String bitFiles = rootFiles.getParent() + "/" + rootFiles.getName();
            file = new File(bitFiles, Environment.DIRECTORY_DCIM);
            // mkdir creates a single level, which is enough because the root already exists.
            // Failing to create either folder ends the method with null.
            if (!file.exists() && !file.mkdir()) {
                return null;
            }

            file = new File(file.getPath(), fileName);
            if (!file.exists() && !file.mkdir()) {
                return null;
            }

            final File pictureFile = new File(file.getAbsolutePath(), photoName + ".jpg");
            // A picture with the same name is removed before the new one is written in its place.
            if (pictureFile.exists()) {
                pictureFile.delete();
            }
            uri = Uri.fromFile(pictureFile);
            try {
                outputStream = new FileOutputStream(pictureFile);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        // A null stream here means an earlier step failed on either branch, so nothing is
        // compressed.
        if (outputStream != null) {
            // 100 is the top of the 0 to 100 quality range that Bitmap.compress accepts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } else {
            return null;
        }
        // A failure while closing is only printed; the URI is still returned.
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uri;
    }


}
