/*
 * Keeps a static reference to the running Application, set in onCreate. The Volley queue and the
 * image loader are each created on first request, so every caller shares the same pair. The loader
 * fetches through that queue and caches decoded bitmaps in memory by URL.
 */
package com.batiquin.wallpaper.activities;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue of the app, for the API requests and for the image loader.
 */
public class MyApplication extends Application {

    private static MyApplication instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized MyApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // LruCache sizes each entry as 1 by default, so this holds the 50 most recently
                // used bitmaps, whatever their byte size.
                private final LruCache<String, Bitmap> cache = new LruCache<>(50);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
