// Stand-in for the Matrix Android SDK (org.matrix.androidsdk), which no registry here serves: written from the app's calls only.
package org.matrix.androidsdk.db;

import android.content.Context;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.google.gson.JsonParser;

import org.matrix.androidsdk.HomeServerConnectionConfig;
import org.matrix.androidsdk.core.callback.ApiCallback;
import org.matrix.androidsdk.crypto.MXCrypto;
import org.matrix.androidsdk.crypto.model.crypto.EncryptedFileInfo;
import org.matrix.androidsdk.listeners.IMXMediaDownloadListener;
import org.matrix.androidsdk.server.HomeServer;
import org.matrix.androidsdk.server.Net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Media downloaded from the server, kept as files under the app's cache directory, keyed by their URL. */
public class MXMediaCache {
    private final File dir, tmpDir;
    private final Map<String, List<IMXMediaDownloadListener>> listeners = new ConcurrentHashMap<>();

    public MXMediaCache(Context context) {
        dir = new File(context.getCacheDir(), "MXMediaCache");
        tmpDir = new File(dir, "tmp");
    }

    /** The cache file of a media URL (mxc, download or thumbnail URL); null when the URL names no media. */
    private File file(String url) {
        if (url == null) return null;
        String u = url.replaceFirst("\\?.*$", "");
        String prefix = u.contains("/thumbnail/") ? "t_" : "";
        for (String p : new String[]{"mxc://", "/download/", "/thumbnail/"}) {
            int i = u.indexOf(p);
            if (i >= 0) return new File(dir, prefix + u.substring(i + p.length()).replaceAll("[^A-Za-z0-9._-]", "_"));
        }
        return null;
    }

    public boolean isMediaCached(String url, String mimeType) {
        File f = file(url);
        return f != null && f.isFile();
    }

    public void addDownloadListener(String downloadId, IMXMediaDownloadListener listener) {
        if (downloadId == null || listener == null) return;
        List<IMXMediaDownloadListener> l = listeners.get(downloadId);
        if (l == null) listeners.put(downloadId, l = new CopyOnWriteArrayList<>());
        l.add(listener);
    }

    /** Fetches the media into the cache; the listeners added for the returned id hear the end. Null when the URL names no media. */
    public String downloadMedia(Context context, HomeServerConnectionConfig config, String url, String mimeType, EncryptedFileInfo info) {
        final File f = file(url);
        if (f == null) return null;
        final String id = url;
        HomeServer.Media m = HomeServer.get().download(url);
        String error = null;
        if (m == null) error = "{\"errcode\":\"M_NOT_FOUND\",\"error\":\"Media not found\"}";
        else try {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(m.bytes); }
        } catch (IOException e) {
            error = "{\"errcode\":\"M_UNKNOWN\",\"error\":\"Cannot write the cache\"}";
        }
        final String err = error;
        Net.post(() -> {
            List<IMXMediaDownloadListener> l = listeners.remove(id);
            if (l == null) return;
            IMXMediaDownloadListener.DownloadStats stats = new IMXMediaDownloadListener.DownloadStats();
            stats.mProgress = 100;
            for (IMXMediaDownloadListener x : l) {
                if (err != null) x.onDownloadError(id, JsonParser.parseString(err));
                else { x.onDownloadProgress(id, stats); x.onDownloadComplete(id); }
            }
        });
        return id;
    }

    /** Gives a temporary copy of a cached media, decrypted when file info is given. False when the media is not cached. */
    public boolean createTmpDecryptedMediaFile(String url, String mimeType, EncryptedFileInfo info, ApiCallback<File> callback) {
        File f = file(url);
        if (f == null || !f.isFile()) return false;
        Net.call(callback, () -> {
            byte[] bytes = Files.readAllBytes(f.toPath());
            if (info != null && info.key != null && info.iv != null) {
                String hash = info.hashes == null ? null : info.hashes.get("sha256");
                if (hash != null && !hash.replace("=", "").equals(Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                        .digest(bytes), Base64.NO_PADDING | Base64.NO_WRAP))) throw new IOException("The media does not match its hash");
                bytes = MXCrypto.aesCtr(bytes, Base64.decode(info.key.k, Base64.URL_SAFE), Base64.decode(info.iv, Base64.DEFAULT));
            }
            String ext = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            tmpDir.mkdirs();
            File tmp = new File(tmpDir, f.getName() + (ext == null ? "" : "." + ext));
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(bytes); }
            return tmp;
        });
        return true;
    }
}
