package com.ralnevan.ww.android.network.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image from a URL in an ImageView: the placeholder at once, the image once it has been
 * fetched and decoded in the background. A view that has been given another URL meanwhile, as a
 * recycled list row is, keeps its newer image. Decoded images are kept in a small memory cache.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(32);
    /** The URL that each view is to show; read and written on the main thread. */
    private static final Map<ImageView, String> WANTED = new WeakHashMap<ImageView, String>();

    /**
     * Call on the main thread.
     *
     * @param url         the image's URL
     * @param view        where to show it
     * @param placeholder shown until the image is there, and kept if it cannot be loaded
     * @param options     the size the image needs
     */
    public void loadImage(final String url, final ImageView view, Bitmap placeholder, final ImageOptions options) {
        WANTED.put(view, url);
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageBitmap(placeholder);
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url, options);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            CACHE.put(url, bitmap);
                            if (url.equals(WANTED.get(view))) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url, ImageOptions options) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error(TAG, "Image not loaded, status " + connection.getResponseCode() + ": " + url);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            byte[] data = bytes.toByteArray();

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while ((options.getMaxWidth() > 0 && bounds.outWidth / (decode.inSampleSize * 2) >= options.getMaxWidth())
                    || (options.getMaxHeight() > 0 && bounds.outHeight / (decode.inSampleSize * 2) >= options.getMaxHeight())) {
                decode.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, decode);
        } catch (IOException e) {
            Logger.error(TAG, "Image not loaded: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
