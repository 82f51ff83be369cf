/*
 * Loads, sizes, shares and saves the images attached to chat messages. drawImage scales a message
 * image to a fixed on-screen width and draws it with Glide using rounded corners. shareImage and
 * loadImageSize take the image's URL from the message: when the media cache already has the file,
 * they decrypt it to a temporary file; otherwise they start a cache download and repeat that step
 * when it completes. shareImage then hands the file to showMediaShareIntent or
 * copyMediaFileToDownloadFolder. loadImageSize instead posts an ImageSize event on the default
 * EventBus, where an empty URI with 0x0 size means failure. The share and copy methods share one
 * folder layout, and both must build the same paths.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.models.mtrx.MtrxMessage;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.views.GlideTransformationRoundedCorners;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.JsonUtils;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.db.MXMediaCache;
import org.matrix.androidsdk.listeners.IMXMediaDownloadListener;
import org.matrix.androidsdk.listeners.MXMediaDownloadListener;

/**
 * Stateless holder of static helpers; the only shared state is the two folder-name constants and
 * the singletons it calls (MtrxControl, EventBus, PopupLoadInProgress).
 */
public class ImageUtils {

    /**
     * Subfolder name for share copies; it also makes copyMediaFileToDownloadFolder use internal
     * app storage and the fixed "shared_media" file name instead of the public Downloads folder.
     */
    public static final String TEMPORARY_PATH = "temporary";
    /**
     * Subfolder under the public Downloads app folder where images saved for the user are placed.
     */
    public static final String SHARED_PATH = "shared";

