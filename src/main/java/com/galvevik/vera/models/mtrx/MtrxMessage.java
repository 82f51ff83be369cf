/*
 * Holds one chat timeline entry as an immutable, serializable value, and fetches the media
 * attached to such entries. Each package-private constructor fills the common sender, id, text,
 * timestamp and type fields and sets at most one of the image, audio, system or file detail
 * objects, leaving the others null; the public constructor builds a date header with no sender.
 * The static helpers take the media cache from the MtrxControl session and first check whether the
 * media is cached. On a miss they start a download, wait for its completion callback, check the
 * cache again, then decrypt into a temporary file that is drawn into an ImageView, shared or
 * saved, or posted as a Download event on the EventBus. Every failure path hides
 * PopupLoadInProgress and shows the same generic error popup.
 */
package com.galvevik.vera.models.mtrx;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.core.mtrx.MtrxControl;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.mtrx.ImageUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.matrix.androidsdk.core.JsonUtils;
import org.matrix.androidsdk.core.callback.SimpleApiCallback;
import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.crypto.model.crypto.EncryptedFileInfo;
import org.matrix.androidsdk.db.MXMediaCache;
import org.matrix.androidsdk.listeners.IMXMediaDownloadListener;
import org.matrix.androidsdk.listeners.MXMediaDownloadListener;
import org.matrix.androidsdk.rest.model.message.ImageMessage;

/**
 * Generic class for Matrix message.
 * Can be:
 * - text
 * - image
 * - binary (ie pdf file etc...)
 *
 */
public class MtrxMessage implements Serializable {

    // members for all kind of messages
    public final String senderId;
    /**
     * Only the text constructor sets senderDisplayName, urlAvatar and the other sender fields from
     * real values; the header constructor leaves all sender fields null.
     */
    public final String senderDisplayName;
    public final String urlAvatar;
    public final String id;
    /**
     * Set only by the text constructor; every media, system and header message carries null here,
     * so readers must not assume a body exists.
     */
    public final String text;
    /**
     * Milliseconds or any other unit the caller chose; for a header it also becomes the id, so two
     * headers built with the same timestamp get equal ids.
     */
    public final long timestamp;
    /**
     * Expected to be one of the TYPE_ constants, but only the header constructor checks its
     * argument; the other constructors store whatever int they receive.
     */
    public final int type;

    // members for media and system details
    public final AudioDetail audioDetail;
    /**
     * Across all six constructors at most one of these four detail fields is non-null, and which
     * one it is depends on the constructor used, not on type.
     */
    public final ImageDetail imageDetail;
    public final SystemDetail systemDetail;
    public final FileDetail fileDetail;

    public static final String FORMAT_GALVEVIK_REPLY = "com.galvevik.replyThreadV1.json";
    // Reply information
    public final RepliedThread repliedThread;

    // type for date headers
    public static final int TYPE_HEADER = 90000;

    // members for text
    public final boolean isNominative;

    // type for encrypted medias
    public static final int TYPE_ENCRYPTED = 14;

    // type for system event
    public static final int TYPE_SYSTEM = 13;

    // message types
    public static final int TYPE_FILE = 15;
    /**
     * The message types use the values 10 to 16, and TYPE_HEADER at 90000 differs from all of
     * them.
     */
    public static final int TYPE_TEXT = 10;
    public static final int TYPE_TEXT_REPLIED = 16;
    public static final int TYPE_IMAGE = 11;
    public static final int TYPE_AUDIO = 12;

    /**
     * Describes a membership change by an int code that doubles as an index into typeAsString.
     */
    public static class SystemDetail implements Serializable {
        /**
         * The codes 0 to 4 match the positions of the labels in typeAsString, so the two must stay
         * in the same order.
         */
        public static final int MEMBER_INVITE = 0;
        public static final int MEMBER_JOIN = 1;
        public static final int MEMBER_LEAVE = 2;
        public static final int MEMBER_BAN = 3;
        public static final int MEMBER_NA = 4;

        /**
         * Read only by toString with memberEvent as the index, so a code outside 0 to 4 throws
         * ArrayIndexOutOfBoundsException there.
         */
        private final static String [] typeAsString = {"invite", "join", "leave", "ban", "n/a"};

        public final int memberEvent;

        /**
         * The code is stored without a range check; an out-of-range value only fails later in
         * toString.
         */
        public SystemDetail(int member) {
            this.memberEvent = member;
        }

        @Override
        public String toString() {
            // For memberEvent 1 this appends " Member has  : join" to the default Object string.
            return super.toString().concat(" Member has  : " + typeAsString[memberEvent]);
        }
    }

    /**
     * Describes a generic attachment; shareFile prefers encryptedFileInfo.url over url when both
     * exist.
     */
    public static class FileDetail implements Serializable {

