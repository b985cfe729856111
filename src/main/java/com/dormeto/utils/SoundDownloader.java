package com.dormeto.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Keeps sounds in the app's cache folder, one file per address, and downloads those it lacks.
 */
public class SoundDownloader {
    private final Context context;

    public SoundDownloader(Context context) {
        this.context = context;
    }

    /**
     * Hands a cached file back at once; otherwise downloads it off the main thread and hands it back
     * on the main thread, or null when the download fails.
     */
    public void download(String url, Consumer<File> callback) {
        String name = "sound_" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8));
        File file = new File(context.getCacheDir(), name);
        if (file.exists()) {
            callback.accept(file);
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File result = fetch(url, file) ? file : null;
            main.post(() -> callback.accept(result));
        }).start();
    }

    /**
     * Writes to a temporary file and renames it, so a failed download leaves no partial file.
     */
    private boolean fetch(String url, File file) {
        File temp = new File(file.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log("Erro ao baixar som: HTTP " + connection.getResponseCode() + " " + url);
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (temp.renameTo(file)) {
                return true;
            }
            Logger.log("Erro ao salvar som: " + file);
        } catch (Exception e) {
            Logger.log("Erro ao baixar som: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            temp.delete();
        }
        return false;
    }
}
