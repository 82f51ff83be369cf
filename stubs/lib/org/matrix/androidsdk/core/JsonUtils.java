// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.matrix.androidsdk.core.model.MatrixError;
import org.matrix.androidsdk.rest.model.message.AudioMessage;
import org.matrix.androidsdk.rest.model.message.FileMessage;
import org.matrix.androidsdk.rest.model.message.ImageMessage;
import org.matrix.androidsdk.rest.model.message.VideoMessage;

/** Reads event contents and error bodies into their models; null when they do not parse. */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    private static <T> T to(JsonElement json, Class<T> type) {
        try {
            return json == null || json.isJsonNull() ? null : GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static MatrixError toMatrixError(JsonElement json) {
        MatrixError e = to(json, MatrixError.class);
        if (e == null || e.errcode == null) return null;
        e.mErrorBodyAsString = json.toString();
        return e;
    }

    public static ImageMessage toImageMessage(JsonElement json) { return to(json, ImageMessage.class); }
    public static AudioMessage toAudioMessage(JsonElement json) { return to(json, AudioMessage.class); }
    public static FileMessage toFileMessage(JsonElement json) { return to(json, FileMessage.class); }
    public static VideoMessage toVideoMessage(JsonElement json) { return to(json, VideoMessage.class); }
}
