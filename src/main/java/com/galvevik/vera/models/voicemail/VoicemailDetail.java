/*
 * Holds one voicemail as parsed from the platform and handles its audio and read state. The audio
 * is fetched over the shared pinned OkHttp client into a file whose location depends on the
 * external flag. play reuses that file when it is non-empty; otherwise it downloads first and then
 * posts a PlayMessage for the player. markAsRead updates the local flag and the platform, then
 * refreshes the history. The nested classes are EventBus events.
 */
package com.galvevik.vera.models.voicemail;

import android.content.Context;

import com.galvevik.vera.models.Credentials;
import com.galvevik.vera.models.DeviceProperties;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.models.HistoryItemInterface;
import com.galvevik.vera.models.Log;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

/**
 * One voicemail of a Voicemails page. Its audio is downloaded once into a local file, in the
 * app's internal storage for playing or in its external files for sharing.
 */
public class VoicemailDetail implements HistoryItemInterface {

    /**
     * Empty rather than null by default, so getIdentifier and the default file name never contain
     * the text null.
     */
    public String id = "";
    public String restUri;
    public String remoteLabel;
    public String remoteNumber;
    public String remoteUrlPhoto;
    public String restUriContact;
    public String calledLabel;
    public String calledNumber;
    public String callbackNumber;
    /**
     * ISO-8601 time the message was left.
     */
    public String timestamp;
    public int durationSecond;
    public String filename;
    public boolean read = false;
    /**
     * Where playback of this message stands; kept on the item, not sent by the platform.
     */
    public int currentTimeMilliseconds = 0;

    public VoicemailDetail() {
    }

    @Override
    public String getIdentifier() {
        return id;
    }

    @Override
    public String getTimeStamp() {
        return timestamp;
    }

    @Override
    public boolean getRead() {
        return read;
    }

    /**
     * Plays from currentTimeMilliseconds: posts a PlayMessage once the audio file is there,
     * downloading it first when needed.
     */
    public void play(final Context context) {
        // A zero-length file counts as absent, so an empty file left by an earlier download is
        // fetched again.
        if (isFileExists(context, false)) {
            EventBus.getDefault().post(new PlayMessage(getFile(context, false), context, id, currentTimeMilliseconds));
            return;
        }
        download(context, false, new FileUtils.FileDownloadedCallBack() {
            @Override
            public void onFileDownloaded(File file) {
                if (file != null && file.exists()) {
                    // Runs on an OkHttp thread; on a failed download nothing is posted, so
                    // playback does not start and no event says why.
                    EventBus.getDefault().post(new PlayMessage(file, context, id, currentTimeMilliseconds));
                }
            }
        });
    }

    /**
     * Marks the message read on the platform, then refreshes the unread counters.
     */
    public void markAsRead(final Context context) {
        // Set before the request is sent, and left true when the request fails.
        read = true;
        RestClient.getInstance().executePut(context, ConstsRest.BASE_PATH + restUri, null, "{\"read\": true}", new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                // Runs only after the platform accepted the change.
                Log.fetch(context, true);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Voicemail not marked as read. " + e.getMessage());
            }
        });
    }

    public boolean isFileExists(Context context, boolean external) {
        File file = getFile(context, external);
        return file.exists() && file.length() > 0;
    }

    public File getFile(Context context, boolean external) {
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // dir is used then, so an external request can resolve to the same file as an internal
        // one.
        File dir = external ? context.getExternalFilesDir(null) : null;
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, getFilename());
    }

    /**
     * Fetches the audio into getFile(context, external). The callback runs off the UI thread and
     * gets null when the download failed.
     */
    public void download(final Context context, final boolean external, final FileUtils.FileDownloadedCallBack callBack) {
        // The application context is captured so that the queued call does not hold on to an
        // Activity.
        final Context app = context.getApplicationContext();
        String domain = Domain.getDomain(app);
        // Example: a restUri such as /voicemail/7 gives domain + BASE_PATH + /voicemail/7/content;
        // a null domain or an unparsable result gives null.
        HttpUrl url = domain == null ? null : HttpUrl.parse(domain + ConstsRest.BASE_PATH + restUri + "/content");
        if (url == null) {
            Logger.w("Cannot download voicemail " + id);
            // This early failure calls back on the caller's thread, unlike the network outcomes.
            callBack.onFileDownloaded(null);
            return;
        }
        Credentials.SessionCredentials session = new Credentials().getSessionCredentials(app);
        // Carries the same session headers as RestClient.buildRequest, but the call goes straight
        // to the OkHttp client, so a 401 here does not trigger RestClient's session expiry
        // handling.
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("X-application", session.getApplicationToken() != null ? session.getApplicationToken() : ConstsRest.XAPP)
                .addHeader("User-Agent", DeviceProperties.formatUserAgent(app));
        if (session.getCookie() != null) {
            builder.addHeader("Cookie", session.getCookie());
        }
        RestClient.getInstance().getOkClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.w("Voicemail download failed. " + e.getMessage());
                callBack.onFileDownloaded(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                File file = getFile(app, external);
                try {
                    // The return still runs the finally block, which closes the body.
                    if (!response.isSuccessful() || body == null) {
                        Logger.w("Voicemail download answered " + response.code());
                        callBack.onFileDownloaded(null);
                        return;
                    }
                    // Streams the body in 8 KB chunks straight to the file; try-with-resources
                    // closes both streams before the callback sees the file.
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    callBack.onFileDownloaded(file);
                } catch (IOException e) {
                    Logger.w("Voicemail not stored. " + e.getMessage());
                    // Removes a partly written file so that isFileExists does not treat it as
                    // complete.
                    file.delete();
                    callBack.onFileDownloaded(null);
                } finally {
                    if (body != null) body.close();
                }
            }
        });
    }

    private String getFilename() {
        // Example: with no filename and id 42 the file is voicemail_42.mp3; the same name is used
        // in both storage locations.
        return filename != null && !filename.isEmpty() ? filename : "voicemail_" + id + ".mp3";
    }

    /**
     * Posted when sharing starts a download, and when the file is ready.
     */
    public static class DownloadingVoiceMailMessage {
        public DownloadingVoiceMailMessage() { }
    }

    public static class DownloadedVoiceMailMessage {
        public DownloadedVoiceMailMessage() { }
    }

    /**
     * Asks the player to play the file of voicemail id from seekToMilliseconds.
     */
    public static class PlayMessage {
        public File file;
        /**
         * Weak so that the queued event does not keep a context alive; the player must check get()
         * for null.
         */
        public WeakReference<Context> context;
        public String id;
        public int seekToMilliseconds;

        public PlayMessage(File file, Context context, String id, int seekToMilliseconds) {
            this.file = file;
            this.context = new WeakReference<>(context);
            this.id = id;
            this.seekToMilliseconds = seekToMilliseconds;
        }
    }
}