        public final String url;
        public final String fileName;
        public final String mimeType;
        /**
         * Stored as passed in; no method here reads it apart from toString.
         */
        public final long length;
        /**
         * Null for plain media; when present it is handed to the media cache so the temporary file
         * comes out decrypted.
         */
        public final EncryptedFileInfo encryptedFileInfo;

        public FileDetail(String mime, String name, String url, long length, EncryptedFileInfo fileInfo) {
            this.mimeType = mime;
            this.fileName = name;
            this.url = url;
            this.length = length;
            this.encryptedFileInfo = fileInfo;
        }

        @Override
        public String toString() {
            return super.toString().
                    concat(" url : " + url).
                    concat(" fileName : " + fileName).
                    concat(" mime : " + mimeType).
                    concat(" length : " + length);
        }
    }

    /**
     * Same layout as FileDetail; shareAudio and downloadAudio pick the cache url from it the same
     * way.
     */
    public static class AudioDetail implements Serializable {

        public final String url;
        public final String fileName;
        public final String mimeType;
        public final long length;
        public final EncryptedFileInfo encryptedFileInfo;

        public AudioDetail(String mime, String name, String url, long duration, EncryptedFileInfo fileInfo) {
            this.mimeType = mime;
            this.fileName = name;
            this.url = url;
            // The constructor argument is named duration but lands in length, so length holds
            // whatever the caller passed as duration.
            this.length = duration;
            this.encryptedFileInfo = fileInfo;
        }

        @Override
        public String toString() {
            return super.toString().
            concat(" url : " + url).
            concat(" fileName : " + fileName).
            concat(" mime : " + mimeType).
            concat(" length : " + length);
        }
    }
    
    /**
     * Copies the fields the image path needs out of an SDK ImageMessage at construction, so later
     * drawing does not go back to the message.
     */
    public static class ImageDetail implements Serializable {

        public final String originalurl;
        public final String thumbnailUrl;
        public final String mimeType;
        public final EncryptedFileInfo encryptedFileInfo;
        /**
         * The thumbnail sizes stay 0 unless the thumbnail is local content; postImage then passes
         * 0 by 0 to drawImage for a thumbnail.
         */
        public int thumbnailH = 0;
        public int thumbnailW = 0;
        public int originalH = 0;
        public int originalW = 0;

        /**
         * Copied from the message but not read by postImage, which only passes sizes and the url
         * on.
         */
        public int rotation = 0;
        public int orientation = 0;

        /**
         * imageMessage.info must be non-null, and MtrxControl must have an instance, or this
         * constructor throws a NullPointerException.
         */
        public ImageDetail(ImageMessage imageMessage) {
            mimeType = imageMessage.getMimeType();
            thumbnailUrl = imageMessage.getThumbnailUrl();
            // The original url is resolved once here, while thumbnailUrl is stored raw and only
            // resolved in postImage if it starts with "mxc:".
            originalurl = MtrxControl.getInstance().resolveURL(imageMessage.getUrl());

            // info.thumbnailInfo is dereferenced only when the thumbnail is local content, so a
            // missing thumbnailInfo is harmless otherwise.
            thumbnailH = (imageMessage.isThumbnailLocalContent()) ? imageMessage.info.thumbnailInfo.h : 0;
            thumbnailW = (imageMessage.isThumbnailLocalContent()) ? imageMessage.info.thumbnailInfo.w : 0;
            originalH = imageMessage.info.h;
            originalW = imageMessage.info.w;
            rotation = imageMessage.getRotation();
            encryptedFileInfo = imageMessage.file;

            orientation = imageMessage.getOrientation();
        }

        @Override
        public String toString() {
            return super.toString().
            concat("originalUrl"   + " : " +  originalurl).
            concat(" original H/W" + " : " + originalH + "/" + originalW).
            concat(" thumbUrl"     + " : "  + thumbnailUrl).
            concat(" thumb H/W"    + " : " + thumbnailH + "/" +  thumbnailW);
        }
    }

    /**
     * Plain mutable holder with no link to ImageDetail in the shown code.
     */
    public static class ImageSize {
        public String url;
        public int height;
        public int width;
        /**
         * Arguments come in url, width, height order even though the fields are declared height
         * before width, so callers must pass width first.
         */
        public ImageSize(String url, int width, int heigth) {
            this.url = url;
            this.height = heigth;
            this.width = width;
        }
    }

