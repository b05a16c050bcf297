/*
 * Fills ImageViews in recycled rows with remote images. DisplayImage records which URL each view
 * should show and sets the placeholder. It then uses a cached bitmap, or fetches and decodes the
 * URL on one of three worker threads. The worker caches the bitmap and posts it to the main
 * thread, where it is set only if the view still maps to the same URL, so a reused row never shows
 * an image meant for an earlier one.
 */
package com.melnetor.m6bcc44cb0;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows remote images in list rows: the placeholder at once, then the bitmap, fetched off the main
 * thread and cached, if the row still shows that URL.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    // the URL each view shows now; rows are recycled
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most three downloads run at once; further ones wait in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderResId) {
        // Recorded before any early return, so a row reused for a null URL also forgets its old
        // URL, and a late download for that old URL is ignored.
        imageViews.put(imageView, url);
        imageView.setImageResource(placeholderResId);
        if (url == null || url.isEmpty()) {
            return;
        }
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try (InputStream input = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // A failed decode stores null, which get treats as a miss, so the URL is
                    // fetched again the next time it is shown.
                    memoryCache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null && url.equals(imageViews.get(imageView))) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
