/*
 * Maps URLs to bitmaps through a synchronized map, so fetch threads and the main thread can share
 * it. Nothing is evicted, so entries stay until clear.
 */
package com.melnetor.m6bcc44cb0;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, shared by the threads that fetch them.
 */
public class MemoryCache {
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
