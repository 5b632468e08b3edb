/*
 * Lets an activity take a photo with the system camera into one fixed file, shrink it if it is
 * large, and then notify native code. The static path set by prepare is the shared state:
 * takePicture hands that file to the camera through a FileProvider URI, and getFileName reads the
 * path back. Callers must run prepare before takePicture or getFileName, and must pass their
 * activity results to onActivityResult so that the downscale and the native photoTaken call
 * happen.
 */
package com.ralvenix.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class PhotoUtils {
    private static final String TAG = "PhotoUtils";
    private static final int REQUEST_IMAGE_CAPTURE = 1116;

    /**
     * Absolute path of the capture file, null until prepare runs. Every prepare uses the same file
     * name, so a new photo overwrites the previous one.
     */
    private static String sCurrentPhotoPath;

    public static void takePicture(Activity activity) {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // The check runs only when a camera app exists; with none, the method returns with no
            // error and no callback.
            if (sCurrentPhotoPath == null) {
                throw new IllegalStateException("Call to 'PhotoUtils.takePicture' without 'PhotoUtils.prepare' being called");
            }
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie inside its configured paths, or getUriForFile throws IllegalArgumentException.
            Uri photoURI = FileProvider.getUriForFile(activity,
                    "com.ralvenix.running_common",
                    new File(sCurrentPhotoPath));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    public static File prepare(Activity activity) {
        final File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final File image = new File(storageDir, "running_photo.jpg");

        sCurrentPhotoPath = image.getAbsolutePath();
        Log.d(TAG, "Photo Path is " + sCurrentPhotoPath);
        return image;
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns true for the camera request code whatever the result; any other code returns
        // false.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            Log.d(TAG, "Result code is " + resultCode);
            // A cancelled camera took no photo, so the game is not told of one.
            if (resultCode == Activity.RESULT_OK) {
                downscaleThePhoto();
                BackendForNativeCode.execNativeMethod(new Runnable() {
                    public void run() {
                        photoTaken();
                    }
                });
            }
            return true;
        }
        return false;
    }

    public synchronized static String getFileName() {
        if (sCurrentPhotoPath == null) {
            throw new IllegalStateException("Call to 'PhotoUtils.getFileName' without 'PhotoUtils.prepare' being called");
        }
        return sCurrentPhotoPath;
    }

    private static void downscaleThePhoto() {
        final int maxSize = 4096;
        try {
            final BitmapFactory.Options boundMeasuringOptions = new BitmapFactory.Options();
            boundMeasuringOptions.inJustDecodeBounds = true;
            InputStream in = new FileInputStream(getFileName());
            BitmapFactory.decodeStream(in, null, boundMeasuringOptions);
            in.close();
            int inSampleSize = 1;
            // Doubles the sample size until both scaled sides are under 4096. For a 6000 by 4000
            // photo, size 1 fails because 6000 >= 4096, and size 2 gives 3000 by 2000, so the
            // image is decoded at half size. A side of exactly 4096 also forces size 2.
            while (boundMeasuringOptions.outWidth / inSampleSize >= maxSize ||
                    boundMeasuringOptions.outHeight / inSampleSize >= maxSize) {
                inSampleSize *= 2;
            }
            if (inSampleSize == 1) {
                return;
            }
            final BitmapFactory.Options scalingOptions = new BitmapFactory.Options();
            scalingOptions.inSampleSize = inSampleSize;
            in = new FileInputStream(getFileName());
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, scalingOptions);
            in.close();
            // Overwrites the original file with the smaller image at JPEG quality 90. Any
            // exception is only logged, and onActivityResult still reports the photo.
            OutputStream out = new FileOutputStream(getFileName());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception caught", e);
        }
    }

    private static native void photoTaken();

    private PhotoUtils() {
    }
}