    /**
     * Sizes the ImageView to 125 dp wide with a height that keeps the source aspect ratio, then
     * loads urlSource into it, hiding dot_loader when the load ends either way. originalW and
     * originalH must be the source pixel size; a square keeps 125x125 dp.
     */
    public static void drawImage(Context context, String senderId, String urlSource, int originalW, int originalH, ImageView image, RelativeLayout dot_loader) {

        float realW;
        float realH;

        // Both start at 125 dp in pixels, so a square image needs no scaling. At density 2 this is
        // 250 px.
        realW = Ui.dpToPx(context, 125);
        realH = Ui.dpToPx(context, 125);
        // Corner radius is 8% of the width, e.g. 250 px wide gives a 20 px radius.
        float r = (realW / 100) * 8.0F; // = 8% sizeW

        // normalize image size
        if (originalW != originalH) { // if is a square the upper is ok
            // Both branches scale the width to exactly realW and scale the height by the same
            // factor. Example at 250 px: 1000x500 gives ratio 4 and height 125; 100x200 gives
            // ratio 2.5 and height 500.
            if (originalW > realW) { // we have to reduce the image
                float ratio = originalW / realW;
                realH = (originalH / ratio);
            } else {
                float ratio = realW / originalW;
                realH = (originalH * ratio);

            }
        }

        // The view size is set before the Glide load so the transformation and the view agree on
        // the same rounded pixel size.
        image.getLayoutParams().width = Math.round(realW);
        image.getLayoutParams().height = Math.round(realH);

        image.requestLayout();

        // Glide.with on a destroyed Activity throws, so the load is skipped. The view has already
        // been resized and dot_loader is left as it is.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                Logger.d("Glide drawImage stop. Activity is destroyed or is finishing!");
                return;
            }
        }

        GlideTransformationRoundedCorners transform;

        String myUserId = MtrxControl.getInstance().getMyMtrxUserId();

        GlideTransformationRoundedCorners.CornerType cornerType = null;

        // Messages sent by the current user get the OTHER_BOTTOM_RIGHT corner style and everyone
        // else's get OTHER_TOP_LEFT. A null senderId counts as another user.
        if(null != senderId && senderId.equals(myUserId)){ // mine
            cornerType = GlideTransformationRoundedCorners.CornerType.OTHER_BOTTOM_RIGHT;
        } else { // other user
            cornerType = GlideTransformationRoundedCorners.CornerType.OTHER_TOP_LEFT;
        }

        // The transformation gets the rounded target width and height, so the corners are cut for
        // the final displayed size rather than the source size.
        transform = new GlideTransformationRoundedCorners(context, Math.round(r),0, cornerType, Math.round(realW), Math.round(realH));

        Glide.with(context)
                .load(urlSource)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The loader is hidden on failure as well as success, so a broken URL
                        // never leaves the spinner running.
                        dot_loader.setVisibility(View.GONE);

                        // Returning false lets Glide carry on with its normal handling of the
                        // target, such as setting the drawable or showing the error placeholder.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        dot_loader.setVisibility(View.GONE);
                        return false;
                    }
                })
                .apply(RequestOptions.bitmapTransform(transform))
                .into(image);
    }

    /**
     * Copies the file to a fixed internal path and opens a chooser that offers both sending
     * (ACTION_SEND) and viewing (ACTION_VIEW) it as the given MIME type. The file name must
     * contain a dot, because the extension is taken from its last dot.
     */
    public static void showMediaShareIntent(final Context context, final File file, String type) {

        // Runs synchronously on the caller's thread with showSavedMessage false, so a failed copy
        // is silent and the chooser is still opened on whatever is at the target path.
        copyMediaFileToDownloadFolder(context, file, TEMPORARY_PATH, false);

        // This path must match the one copyMediaFileToDownloadFolder builds for TEMPORARY_PATH:
        // filesDir, the app folder, temporary, then "shared_media" plus the extension. For
        // example, /x/photo.jpg becomes .../temporary/shared_media.jpg. Every share overwrites
        // this one file.
        File fileShared = new File(
                context.getFilesDir().toString()
                    + "/"
                    + "com.example.app"
                    + "/"
                    + TEMPORARY_PATH
                    + "/"
                    + "shared_media"
                    + file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."))
        );

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            uri = FileProvider.getUriForFile(context, "com.example.app.provider", fileShared);
        } else {
            uri = Uri.fromFile(fileShared);
        }
        Logger.in("intent uri " + uri.toString());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without read permission, the receiving app could not open the content URI.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Open with
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The view intent shares the same URI and permission, so "open with" targets can read the
        // file too.
        intent.setDataAndType(uri, type);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        // The chooser is built around the send intent, and the view intent is added as an extra
        // initial choice, so one dialog lists both kinds of target.
        Intent chooserIntent = Intent.createChooser(shareIntent, "");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        // NEW_TASK is required because the context may be a non-Activity context such as the
        // application context.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(chooserIntent);

    }

    /**
     * Copies file byte for byte into a per-app subfolder and replaces any earlier file of the same
     * name. The base folder is the public Downloads directory, or internal filesDir when path is
     * TEMPORARY_PATH. In every outcome it hides the progress popup, and only when showSavedMessage
     * is true does it show a success or failure toast.
     */
    public static void copyMediaFileToDownloadFolder(
            final Context context,
            File file,
            String path,
            boolean showSavedMessage
    ) {
        Logger.in("copy " + file.getAbsolutePath());

        // The default base is public external storage, so saving to SHARED_PATH depends on the app
        // being able to write there.
        File downloadFolder = new File(android.os.Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).toString());

        // Temporary share copies stay in private internal storage and are reached only through the
        // FileProvider URI.
        if(TEMPORARY_PATH.equals(path)) {
            downloadFolder = new File(context.getFilesDir().toString());
        }
        File airmobFolder = new File(downloadFolder.toString()+"/"+ "com.example.app");
        if(!airmobFolder.exists()){
            airmobFolder.mkdirs();
        }
        // The mkdirs call here would also create the app folder. Both results are ignored, so a
        // failure only shows up when the output stream is opened.
        File pathMediaFileFolder = new File(downloadFolder.toString()+"/"+"com.example.app"+"/"+path);
        if(!pathMediaFileFolder.exists()){
            pathMediaFileFolder.mkdirs();
        }
        String fileName = file.getName();

        // Temporary copies all use the one name so each share replaces the last. Other paths keep
        // the source file's name.
        if(TEMPORARY_PATH.equals(path)) {
            fileName = "shared_media"+file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
        }

        File myFile = new File(downloadFolder.toString()+"/"+"com.example.app"+"/"+path+"/"+fileName);
        // An existing file is removed first so the copy never appends to or mixes with older
        // content.
        if(myFile.exists()) {
            myFile.delete();
        }


        // try-with-resources closes both streams even when reading or writing throws.
        try (InputStream in = new FileInputStream(file)) {
            try (OutputStream out = new FileOutputStream(myFile)) {


                // Copies in 1 KB chunks until read returns -1 at end of stream.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                // Reached only after the whole file has been written.
                PopupLoadInProgress.hide();
                if(showSavedMessage) {
                    Toast.makeText(
                            context,
                            context.getString(R.string.mtrx_message_options_file_saved, myFile.getAbsolutePath()),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        } catch (IOException e) {
            // Opening either stream or any read or write failing ends here. The target may then be
            // missing or partly written.
            PopupLoadInProgress.hide();
            if(showSavedMessage) {
                Toast.makeText(context, context.getString(R.string.mtrx_message_options_file_cannot_saved), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Gets the message's image as a local file, then either opens the share chooser or saves it
     * into Downloads/SHARED_PATH. downloadOnly picks between the two. The work finishes
     * asynchronously, and each branch that ends it hides the progress popup and shows a generic
     * error popup on failure.
     */
    public static void shareImage(final Context context, MtrxMessage item, final boolean downloadOnly) {
        Logger.in();

        final MtrxMessage fItem = item;
        final MXMediaCache mediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();

        // Without a media cache nothing can be fetched, so the flow ends at once with the generic
        // error.
        if(mediaCache == null) {
            Logger.w("mediaCache is invalid");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(),
                    R.string.mtrx_error_generic,
                    "",
                    ErrorManager.ErrorLevel.ERROR);
        } else {

            String url = item.imageDetail.originalurl;
            final String mimeType = item.imageDetail.mimeType;

            // For encrypted media the cache key and download source is the encrypted file's URL,
            // not originalurl. Both the cache lookup and the download use this value.
            if (null != item.imageDetail.encryptedFileInfo) {
                if (null != item.imageDetail.encryptedFileInfo.url) {
                    url = item.imageDetail.encryptedFileInfo.url;
                }
            }
            final String imageUrl = url;


            // Cached case: the cache writes a temporary decrypted copy, passing the encryption
            // info, which may be null for plain media, and returns it through the callback.
            if (mediaCache.isMediaCached(url, mimeType)) {
                mediaCache.createTmpDecryptedMediaFile(url, mimeType, item.imageDetail.encryptedFileInfo, new SimpleApiCallback<File>() {
                    @Override
                    public void onSuccess(File aFile) {
                        PopupLoadInProgress.hide();
                        if (null != aFile) {
                            // A save copies the temporary file into public Downloads with a toast.
                            // A share copies it into internal storage for the FileProvider.
                            if (!downloadOnly) {
                                showMediaShareIntent(context, aFile, "image/*");
                            } else {
                                copyMediaFileToDownloadFolder(context, aFile, SHARED_PATH,true);
                            }
                        } else {
                            ErrorManager.showPopup(App.getAppContext(),
                                    R.string.mtrx_error_generic,
                                    "",
                                    ErrorManager.ErrorLevel.ERROR);
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        Logger.w("get image error " + e.getMessage());
                        PopupLoadInProgress.hide();
                        ErrorManager.showPopup(App.getAppContext(),
                                R.string.mtrx_error_generic,
                                "",
                                ErrorManager.ErrorLevel.ERROR);
                    }

                    @Override
                    public void onMatrixError(MatrixError e) {
                        Logger.w("get image error " + e.mErrorBodyAsString);
                        PopupLoadInProgress.hide();
                        ErrorManager.showPopup(App.getAppContext(),
                                R.string.mtrx_error_generic,
                                "",
                                ErrorManager.ErrorLevel.ERROR);
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        Logger.w("get image error " + e.getMessage());
                        PopupLoadInProgress.hide();
                        ErrorManager.showPopup(App.getAppContext(),
                                R.string.mtrx_error_generic,
                                "",
                                ErrorManager.ErrorLevel.ERROR);
                    }
                });
            } else {

                // Not cached: a cache download is started. A null id means no download could be
                // started, which leads to the Glide branch below.
                String downloadId = mediaCache.downloadMedia(context, MtrxControl.getInstance().getMXSession().getHomeServerConfig(), url, mimeType, item.imageDetail.encryptedFileInfo);
                if (downloadId != null) {
                    // The listener is registered under this id. Each callback still checks the id
                    // it receives and ignores events for other downloads.
                    mediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {
                        @Override
                        public void onDownloadError(String aDownloadId, JsonElement jsonElement) {
                            // The error body is turned into a MatrixError only for logging. The
                            // user always sees the same generic popup.
                            if (aDownloadId.equals(downloadId)) {
                                MatrixError mMatrixError = JsonUtils.toMatrixError(jsonElement);
                                if (null != mMatrixError) {
                                    Logger.d("onDownloadError " + mMatrixError.getLocalizedMessage());
                                }
                                PopupLoadInProgress.hide();
                                ErrorManager.showPopup(App.getAppContext(),
                                        R.string.mtrx_error_generic,
                                        "",
                                        ErrorManager.ErrorLevel.ERROR);
                            }
                        }

                        @Override
                        public void onDownloadProgress(String aDownloadId, IMXMediaDownloadListener.DownloadStats aDownloadStats) {
                            if (aDownloadId.equals(downloadId)) {
                                Logger.d("onDownloadProgress " + aDownloadStats.mProgress);
                            }
                        }

                        @Override
                        public void onDownloadComplete(String aDownloadId) {

                            // After the download, the same decrypt-then-share-or-save flow as the
                            // cached branch runs. If the media is still not in the cache, nothing
                            // further happens in this listener.
                            if (aDownloadId.equals(downloadId) && mediaCache.isMediaCached(imageUrl, mimeType)) {
                                mediaCache.createTmpDecryptedMediaFile(imageUrl, mimeType, fItem.imageDetail.encryptedFileInfo, new SimpleApiCallback<File>() {
                                    @Override
                                    public void onSuccess(File aFile) {
                                        PopupLoadInProgress.hide();
                                        if (null == aFile) {
                                            ErrorManager.showPopup(App.getAppContext(),
                                                    R.string.mtrx_error_generic,
                                                    "",
                                                    ErrorManager.ErrorLevel.ERROR);
                                        } else if (!downloadOnly) {
                                            showMediaShareIntent(context, aFile, "image/*");
                                        } else {
                                            copyMediaFileToDownloadFolder(context, aFile, SHARED_PATH,true);
                                        }
                                    }

                                    @Override
                                    public void onNetworkError(Exception e) {
                                        Logger.w("get image error " + e.getMessage());
                                        PopupLoadInProgress.hide();
                                        ErrorManager.showPopup(App.getAppContext(),
                                                R.string.mtrx_error_generic,
                                                "",
                                                ErrorManager.ErrorLevel.ERROR);
                                    }

                                    @Override
                                    public void onMatrixError(MatrixError e) {
                                        Logger.w("get image error " + e.mErrorBodyAsString);
                                        PopupLoadInProgress.hide();
                                        ErrorManager.showPopup(App.getAppContext(),
                                                R.string.mtrx_error_generic,
                                                "",
                                                ErrorManager.ErrorLevel.ERROR);
                                    }

                                    @Override
                                    public void onUnexpectedError(Exception e) {
                                        Logger.w("get image error " + e.getMessage());
                                        PopupLoadInProgress.hide();
                                        ErrorManager.showPopup(App.getAppContext(),
                                                R.string.mtrx_error_generic,
                                                "",
                                                ErrorManager.ErrorLevel.ERROR);
                                    }
                                });
                            }
                        }
                    });

                } else {

                    // Fallback when no cache download started: Glide fetches the same URL as a
                    // bitmap at the message's original size, with no decryption step.
                    Glide.with(context)
                            .asBitmap()
                            .load(url)
                            .into(new CustomTarget<Bitmap>(fItem.imageDetail.originalW, fItem.imageDetail.originalH) {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                                    try {
                                        // The file name is the last URL path segment plus .png,
                                        // e.g. ".../abc123" becomes "abc123.png". The same URL
                                        // always writes over the same file.
                                        String imagePath = imageUrl.substring(imageUrl.lastIndexOf("/") + 1) + ".png";
                                        File downloadFolder = new File(android.os.Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_DOWNLOADS).toString());
                                        String pathName = downloadFolder.toString()+"/"+"com.example.app"+"/"+SHARED_PATH+ "/";
                                        File file = new File(pathName + imagePath);
                                        // create directory if it doesn't exist
                                        file.getParentFile().mkdirs();
                                        FileOutputStream fos = new FileOutputStream(file);
                                        // Glide's bitmap is written as PNG, and the quality value
                                        // does not affect PNG output. The stream is closed only on
                                        // the success path.
                                        resource.compress(Bitmap.CompressFormat.PNG, 90, fos);
                                        fos.close();

                                        PopupLoadInProgress.hide();
                                        // The file is already in public Downloads, so a save only
                                        // needs the toast, while a share still copies it into
                                        // internal storage for the FileProvider.
                                        if (!downloadOnly) {
                                            showMediaShareIntent(context, file, "image/*");
                                        } else {
                                            Toast.makeText(
                                                    context,
                                                    context.getString(R.string.mtrx_message_options_file_saved, pathName + imagePath),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    } catch (IOException | IllegalArgumentException e) {
                                        PopupLoadInProgress.hide();

                                        ErrorManager.showPopup(App.getAppContext(),
                                                R.string.mtrx_error_generic,
                                                "",
                                                ErrorManager.ErrorLevel.ERROR);
                                    }
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });

                }


            }
        }
    }


    /**
     * Works out the URI and pixel size to show for a message image and posts them as an ImageSize
     * event, either at once or after a cache download or decryption. thumbnail asks for the
     * thumbnail URL when one exists. A local file result always carries the original dimensions,
     * and any failure posts ("", 0, 0).
     */
    public static void loadImageSize(final MtrxMessage item, final boolean thumbnail) {
        Logger.in();

        final MtrxMessage fItem = item;
        MXMediaCache mediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
        if(mediaCache == null) {
            Logger.w("mediaCache is invalid");
            // Failure is signalled by an event instead of a return value, so subscribers get an
            // answer on every path.
            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
        } else {

            String url = item.imageDetail.originalurl;
            final String mimeType = item.imageDetail.mimeType;

            // Only an encryptedFileInfo with a non-null URL counts as encrypted. That URL then
            // replaces the resolved URL as the image source.
            boolean isEncrypted = false;
            if (null != item.imageDetail.encryptedFileInfo) {
                if (null != item.imageDetail.encryptedFileInfo.url) {
                    isEncrypted = true;
                }
            }

            // The thumbnail is used only when it was requested and a thumbnail URL exists.
            // Otherwise the original is used.
            boolean isThumbAvailable = (item.imageDetail.thumbnailUrl != null);

            // Resolve url
            if (thumbnail && isThumbAvailable) {
                if (item.imageDetail.thumbnailUrl.startsWith("mxc:")) {
                    // URL resolver when is thumbnail
                    url = item.imageDetail.thumbnailUrl;
                    url = MtrxControl.getInstance().resolveURL(url);
                } else {
                    url = item.imageDetail.thumbnailUrl;
                }
            } else {
                // URL resolver when is original
                if(item.imageDetail.originalurl.startsWith("mxc:")) {
                    url = item.imageDetail.originalurl;
                    url = MtrxControl.getInstance().resolveURL(url);
                }else {
                    url = item.imageDetail.originalurl;
                }
            }

            // An encrypted image is always loaded from its encrypted file, even when a thumbnail
            // was asked for.
            final String imageUrl = isEncrypted ? item.imageDetail.encryptedFileInfo.url : url;
            if (mediaCache.isMediaCached(imageUrl, mimeType)) {
                mediaCache.createTmpDecryptedMediaFile(imageUrl, mimeType, item.imageDetail.encryptedFileInfo, new SimpleApiCallback<File>() {
                    @Override
                    public void onSuccess(File aFile) {
                        if (null != aFile) {
                            EventBus.getDefault().post(new MtrxMessage.ImageSize(Uri.fromFile(aFile).toString(), fItem.imageDetail.originalW, fItem.imageDetail.originalH));
                        } else {
                            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                        }
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        Logger.w("get image error " + e.getMessage());
                        EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                    }

                    @Override
                    public void onMatrixError(MatrixError e) {
                        Logger.w("get image error " + e.mErrorBodyAsString);
                        EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                    }

                    @Override
                    public void onUnexpectedError(Exception e) {
                        Logger.w("get image error " + e.getMessage());
                        EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                    }
                });
            } else {


                // Downloading uses the application context, because this method has no caller
                // context.
                String downloadId = mediaCache.downloadMedia(App.getAppContext(), MtrxControl.getInstance().getMXSession().getHomeServerConfig(), imageUrl, mimeType, item.imageDetail.encryptedFileInfo);
                if (downloadId != null) {
                    mediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {
                        @Override
                        public void onDownloadError(String aDownloadId, JsonElement jsonElement) {
                            // Events for other downloads are ignored. A matching error posts the
                            // empty result.
                            if (aDownloadId.equals(downloadId)) {
                                MatrixError mMatrixError = JsonUtils.toMatrixError(jsonElement);
                                if (null != mMatrixError) {
                                    Logger.d("onDownloadError " + mMatrixError.getMessage());
                                }
                                EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                            }
                        }

                        @Override
                        public void onDownloadProgress(String aDownloadId, IMXMediaDownloadListener.DownloadStats aDownloadStats) {
                            if (aDownloadId.equals(downloadId)) {
                                Logger.d("onDownloadProgress " + aDownloadStats.mProgress);
                            }
                        }

                        @Override
                        public void onDownloadComplete(String aDownloadId) {
                            Logger.d("==> onDownloadComplete");
                            // Once complete, the file is decrypted and posted the same way as the
                            // cached case. If the media is still not in the cache, no event is
                            // posted for this request.
                            if (aDownloadId.equals(downloadId) && mediaCache.isMediaCached(imageUrl, mimeType)) {
                                mediaCache.createTmpDecryptedMediaFile(imageUrl, mimeType, fItem.imageDetail.encryptedFileInfo, new SimpleApiCallback<File>() {
                                    @Override
                                    public void onSuccess(File aFile) {
                                        if (null != aFile) {
                                            EventBus.getDefault().post(new MtrxMessage.ImageSize(Uri.fromFile(aFile).toString(), fItem.imageDetail.originalW, fItem.imageDetail.originalH));
                                        } else {
                                            EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                                        }
                                    }

                                    @Override
                                    public void onNetworkError(Exception e) {
                                        Logger.w("get image error " + e.getMessage());
                                        EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                                    }

                                    @Override
                                    public void onMatrixError(MatrixError e) {
                                        Logger.w("get image error " + e.mErrorBodyAsString);
                                        EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                                    }

                                    @Override
                                    public void onUnexpectedError(Exception e) {
                                        Logger.w("get image error " + e.getMessage());
                                        EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Encrypted media cannot be shown from its remote URL, so a failed download
                    // start is a hard error, with a popup and an empty event.
                    if (isEncrypted) {
                        Logger.w("Cannot find encrypted image");
                        PopupLoadInProgress.hide();
                        ErrorManager.showPopup(App.getAppContext(),
                                R.string.mtrx_error_generic,
                                "",
                                ErrorManager.ErrorLevel.ERROR);

                        EventBus.getDefault().post(new MtrxMessage.ImageSize("", 0, 0));

                    } else {
                        // Unencrypted media falls back to the remote URL, and the posted size
                        // matches whichever image the URL points to: thumbnail dimensions for a
                        // thumbnail, original dimensions otherwise.
                        if (thumbnail && isThumbAvailable) {
                            EventBus.getDefault().post(
                                    new MtrxMessage.ImageSize(imageUrl,
                                            fItem.imageDetail.thumbnailW,
                                            fItem.imageDetail.thumbnailH));
                        } else {
                            EventBus.getDefault().post(
                                    new MtrxMessage.ImageSize(
                                            imageUrl,
                                            fItem.imageDetail.originalW,
                                            fItem.imageDetail.originalH));
                        }
                    }
                }
            }
        }
    }

}
