/*
 * A WebView that takes ad HTML from a background load thread and shows it by posting the load to
 * the main looper, since WebView calls belong on the UI thread. An error result is only logged, so
 * the view keeps whatever it showed before.
 */
package com.renvizo.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

/**
 * The SDK's ad view. ContentManager hands each load's answer to setResult.
 */
public class BaseAdViewCore extends WebView
{
    static final String TAG = "BaseAdViewCore";

    /**
     * Bound to the main looper whatever thread builds the view, so posts from any load thread run
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseAdViewCore(Context context)
    {
        super(context);
    }

    /**
     * Called from the load thread. With no error the ad HTML is shown, on the main thread; with an
     * error nothing is shown and the reason is logged.
     */
    public void setResult(final String content, final String error)
    {
        if (error != null)
        {
            Log.w(TAG, "No ad: " + error);
            return;
        }
        // Rendering happens later, when the main looper runs this Runnable, not before setResult
        // returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            }
        });
    }
}
