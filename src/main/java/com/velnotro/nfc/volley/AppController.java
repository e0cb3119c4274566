/*
 * Holds the app-wide Application instance and lazily builds one started Volley RequestQueue, with
 * a disk cache under the cache directory and a URL rewriter. addToRequestQueue tags each request
 * and adds it there.
 */
package com.velnotro.nfc.volley;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.net.URI;

/**
 * The Application: owns the one Volley RequestQueue. The system property "nfc.server" (for example
 * http://127.0.0.1:8080), when set, replaces each request's scheme and host and keeps its path.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the process starts; getInstance returns null before this runs.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    // Read on every request, so setting the property takes effect without
                    // rebuilding the queue.
                    String server = System.getProperty("nfc.server");
                    if (TextUtils.isEmpty(server)) {
                        return url;
                    }
                    URI uri = URI.create(url);
                    // Only the path and query are kept. With a path /a/b and a query x=1, the
                    // result is the property value followed by /a/b?x=1, and the property's text
                    // is prepended unchanged.
                    return server + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
                }
            });
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(stack));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Null or empty tags fall back to the class name.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
}
