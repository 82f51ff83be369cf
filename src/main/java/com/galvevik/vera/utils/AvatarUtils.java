/*
 * Lets the user choose, square-crop and upload an avatar image, and deletes the avatar on request.
 * The flow runs through the caller's activity. startPickImageActivity opens the chooser, and the
 * activity must forward its onActivityResult and onRequestPermissionsResult here. A picked image
 * goes to a 1:1 crop screen, after a storage permission request when one is needed. The crop
 * result is shrunk to 512x512, encoded as PNG and posted to the avatar endpoint. Successful user
 * uploads and deletions post AvatarUpdated on the default EventBus, while contact uploads report
 * only through the caller's callback.
 */
package com.galvevik.vera.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.galvevik.vera.R;
import com.galvevik.vera.models.Contact;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * Avatar utils wrapper.
 */
public class AvatarUtils {
    /**
     * Avatar contact update event.
     */
    public static class AvatarUpdated {

    }

    /**
     * Set only when reading the picked image needs a permission, so onRequestPermissionsResult can
     * resume cropping with the same URI.
     */
    private static Uri mCropImageUri = null;

    /**
     * Start the pick image activity.
     * @param ctx activity context.
     */
    public static void startPickImageActivity(Context ctx) {
        // The context is cast to Activity, so any other Context throws ClassCastException; the
        // chooser's result returns to that activity with PICK_IMAGE_CHOOSER_REQUEST_CODE.
        CropImage.startPickImageActivity((Activity) ctx);
    }

    private static Bitmap compressBitmap(Bitmap originalImage){
        Logger.d("bitmap byte count: " + originalImage.getByteCount());
        // extractThumbnail center-crops and scales to exactly 512x512 whatever the input ratio; a
        // 4000x3000 photo becomes 512x512, which at 4 bytes per pixel is 1,048,576 bytes.
        Bitmap thumbImage = ThumbnailUtils.extractThumbnail(originalImage, 512, 512);
        Logger.d("new bitmap byte count: " + thumbImage.getByteCount());
        return thumbImage;
    }

    /**
     * Convert image into byte array.
     * @param ctx activity context
     * @param imageUri image uri.
     * @return byte array converted (or null).
     */
    private static byte[] convertImageToBitmap(Context ctx, Uri imageUri) {
        Bitmap bitmap;
        try {
            // Any decoding or access failure is logged and becomes a null result, which both
            // upload methods treat as a conversion error.
            bitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), imageUri);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return null;
        }
        bitmap = compressBitmap(bitmap);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument 0 here instead of lowering
        // image quality.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    /**
     * Update a picture for a contact
     * @param ctx activity context.
     * @param imageUri image uri.
     */
    public static void uploadContactAvatar(Context ctx, Contact c, Uri imageUri, RestCallback cb) {
        // When conversion fails, a warning is logged and cb receives onError.
        byte[] byteArray = convertImageToBitmap(ctx, imageUri);
        if (byteArray == null) {
            Logger.w("Error converting image to bytes !" + imageUri);
            cb.onError(new Exception("Error converting image to bytes"));
            return;
        }

        // The image is decoded before this check, so a contact without an id still costs a full
        // decode before the callback gets the error.
        if (c.contactId == null){
            Logger.w("Cannot upload contact avatar, contactID is null");
            cb.onError(new Exception("ContactID is null"));
            return;
        }

        // The contact id is appended to the path; the caller's callback receives the server result
        // directly and no AvatarUpdated event is posted.
        RestClient.getInstance().executePostData(
                ctx,
                "/restletrouter/FilesService/avatar/" + c.contactId,
                null,
                byteArray,
                RestClient.BITMAP,
                cb
        );
    }

    /**
     * Update a picture for a user.
     * @param ctx activity context.
     * @param imageUri image uri.
     */
    private static void uploadImage(Context ctx, Uri imageUri) {
        byte[] byteArray = convertImageToBitmap(ctx, imageUri);
        if (byteArray == null) {
            Logger.w("Error converting image to bytes !" + imageUri);
            return;
        }

        FirebaseHandler.logAnalytics(ctx, "photo_upload");

        RestClient.getInstance().executePostData(
                ctx,
                "/restletrouter/FilesService/avatar",
                null,
                byteArray,
                RestClient.BITMAP,
                new RestCallback() {
                    @Override
                    public void onError(Exception e) {
                        Logger.e(e.getMessage());
                    }

                    @Override
                    public void onSuccess(Reader res) {
                        Logger.i("picture upload success!");
                        // Listeners of AvatarUpdated are told only on success; failures are just
                        // logged.
                        EventBus.getDefault().post(new AvatarUpdated());
                    }
                }
        );
    }

    /**
     * Start crop image activity for the given image.
     */
    private static void startCropImageActivity(Context ctx, Uri imageUri) {
        Activity callerActivity = (Activity) ctx;
        // The crop screen forces a square frame, so each user avatar is square before the 512x512
        // step; its result comes back with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setActivityTitle(ctx.getString(R.string.crop_menu_title))
                .setFixAspectRatio(true)
                .setAspectRatio(1, 1)
                .start(callerActivity);
    }

    /**
     * Handle permission grant result.
     */
    public static void onRequestPermissionsResult(Context ctx, int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE:
                // Only the first grant result is checked because a single permission was requested
                // in onActivityResult; a denial ends the flow without cropping.
                if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(ctx, mCropImageUri);
                }
                break;
            default:
        }
    }

    /**
     * Handle activity result.
     */
    public static void onActivityResult(Context ctx, int requestCode, int resultCode, Intent data) {
        Activity callerActivity = (Activity) ctx;
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(ctx, data);

            // Check whether reading the picked URI requires the external storage permission.
            boolean requirePermissions = false;
            if (CropImage.isReadExternalStoragePermissionsRequired(ctx, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                requirePermissions = true;
                mCropImageUri = imageUri;
                callerActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            }

            if (!requirePermissions) {
                startCropImageActivity(ctx, imageUri);
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before the result code is checked because both the success
            // URI and the error message come from it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                uploadImage(ctx, result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A cancelled crop matches neither branch and is dropped without feedback.
                ErrorManager.showPopup(ctx, result.getError().getMessage(), null, ErrorManager.ErrorLevel.ERROR);
            }
        }
    }

    /**
     * Delete the avatar image for the user.
     * @param ctx activity context.
     */
    public static void resetAvatar(Context ctx) {
        // Uses the application context rather than the caller's; on success AvatarUpdated lets
        // listeners refresh, and errors are only logged.
        RestClient.getInstance().executeDelete(
                ctx.getApplicationContext(),
                "/restletrouter/FilesService/avatar",
                null,
                new RestCallback() {
                    @Override
                    public void onError(Exception e) {
                        Logger.e(e.getMessage());
                    }

                    @Override
                    public void onSuccess(Reader res) {
                        EventBus.getDefault().post(new AvatarUpdated());
                    }
                }
        );
    }
}