    /**
     * Text constructor; threadDetail is stored as given and may be null, and it is the only
     * constructor that can set repliedThread.
     */
    MtrxMessage(String id, int type, String body, long timestamp, String senderId, String senderDisplayName, String avatar, boolean isNominative, RepliedThread threadDetail) {
        this.id = id;
        this.type = type;
        this.text = body;
        this.isNominative = isNominative;
        this.timestamp = timestamp;
        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.urlAvatar = avatar;
        this.imageDetail = null;
        this.audioDetail = null;
        this.systemDetail = null;
        this.fileDetail = null;
        this.repliedThread = threadDetail;
    }

    /**
     * System constructor; text is null and isNominative is false for these events.
     */
    MtrxMessage(String id, int type, long timestamp, String senderId, String senderDisplayName, String avatar, SystemDetail systemDetail) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.urlAvatar = avatar;
        this.imageDetail = null;
        this.systemDetail = systemDetail;
        this.audioDetail = null;
        this.text = null;
        this.isNominative = false;
        this.fileDetail = null;
        this.repliedThread = null;
    }

    /**
     * Image constructor; the imageDetail passed here is what downloadImage later reads, so it must
     * be non-null for that call.
     */
    MtrxMessage(String id, int type, long timestamp, String senderId, String senderDisplayName, String avatar, ImageDetail imageDetail) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.urlAvatar = avatar;
        this.imageDetail = imageDetail;
        this.text = null;
        this.isNominative = false;
        this.audioDetail = null;
        this.systemDetail = null;
        this.fileDetail = null;
        this.repliedThread = null;
    }

    /**
     * Audio constructor; shareAudio and downloadAudio dereference audioDetail, so it must be
     * non-null for those calls.
     */
    MtrxMessage(String id, int type, long timestamp, String senderId, String senderDisplayName, String avatar, AudioDetail audioDetail) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.urlAvatar = avatar;
        this.audioDetail = audioDetail;
        this.imageDetail = null;
        this.text = null;
        this.isNominative = false;
        this.systemDetail = null;
        this.fileDetail = null;
        this.repliedThread = null;
    }

    /**
     * File constructor; shareFile dereferences fileDetail, so it must be non-null for that call.
     */
    MtrxMessage(String id, int type, long timestamp, String senderId, String senderDisplayName, String avatar, FileDetail fDetail) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.senderId = senderId;
        this.senderDisplayName = senderDisplayName;
        this.urlAvatar = avatar;
        this.audioDetail = null;
        this.fileDetail = fDetail;
        this.imageDetail = null;
        this.text = null;
        this.isNominative = false;
        this.systemDetail = null;
        this.repliedThread = null;
    }

    /**
     * To simply display a date
     * @param type must be TYPE_HEADER
     * @param timestamp date to display
     */
    public MtrxMessage(int type, long timestamp) {
        // Any type other than TYPE_HEADER is refused with a RuntimeException, so this constructor
        // can never build a sender message.
        if (type != TYPE_HEADER) {
            throw new RuntimeException("This is not a type header");
        }
        this.timestamp = timestamp;
        this.type = TYPE_HEADER;
        this.text = null;
        this.isNominative = false;
        this.senderDisplayName = null;
        this.audioDetail = null;
        this.imageDetail = null;
        this.systemDetail = null;
        this.fileDetail = null;
        this.urlAvatar = null;
        this.senderId = null;
        // The id is the timestamp as decimal text, for example 42000 gives "42000", which keeps
        // headers distinct only when their timestamps differ.
        this.id = "" + timestamp;
        this.repliedThread = null;
    }

    /**
     * Download image from server
     * @param message Message container
     */
    private static void postImage(final Context context, MXMediaCache mediaCache, final MtrxMessage message, final ImageView imageView, final RelativeLayout dot_loader) {
        // Picks the thumbnail or the original url, switches to the encrypted url when there is
        // one, and then draws from the cache, from a finished download, or directly from the url
        // when no download starts.
        Logger.in();

        final ImageDetail iDetail = message.imageDetail;
        // A thumbnail is preferred whenever thumbnailUrl is set, even if its sizes were left at 0.
        final boolean isThumb = (iDetail.thumbnailUrl != null);

        /// get the image URL
        final String mediaUrl = (isThumb)
        /// get thumbnail
                ? ((iDetail.thumbnailUrl.startsWith("mxc:"))
                    ? MtrxControl.getInstance().resolveURL(iDetail.thumbnailUrl)
                    : iDetail.thumbnailUrl)
                /// get original image
                : ((iDetail.originalurl.startsWith("mxc:"))
                    ? MtrxControl.getInstance().resolveURL(iDetail.originalurl)
                    : iDetail.originalurl);


        // For encrypted media the cache key and download source is encryptedFileInfo.url, not the
        // resolved media url, so both cache checks below must use urlFromCache.
        final String urlFromCache = (iDetail.encryptedFileInfo != null && iDetail.encryptedFileInfo.url != null)
                ? iDetail.encryptedFileInfo.url
                : mediaUrl;

        Logger.d("imageUrl: " +  urlFromCache);

        // Cache hit: a decrypted temporary file is produced and drawn, and the download below is
        // skipped.
        if (mediaCache.isMediaCached(urlFromCache, iDetail.mimeType)) {
            /**
             * Image is already in cache, display it
             */
            mediaCache.createTmpDecryptedMediaFile(urlFromCache, iDetail.mimeType, iDetail.encryptedFileInfo, new SimpleApiCallback<File>() {

                @Override
                public void onSuccess(File imageFile) {
                    // A null file leaves the view and dot_loader as they are, without any popup.
                    if (imageFile == null) return;

                    String imageUrl = Uri.fromFile(imageFile).toString();

                    // update the image with teh drawble
                    if (isThumb) {
                        // The sizes passed match the chosen source: thumbnail sizes for a
                        // thumbnail, original sizes otherwise.
                        ImageUtils.drawImage(context, message.senderId, imageUrl,
                                iDetail.thumbnailW, iDetail.thumbnailH, imageView, dot_loader);
                    } else {
                        ImageUtils.drawImage(context, message.senderId, imageUrl,
                                iDetail.originalW, iDetail.originalH, imageView, dot_loader);
                    }
                }

                @Override
                public void onNetworkError(Exception e) {
                    // All three failure callbacks hide the progress popup and show the same
                    // generic message; only the logged text differs.
                    Logger.w("get image error " + e.getMessage());
                    PopupLoadInProgress.hide();
                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                            "", ErrorManager.ErrorLevel.ERROR);
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    Logger.w("get image error " + e.mErrorBodyAsString);
                    PopupLoadInProgress.hide();
                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                            "", ErrorManager.ErrorLevel.ERROR);
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    Logger.w("get image error " + e.getMessage());
                    PopupLoadInProgress.hide();
                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                            "", ErrorManager.ErrorLevel.ERROR);
                }
            });
            // Without this return the cached image would also be downloaded and drawn a second
            // time.
            return;
        }
        //download it from server
        final String downloadId = mediaCache.downloadMedia(context,
                MtrxControl.getInstance().getMXSession().getHomeServerConfig(),
                urlFromCache,
                iDetail.mimeType, iDetail.encryptedFileInfo);

        // A null downloadId skips the listener and goes to the else branch, which draws straight
        // from urlFromCache.
        if (downloadId != null) {
            // The listener may be called for other downloads, so each callback compares
            // aDownloadId with this downloadId first.
            mediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {

                @Override
                public void onDownloadError(String aDownloadId, JsonElement jsonElement) {
                    if (aDownloadId.equals(downloadId)) {
                        // toMatrixError may return null when the payload is not a Matrix error;
                        // the null check only guards the log line.
                        MatrixError error = JsonUtils.toMatrixError(jsonElement);
                        // The popup appears also when the payload does not parse as a MatrixError.
                        if (error != null) {
                            Logger.d("onDownloadError " + error.getLocalizedMessage());
                        }
                        PopupLoadInProgress.hide();
                        ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                "", ErrorManager.ErrorLevel.ERROR);
                    }
                }

                @Override
                public void onDownloadProgress(String aDownloadId, IMXMediaDownloadListener.DownloadStats stats) {
                    if (aDownloadId.equals(downloadId)) {
                        // Progress is only logged; no progress is shown on the view.
                        Logger.d("onDownloadProgress " + stats.mProgress);
                    }
                }

                @Override
                public void onDownloadComplete(String aDownloadId) {
                    if (aDownloadId.equals(downloadId)) {
                        // The cache is checked again after completion; if the media is still not
                        // cached, nothing is drawn and no popup is shown.
                        if (mediaCache.isMediaCached(urlFromCache, iDetail.mimeType)) {

                            // The same decrypt-then-draw steps as the cache-hit path run here,
                            // with the same url, mime type and key.
                            mediaCache.createTmpDecryptedMediaFile(urlFromCache, iDetail.mimeType, iDetail.encryptedFileInfo, new SimpleApiCallback<File>() {

                                @Override
                                public void onSuccess(File imageFile) {

                                    // As on the cache-hit path, a null imageFile is ignored.
                                    if (imageFile == null) return;
                                    String imageUrl = Uri.fromFile(imageFile).toString();

                                    if (isThumb) {
                                        // update the image with teh drawble
                                        ImageUtils.drawImage(context, message.senderId, imageUrl,
                                                iDetail.thumbnailW, iDetail.thumbnailH, imageView, dot_loader);
                                    } else {
                                        // update the image with teh drawble
                                        ImageUtils.drawImage(context, message.senderId, imageUrl,
                                                iDetail.originalW, iDetail.originalH, imageView, dot_loader);
                                    }
                                }

                                @Override
                                public void onNetworkError(Exception e) {
                                    Logger.w("get image error " + e.getMessage());
                                    PopupLoadInProgress.hide();
                                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                            "", ErrorManager.ErrorLevel.ERROR);
                                }

                                @Override
                                public void onMatrixError(MatrixError e) {
                                    Logger.w("get image error " + e.mErrorBodyAsString);
                                    PopupLoadInProgress.hide();
                                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                            "", ErrorManager.ErrorLevel.ERROR);
                                }

                                @Override
                                public void onUnexpectedError(Exception e) {
                                    Logger.w("get image error " + e.getMessage());
                                    PopupLoadInProgress.hide();
                                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                            "", ErrorManager.ErrorLevel.ERROR);
                                }
                            });
                        }
                    }
                }
            });
        }
        // no download id
        else {
            // Here drawImage receives the remote or encrypted url itself rather than a local file
            // uri.
            if (isThumb) {
                // update the image with teh drawble
                ImageUtils.drawImage(context, message.senderId, urlFromCache,
                        iDetail.thumbnailW, iDetail.thumbnailH, imageView, dot_loader);
            } else {
                // update the image with teh drawble
                ImageUtils.drawImage(context, message.senderId, urlFromCache,
                        iDetail.originalW, iDetail.originalH, imageView, dot_loader);
            }
        }
    }

    /**
     * Download an image from the cache and provide an unencrypted temp file.
     * @param message the message to decrypt
     * @param imageView imageview to update when the media is downloaded
     */
    public static void downloadImage(Context context, MtrxMessage message, ImageView imageView, RelativeLayout dot_loader) {
        // Checks only that the session has a media cache before handing over to postImage; there
        // is no isReady check on this path.
        Logger.in();

        // getMXSession is dereferenced directly, so a null session throws here instead of reaching
        // the popup below.
        MXMediaCache mediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
        if (mediaCache == null) {
            Logger.w("mediaCache is invalid");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                    "", ErrorManager.ErrorLevel.ERROR);
            return;
        }

        // The call returns right after starting the work, while drawing happens later in cache or
        // download callbacks.
        postImage(context, mediaCache, message, imageView, dot_loader);
    }
    
    /**
     * Picks the audio url, preferring the encrypted one, and hands it to share;
     * isFileDirectDownload chooses between the share sheet and the download folder.
     */
    public static void shareAudio(Context context, MtrxMessage message, boolean isFileDirectDownload) {
        Logger.in();
        
        // Checked before getMXSession is touched, so an unready control shows the popup instead of
        // throwing.
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. Unexpected");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                    "", ErrorManager.ErrorLevel.ERROR);
            return;
        }

        // get the media cache
        MXMediaCache mediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
        if (mediaCache == null) {
            Logger.w("mediaCache is invalid");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                    "", ErrorManager.ErrorLevel.ERROR);
            return;
        }
        
        // Needs an audio message; a message built by another constructor has a null audioDetail
        // and throws here.
        final AudioDetail iDetail = message.audioDetail;
        /**
         *  We're getting here the url or the url of the file info provided by teh server
         */
        final String shareUrl = (iDetail.encryptedFileInfo != null && iDetail.encryptedFileInfo.url != null)
                ? iDetail.encryptedFileInfo.url : iDetail.url;
        
        // The encryption info goes with the url so the temporary file comes out decrypted.
        share(context, mediaCache, iDetail.encryptedFileInfo, shareUrl, iDetail.mimeType, isFileDirectDownload);

    }
    
    /**
     * Same flow as shareAudio, reading fileDetail instead of audioDetail.
     */
    public static void shareFile(Context context, MtrxMessage message, boolean isFileDirectDownload) {
        Logger.in();

        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. Unexpected");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                    "", ErrorManager.ErrorLevel.ERROR);
            return;
        }

        // get the media cache
        MXMediaCache mediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
        if (mediaCache == null) {
            Logger.w("mediaCache is invalid");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                    "", ErrorManager.ErrorLevel.ERROR);
            return;
        }

        // Needs a file message; any other kind of message has a null fileDetail and throws here.
        final FileDetail iDetail = message.fileDetail;
        /**
         *  We're getting here the url or the url of the file info provided by teh server
         */
        final String shareUrl = (iDetail.encryptedFileInfo != null && iDetail.encryptedFileInfo.url != null)
                ? iDetail.encryptedFileInfo.url : iDetail.url;

        share(context, mediaCache, iDetail.encryptedFileInfo, shareUrl, iDetail.mimeType, isFileDirectDownload);
    }
    
    /**
     * Shared by shareAudio and shareFile: share a cached file at once, or download it and share on
     * completion; a null downloadId ends in the error popup.
     */
    private static void share(final Context context,
                              MXMediaCache mediaCache,
                              EncryptedFileInfo encryptedFileInfo,
                              String fileUrl, final String fileMimeType, final boolean isFileDirectDownload) {

        // Cache hit: the temp file goes to the share sheet or the download folder, and the
        // download below is skipped. This path hides the progress popup first.
        if (mediaCache.isMediaCached(fileUrl, fileMimeType)) {
            /**
             * File is already in cache, share it
             */
            mediaCache.createTmpDecryptedMediaFile(fileUrl, fileMimeType, encryptedFileInfo, new SimpleApiCallback<File>() {

                // The popup is hidden before the null check, so a null file still clears it,
                // though without an error message.
                @Override
                public void onSuccess(File file) {
                    PopupLoadInProgress.hide();
                    if (file == null) return;

                    // The flag chooses between the share sheet and a copy into the download folder
                    // under the name "shared".
                    if (!isFileDirectDownload) {
                        // open the share activity
                        ImageUtils.showMediaShareIntent(context, file, fileMimeType);
                    }
                    else {
                        // Download the file as file
                        ImageUtils.copyMediaFileToDownloadFolder(context, file, "shared", true);
                    }
                }

                @Override
                public void onNetworkError(Exception e) {
                    Logger.w("get file error " + e.getMessage());
                    PopupLoadInProgress.hide();
                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                            "", ErrorManager.ErrorLevel.ERROR);
                }

                @Override
                public void onMatrixError(MatrixError e) {
                    Logger.w("get file error " + e.mErrorBodyAsString);
                    PopupLoadInProgress.hide();
                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                            "", ErrorManager.ErrorLevel.ERROR);
                }

                @Override
                public void onUnexpectedError(Exception e) {
                    Logger.w("get file error " + e.getMessage());
                    PopupLoadInProgress.hide();
                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                            "", ErrorManager.ErrorLevel.ERROR);
                }
            });
            // Returning here keeps a cached file from being downloaded and shared a second time.
            return;
        }

        /**
         *  not in the cache, download it
         */
        final String downloadId = mediaCache.downloadMedia(context,
                MtrxControl.getInstance().getMXSession().getHomeServerConfig(),
                fileUrl, fileMimeType, encryptedFileInfo);

        // Unlike postImage, a null downloadId here shows the error popup, because there is no file
        // to share.
        if (downloadId != null) {
            mediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {

                @Override
                public void onDownloadError(String aDownloadId, JsonElement jsonElement) {
                    // Each callback acts only for its own download id, as in postImage.
                    if (aDownloadId.equals(downloadId)) {
                        MatrixError error = JsonUtils.toMatrixError(jsonElement);
                        if (error != null) {
                            Logger.d("onDownloadError " + error.getLocalizedMessage());
                        }
                        PopupLoadInProgress.hide();
                        ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                "", ErrorManager.ErrorLevel.ERROR);
                    }
                }

                @Override
                public void onDownloadProgress(String aDownloadId, IMXMediaDownloadListener.DownloadStats stats) {
                    if (aDownloadId.equals(downloadId)) {
                        Logger.d("onDownloadProgress " + stats.mProgress);
                    }
                }

                @Override
                public void onDownloadComplete(String aDownloadId) {
                    if (aDownloadId.equals(downloadId)) {
                        // If the media is still not cached after completion, the share silently
                        // does not happen and the popup stays visible.
                        if (mediaCache.isMediaCached(fileUrl, fileMimeType)) {
                            mediaCache.createTmpDecryptedMediaFile(fileUrl, fileMimeType, encryptedFileInfo, new SimpleApiCallback<File>() {

                                @Override
                                public void onSuccess(File file) {
                                    // The progress popup is hidden before sharing here, as on the
                                    // cache-hit path above, and a null file is ignored as there.
                                    PopupLoadInProgress.hide();
                                    if (file == null) return;
                                    if (!isFileDirectDownload) {
                                        // open the share activity
                                        ImageUtils.showMediaShareIntent(context, file, fileMimeType);
                                    }
                                    else {
                                        // copy the file to the download folder
                                        ImageUtils.copyMediaFileToDownloadFolder(context, file, "shared", true);
                                    }
                                }

                                @Override
                                public void onNetworkError(Exception e) {
                                    Logger.w("get file error " + e.getMessage());
                                    PopupLoadInProgress.hide();
                                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                            "", ErrorManager.ErrorLevel.ERROR);
                                }

                                @Override
                                public void onMatrixError(MatrixError e) {
                                    Logger.w("get file error " + e.mErrorBodyAsString);
                                    PopupLoadInProgress.hide();
                                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                            "", ErrorManager.ErrorLevel.ERROR);
                                }

                                @Override
                                public void onUnexpectedError(Exception e) {
                                    Logger.w("get file error " + e.getMessage());
                                    PopupLoadInProgress.hide();
                                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                            "", ErrorManager.ErrorLevel.ERROR);
                                }
                            });
                        }
                    }
                }
            });
        }
        else {
            // No download could be started, so the progress popup is replaced by the generic
            // error.
            Logger.w("downloadId is null");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                    "", ErrorManager.ErrorLevel.ERROR);
        }
    }

    /**
     * Final step of downloadAudio: posts the temporary file's absolute path as a Download event of
     * TYPE_AUDIO for subscribers to play or store.
     */
    private static void postAudioFile(File audioFile) {
        Logger.in();

        // A null file shows the error popup, though the onSuccess callbacks in downloadAudio
        // already return before calling this with null.
        if (audioFile == null) {

            Logger.w("Audio file download is null!");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                    "", ErrorManager.ErrorLevel.ERROR);
            return;
        }
        
        
        try {
            Logger.d("audio stored !" + audioFile.getAbsolutePath() + " size " + audioFile.length() + " can read " + audioFile.canRead() + " isFile ? " + audioFile.isFile());
            
            // The path is non-null here, so the posted Download always has isError false.
            EventBus.getDefault().post(new Download(audioFile.getAbsolutePath(), TYPE_AUDIO));
        } catch (Exception e) {
            // Only the exception message is logged; subscribers get no Download event when this
            // fails.
            Logger.d(e.getMessage());
        }
    }

    /**
     * Download an audio from the cache and provide an unencrypted temp file.
     * The file is then posted as a Download event on the EventBus.
     * @param message the message to decrypt
     */
    public static void downloadAudio(MtrxMessage message, Context context) {
        // Same cache-or-download flow as share, ending in postAudioFile instead of a share intent,
        // so the result reaches callers only through the EventBus.
        Logger.in();
     
        // Checked first so that getMXSession is not called on an unready control.
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. Unexpected");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                    "", ErrorManager.ErrorLevel.ERROR);
            return;
        }
        
        // get the media cache
        MXMediaCache mediaCache = MtrxControl.getInstance().getMXSession().getMediaCache();
        if (mediaCache == null) {
            Logger.w("mediaCache is invalid");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                    "", ErrorManager.ErrorLevel.ERROR);
            return;
        }

        // Needs an audio message, since audioDetail is dereferenced without a check.
        final AudioDetail iDetail = message.audioDetail;
        /**
         *  We're getting here the url or the url of the file info provided by teh server
         */
        final String audioUrl = (iDetail.encryptedFileInfo != null && iDetail.encryptedFileInfo.url != null)
                ? iDetail.encryptedFileInfo.url
                : iDetail.url;

        // On a cache hit only onSuccess is overridden, so a decrypt failure on this path gets no
        // popup from this class.
        if (mediaCache.isMediaCached(audioUrl, iDetail.mimeType)) {
            /**
             * Audio is already in cache, post it
             */
            mediaCache.createTmpDecryptedMediaFile(audioUrl, iDetail.mimeType, iDetail.encryptedFileInfo, new SimpleApiCallback<File>() {

                @Override
                public void onSuccess(File audioFile) {
                    // A null file returns silently and leaves the progress popup shown.
                    if (audioFile == null) return;

                    // This local audioUrl shadows the outer one and is only logged; postAudioFile
                    // receives the File itself.
                    String audioUrl = Uri.fromFile(audioFile).toString();

                    Logger.in(audioUrl);

                    // post the file as a Download event
                    postAudioFile(audioFile);
                }
            });
            // Keeps a cached audio from also being downloaded.
            return;
        }

        //download it from server
        final String downloadId = mediaCache.downloadMedia(context,
                MtrxControl.getInstance().getMXSession().getHomeServerConfig(), 
                audioUrl,
                iDetail.mimeType, iDetail.encryptedFileInfo);

        // Same listener pattern as share: filter by id, recheck the cache, then decrypt.
        if (downloadId != null) {
            mediaCache.addDownloadListener(downloadId, new MXMediaDownloadListener() {

                @Override
                public void onDownloadError(String aDownloadId, JsonElement jsonElement) {
                    if (aDownloadId.equals(downloadId)) {
                        MatrixError error = JsonUtils.toMatrixError(jsonElement);
                        if (error != null) {
                            Logger.d("onDownloadError " + error.getLocalizedMessage());
                        }
                        PopupLoadInProgress.hide();
                        ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                "", ErrorManager.ErrorLevel.ERROR);
                    }
                }

                @Override
                public void onDownloadProgress(String aDownloadId, IMXMediaDownloadListener.DownloadStats stats) {
                    if (aDownloadId.equals(downloadId)) {
                        Logger.d("onDownloadProgress " + stats.mProgress);
                    }
                }

                @Override
                public void onDownloadComplete(String aDownloadId) {
                    if (aDownloadId.equals(downloadId)) {
                        // If the audio is not cached after completion, no event is posted and no
                        // popup appears.
                        if (mediaCache.isMediaCached(audioUrl, iDetail.mimeType)) {
                            mediaCache.createTmpDecryptedMediaFile(audioUrl, iDetail.mimeType, iDetail.encryptedFileInfo, new SimpleApiCallback<File>() {

                                @Override
                                public void onSuccess(File audioFile) {
                                    // Mirrors the cache-hit path, returning silently without
                                    // reaching postAudioFile.
                                    if (audioFile == null) {
                                        return;
                                    }
                
                                    String audioUrl = Uri.fromFile(audioFile).toString();
                
                                    Logger.in(audioUrl);
                
                                    // post the file as a Download event
                                    postAudioFile(audioFile);
                                }

                                @Override
                                public void onNetworkError(Exception e) {
                                    Logger.w("get image error " + e.getMessage());
                                    PopupLoadInProgress.hide();
                                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                            "", ErrorManager.ErrorLevel.ERROR);
                                }

                                @Override
                                public void onMatrixError(MatrixError e) {
                                    Logger.w("get image error " + e.mErrorBodyAsString);
                                    PopupLoadInProgress.hide();
                                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                            "", ErrorManager.ErrorLevel.ERROR);
                                }

                                @Override
                                public void onUnexpectedError(Exception e) {
                                    Logger.w("get image error " + e.getMessage());
                                    PopupLoadInProgress.hide();
                                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                                            "", ErrorManager.ErrorLevel.ERROR);
                                }
                            });
                        }
                    }
                }
            });
        }
        else {
            // No download could be started, so the error popup is shown and no event is posted.
            Logger.w("downloadId is null");
            PopupLoadInProgress.hide();
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic,
                    "", ErrorManager.ErrorLevel.ERROR);
        }
    }

    /**
     * Builds a debug string from the common fields and appends a detail object only for images and
     * audio.
     */
    @Override public String toString() {
        String out = super.toString()
                .concat("[type : " + type)
                .concat("] [text : " + text)
                .concat("] [sender " + senderId)
                .concat("] [displayName " + senderDisplayName)
                .concat("] [urlAvatarSender " + urlAvatar);

        // System, file and reply details are left out even when set, so the output for those types
        // carries only the common fields.
        if (type == TYPE_IMAGE){
            out+= "] [Image detail " + imageDetail;
        }
        else if (type == TYPE_AUDIO) {
            out+= "] [Audio detail " + audioDetail;
        }
        return out;
    }

    /**
     * Download event posted on the EventBus
     */
    public static class Download {
        /**
         * Absolute path of the decrypted temporary file, or null for an error event.
         */
        public final String filePath;
        /**
         * Derived from filePath, true only when it is null; in this class the only Download is
         * built with a real path.
         */
        public final boolean isError;
        /**
         * Set to TYPE_AUDIO by postAudioFile, so subscribers can tell audio downloads apart from
         * other types.
         */
        public final int messageType;

        Download(String filepath, int messageType) {
            this.filePath = filepath;
            this.isError = (filepath == null);
            this.messageType = messageType;
        }
    }


    /**
     * Replied contains eventId and text of the replied message
     */

    public static class RepliedMessage implements Serializable {
        /**
         * Every field starts as null or -1 and is filled by assignment from outside this class.
         */
        public String eventId = null;
        public String memberId = null;
        public String displayName = null;
        public long timestamp = -1L;
        public String content = null;

        @Override
        public String toString() {
            return new StringBuilder(super.toString()).append("[eventId:").append(eventId).append("] ")
                    .append("[displayName: ").append(displayName).append("] ")
                    .append("[timestamp: ").append(timestamp).append("]")
                    .append("[content:").append(content).append("]")
                    .toString();
        }
    }

    /**
     * Holds only the event id of the root message in a reply thread.
     */
    public static class RootMessage implements Serializable {
        public String eventId = null;
    }

    /**
     * Pairs the root event with the replied message; the text constructor stores it as
     * repliedThread.
     */
    public static class RepliedThread implements Serializable {

        public RootMessage root = null;
        public RepliedMessage reply = null;


        /**
         * Serializes root and reply with a fresh Gson; Gson leaves null fields out by default, so
         * root with eventId "$a" and a null reply gives {"root":{"eventId":"$a"}}.
         */
        public String toJson() {
            Gson gson = new Gson();
            return gson.toJson(this, RepliedThread.class);
        }
    }
}
