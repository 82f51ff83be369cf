// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.data;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonObject;

import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.crypto.MXCrypto;
import org.matrix.androidsdk.listeners.IMXMediaUploadListener;
import org.matrix.androidsdk.rest.model.message.Message;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** A file to send in a room: read from its Uri, uploaded, then sent as an image, audio, video or file message. */
public class RoomMediaMessage {
    public interface EventCreationListener {
        void onEventCreated(RoomMediaMessage roomMediaMessage);
        void onEventCreationFailed(RoomMediaMessage roomMediaMessage, String errorMessage);
        void onEncryptionFailed(RoomMediaMessage roomMediaMessage);
    }

    private final Uri uri;
    private final String fileName;
    final String uploadId;
    IMXMediaUploadListener uploadListener;
    ApiCallback<Void> sendingCallback;
    private byte[] bytes, thumbnail;
    private String mimeType;

    public RoomMediaMessage(Uri uri, String fileName) {
        this.uri = uri;
        this.fileName = fileName;
        uploadId = String.valueOf(uri);
    }

    public void setMediaUploadListener(IMXMediaUploadListener listener) { uploadListener = listener; }
    public void setEventSendingCallback(ApiCallback<Void> callback) { sendingCallback = callback; }

    private static byte[] read(InputStream in) throws IOException {
        if (in == null) throw new IOException("Cannot open the file");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Reads the file and makes the message content (without its url yet). */
    JsonObject prepare(Context context, int maxW, int maxH) throws IOException {
        ContentResolver cr = context.getContentResolver();
        bytes = read(cr.openInputStream(uri));
        mimeType = cr.getType(uri);
        String ext = MimeTypeMap.getFileExtensionFromUrl(String.valueOf(fileName).replace(' ', '_'));
        if (mimeType == null && ext != null) mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        if (mimeType == null) mimeType = URLConnection.guessContentTypeFromName(String.valueOf(fileName));
        if (mimeType == null) mimeType = "application/octet-stream";
        JsonObject info = new JsonObject(), c = new JsonObject();
        info.addProperty("mimetype", mimeType);
        info.addProperty("size", bytes.length);
        String type = Message.MSGTYPE_FILE;
        if (mimeType.startsWith("image/")) {
            type = Message.MSGTYPE_IMAGE;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            info.addProperty("w", Math.max(o.outWidth, 0));
            info.addProperty("h", Math.max(o.outHeight, 0));
            Bitmap full = maxW > 0 && maxH > 0 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
            if (full != null && full.getWidth() > 0 && full.getHeight() > 0) {
                float scale = Math.min(1f, Math.min(maxW / (float) full.getWidth(), maxH / (float) full.getHeight()));
                Bitmap t = Bitmap.createScaledBitmap(full, Math.max(1, Math.round(full.getWidth() * scale)), Math.max(1, Math.round(full.getHeight() * scale)), true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                t.compress(Bitmap.CompressFormat.JPEG, 80, out);
                thumbnail = out.toByteArray();
                JsonObject ti = new JsonObject();
                ti.addProperty("w", t.getWidth());
                ti.addProperty("h", t.getHeight());
                ti.addProperty("mimetype", "image/jpeg");
                ti.addProperty("size", thumbnail.length);
                info.add("thumbnail_info", ti);
            }
        } else if (mimeType.startsWith("audio/")) type = Message.MSGTYPE_AUDIO;
        else if (mimeType.startsWith("video/")) type = Message.MSGTYPE_VIDEO;
        c.addProperty("msgtype", type);
        c.addProperty("body", fileName != null ? fileName : uri.getLastPathSegment());
        c.add("info", info);
        return c;
    }

    /** Uploads the file (AES-CTR encrypted, key in the message, when the room is encrypted) and puts its url into the content. */
    void upload(String token, JsonObject content, boolean encrypted) throws Exception {
        if (uploadListener != null) Net.post(() -> uploadListener.onUploadStart(uploadId));
        HomeServer hs = HomeServer.get();
        String url;
        if (encrypted) {
            // All 16 bytes of the iv are random in this stub, while the SDK's encrypted
            // attachments randomize only the first 8 bytes and leave the counter half zero.
            byte[] key = new byte[32], iv = new byte[16];
            SecureRandom r = new SecureRandom();
            r.nextBytes(key);
            r.nextBytes(iv);
            byte[] cipher = MXCrypto.aesCtr(bytes, key, iv);
            url = hs.upload(token, cipher, "application/octet-stream", null);
            JsonObject file = new JsonObject(), k = new JsonObject(), hashes = new JsonObject();
            k.addProperty("alg", "A256CTR");
            // The key object here has only alg, kty and k, while the SDK's encrypted file key also
            // carries ext set to true and key_ops listing encrypt and decrypt.
            k.addProperty("kty", "oct");
            k.addProperty("k", Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            hashes.addProperty("sha256", Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(cipher), Base64.NO_PADDING | Base64.NO_WRAP));
            file.addProperty("url", url);
            file.addProperty("mimetype", mimeType);
            file.addProperty("iv", Base64.encodeToString(iv, Base64.NO_PADDING | Base64.NO_WRAP));
            file.add("key", k);
            file.add("hashes", hashes);
            file.addProperty("v", "v2");
            content.add("file", file);
            // An encrypted room gets no thumbnail in this stub because the thumbnail is dropped
            // here, while the SDK encrypts and uploads it as a thumbnail_file.
            content.getAsJsonObject("info").remove("thumbnail_info");
        } else {
            url = hs.upload(token, bytes, mimeType, fileName);
            content.addProperty("url", url);
            if (thumbnail != null) content.getAsJsonObject("info").addProperty("thumbnail_url", hs.upload(token, thumbnail, "image/jpeg", null));
        }
        final String u = url;
        if (uploadListener != null) Net.post(() -> uploadListener.onUploadComplete(uploadId, u));
    }
}
