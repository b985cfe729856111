/*
 * Puts a remote picture into an ImageView with rounded corners. A Builder collects the view,
 * context, address, three drawable ids and a radius in dp, then build hands them to the private
 * constructor. loadImage shows the app icon when there is no address. Otherwise it shows the
 * placeholder at once, downloads and rounds the picture on a new thread, and posts the result back
 * to the main looper, so the view is only changed on the main thread.
 */
package com.dormeto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a picture from an address into an ImageView with rounded corners.
 */
public class ImageDownload {
    private final ImageView imageView;
    private final Context context;
    private final String url;
    /**
     * Drawable id shown when the download or the decoding gives no picture.
     */
    private final int error;
    private final int placeholder;
    private final int appIcon;
    /**
     * Corner radius in dp; round converts it to pixels.
     */
    private final int radius;

    /**
     * Shows the placeholder, then the downloaded picture, or the error image when it can't be had.
     * With no address the app icon is shown.
     */
    public void loadImage() {
        // This check comes before the placeholder, so a missing address never starts a thread.
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(appIcon);
            return;
        }
        imageView.setImageResource(placeholder);
        Handler main = new Handler(Looper.getMainLooper());
        // Each call starts its own thread. Nothing cancels it, so a slow earlier download can
        // still set its picture on the view later.
        new Thread(() -> {
            Bitmap bitmap = download();
            main.post(() -> {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageResource(error);
                }
            });
        }).start();
    }

    /**
     * Returns the rounded picture, or null for any response other than 200, an undecodable body,
     * or an exception, each of which is logged. The connection is closed in every case.
     */
    private Bitmap download() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // With a 404, for example, the body is never read and the view gets the error image.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log("Erro ao baixar imagem: HTTP " + connection.getResponseCode() + " " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream gives null for data that is not an image, and that null is passed
                // on rather than rounded.
                return bitmap == null ? null : round(bitmap);
            }
        } catch (Exception e) {
            Logger.log("Erro ao baixar imagem: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Bitmap round(Bitmap source) {
        // The dp radius is scaled by screen density, so 8 dp at density 2.0 gives a 16 px radius.
        float radiusPx = radius * context.getResources().getDisplayMetrics().density;
        // The output keeps the source size, so a 20×10 picture stays 20×10, and ARGB_8888 gives
        // the cut corners an alpha channel to be transparent.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The source is painted through a clamped shader, so the rounded rectangle is filled with
        // the picture and the area outside the curves stays transparent.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(
                new RectF(0, 0, source.getWidth(), source.getHeight()), radiusPx, radiusPx, paint);
        return output;
    }

    private ImageDownload(Builder builder) {
        imageView = builder.imageView;
        context = builder.context;
        url = builder.url;
        error = builder.error;
        placeholder = builder.placeholder;
        appIcon = builder.appIcon;
        radius = builder.radius;
    }

    /**
     * Any setter that is not called leaves its field at null or 0; a null url makes loadImage show
     * appIcon.
     */
    public static final class Builder {
        private ImageView imageView;
        private Context context;
        private String url;
        private int error;
        private int placeholder;
        private int appIcon;
        private int radius;

        public Builder setImageView(ImageView val) {
            imageView = val;
            return this;
        }

        public Builder setContext(Context val) {
            context = val;
            return this;
        }

        public Builder setUrl(String val) {
            url = val;
            return this;
        }

        public Builder setError(int val) {
            error = val;
            return this;
        }

        public Builder setPlaceholder(int val) {
            placeholder = val;
            return this;
        }

        public Builder appIcon(int val) {
            appIcon = val;
            return this;
        }

        /** Corner radius in dp. */
        public Builder radius(int val) {
            radius = val;
            return this;
        }

        public ImageDownload build() {
            return new ImageDownload(this);
        }
    }
}
