package com.pelvaro.browser;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import citrix.android.content.Intent;

import com.pelvaro.Log;
import com.pelvaro.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * HandlerThread is a subclass of Thread that has Looper and Handler component.
 * This thread is responsible for handling long pressing events on any given WebView
 */
public class HandlerThread extends Thread {
    /*
     * TAG is the declaration of log message prefix
     */
    public final static String TAG = HandlerThread.class.getName();
    private final static String URL = "url";
    private final static String SRC = "src";
    private Handler mHandler;
    private Looper mMyLooper;
    private WebViewActivity mWebViewActivity;

    /**
     * Constructor to initialize WebViewActivity
     * @param activity
     */
    HandlerThread(WebViewActivity activity)
    {
        mWebViewActivity = activity;
    }

    /**
     * Getter to return local Handler object
     * @return Handler
     */
    public Handler getHandler()
    {
        return mHandler;
    }

    /**
     * Method overriding Thread.run()
     * Prepares a Looper for this thread, creates the IncomingHandler that handles the
     * context menu messages sent from WebView and runs the message loop
     */
    @Override
    public void run()
    {
        // The Looper must be prepared before the handler is made, since a Handler binds to the
        // current thread's Looper. getHandler returns null until this has run.
        Looper.prepare();

        mHandler = new IncomingHandler(mWebViewActivity);
        mMyLooper = Looper.myLooper();
        Looper.loop(); // Blocks
    }

    /**
     * Public method to quit/end Looper
     */
    public void quit()
    {
        // mMyLooper is set only once run has started.
        mMyLooper.quit();
    }

    static class IncomingHandler extends Handler {
        /**
         * A weak reference so queued messages do not keep the activity alive; messages arriving
         * after it is collected are dropped.
         */
        private WeakReference<WebViewActivity> reference;

        public IncomingHandler(WebViewActivity activity) {
            reference = new WeakReference<WebViewActivity>(activity);
        }

        /**
         * Overriding super.handleMessage() to define message handling protocol
         * @param msg Message object to get handled
         */
        @Override
        public void handleMessage(Message msg)
        {
            final WebViewActivity webViewActivity = reference.get();
            if (webViewActivity == null) {
                return;
            }

            String url = "";

            switch (msg.what)
            {
                // Link URL first, then the "src" value as fallback. Messages from any WebView
                // other than the current context-menu view are ignored.
                case 100002:
                    url = (String) msg.getData().get(URL);
                    if (TextUtils.isEmpty(url))
                    {
                        url = (String) msg.getData().get(SRC);
                    }
                    if (TextUtils.isEmpty(url))
                    {
                        Log.d(TAG, "Url is empty");

                        return;
                    }
                    // Final copy needed for capture by the Runnables below.
                    final String finalUrl = new String(url);
                    WebView wv = (WebView) ((HashMap) msg.obj).get("webview");
                    if (WebViewActivity.mContextView != wv)
                    {
                        Log.d(TAG, "Webview is not same as contextmenu view");

                        return;
                    }
                    switch (msg.arg1)
                    {
                        case 3:
                            // Tab and address changes are posted to the UI thread; copy, share and
                            // the view intent run on this thread.
                            webViewActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    webViewActivity.addTab(finalUrl, true);
                                }
                            });
                            break;
                        case 5:
                            Util.setPrimaryClip("url", url, webViewActivity);
                            break;
                        case 7:
                            Util.sharePage(webViewActivity, "", url);
                            break;
                        case 6:
                            Util.startActivity(
                                    Intent.createObject("android.intent.action.VIEW",
                                            Uri.parse(url)), webViewActivity);
                            break;
                        case 1:
                            webViewActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    webViewActivity.loadAddress(finalUrl, true);
                                }
                            });
                            break;
                        default:
                            Log.d(TAG, "Unknown argument: " + msg.arg1);
                    }
                break;
                default:
                    Log.d(TAG, "Unknown msg: " + msg.what);
                    break;
            }
        }
    }
}
