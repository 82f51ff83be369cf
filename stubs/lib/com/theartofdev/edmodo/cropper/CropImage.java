/*
 * Small working replacement for the image cropper library (com.theartofdev.edmodo.cropper), which
 * cannot be had here, written from the app's callers: pick a picture through the system's content
 * picker, crop it in CropImageActivity (a frame of the asked aspect ratio, square by default, that
 * the user moves over the picture) and hand back the cropped file's Uri and the crop rectangle.
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;

public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_TITLE = "CROP_IMAGE_EXTRA_TITLE";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_RESULT_RECT = "CROP_IMAGE_EXTRA_RESULT_RECT";
    static final String EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

    private CropImage() {
    }

    /** Opens a chooser of the apps that can pick a picture; the answer comes with request code 200. */
    public static void startPickImageActivity(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /** The Uri of the picture picked, or null. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data == null ? null : data.getData();
    }

    /**
     * True when the picture cannot be read yet and the storage read permission, not granted, may
     * open it.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null;
        } catch (Exception e) {
            return true;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop screen's answer carried by data, or null when there is none (cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || !(data.hasExtra(EXTRA_RESULT_URI) || data.hasExtra(EXTRA_RESULT_ERROR))) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Rect) data.getParcelableExtra(EXTRA_RESULT_RECT),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    /** Settings of the crop screen, started with start(Activity). */
    public static final class ActivityBuilder {
        private final Uri source;
        private CharSequence title;
        private boolean fixAspectRatio;
        private int aspectX = 1;
        private int aspectY = 1;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /** The frame keeps the aspect ratio of setAspectRatio; without it the frame is square. */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            if (x <= 0 || y <= 0) {
                throw new IllegalArgumentException("aspect ratio must be positive");
            }
            this.aspectX = x;
            this.aspectY = y;
            return this;
        }

        /** Starts the crop screen; its answer comes with request code 203. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            if (title != null) {
                intent.putExtra(EXTRA_TITLE, title);
            }
            intent.putExtra(EXTRA_ASPECT_X, fixAspectRatio ? aspectX : 1);
            intent.putExtra(EXTRA_ASPECT_Y, fixAspectRatio ? aspectY : 1);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** The crop screen's answer: the cropped file, the crop rectangle in the picture, or the error. */
    public static final class ActivityResult {
        private final Uri uri;
        private final Rect cropRect;
        private final Exception error;

        ActivityResult(Uri uri, Rect cropRect, Exception error) {
            this.uri = uri;
            this.cropRect = cropRect;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Rect getCropRect() {
            return cropRect;
        }

        public Exception getError() {
            return error;
        }
    }
}
