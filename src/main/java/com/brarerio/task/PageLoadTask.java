/*
 * Finds the URL of the request a player page's own script makes, by loading the page in a hidden
 * WebView and watching its outgoing requests. Callers set the type, call init with the Activity
 * and page URL, and set the callback. They then call prepare() and load(), in that order; load()
 * does nothing if prepare() found no usable Activity. Matches are seen on a WebView thread and
 * posted to the main looper, where report() keeps only the first. destroy() clears the callback,
 * so matches posted after it are dropped.
 */
package com.brarerio.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * Loads a player page in a WebView, as a browser would, and hands the callback the request that
 * the page's script makes for its sources: a URL containing "getSources" for type "fsapi", "/sources"
 * for any other type. The callback gets it once, on the main thread, with that request's Referer.
 */
public class PageLoadTask {

    /**
     * Bound to the main looper, so report() and the callback always run there, whatever thread the
     * WebView uses to check requests.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String type;
    private WeakReference<Activity> activityWeakReference;
    private String url;
    private LoadCallback callback;
    private WebView webView;
    /**
     * Set by the first match. It is only touched on the main thread, so it needs no locking.
     */
    private boolean reported;

    public void setType(String type) {
        this.type = type;
    }

    public void init(WeakReference<Activity> activityWeakReference, String url) {
        this.activityWeakReference = activityWeakReference;
        this.url = url;
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Makes the WebView and puts it in the Activity's content at zero size, so it lives with the
     * screen.
     */
    public void prepare() {
        Activity activity = activityWeakReference.get();
        // A collected or finishing Activity leaves webView null, so load() later does nothing and
        // the callback never fires.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Any type other than "fsapi", including null, watches for "/sources".
        webView.setWebViewClient(new SourcesClient("fsapi".equals(type) ? "getSources" : "/sources"));
        // Zero width and height keep the page out of sight while it still loads. destroy() removes
        // the view again.
        activity.addContentView(webView, new ViewGroup.LayoutParams(0, 0));
    }

    public void load() {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void destroy() {
        // Cleared first, so a match already posted to the main looper finds no callback and
        // reports nothing.
        callback = null;
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                // Detached from its parent before WebView.destroy, as Android requires.
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
    }

    private void report(String sourcesUrl, String referer) {
        // Later matches, such as the page requesting its sources a second time, are ignored.
        if (callback != null && !reported) {
            reported = true;
            callback.onResult(sourcesUrl, referer);
        }
    }

    class SourcesClient extends WebViewClient {
        final String marker;

        SourcesClient(String marker) {
            this.marker = marker;
        }

        /**
         * Called on a WebView thread for every request the page makes.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String requestUrl = request.getUrl().toString();
            if (requestUrl.contains(marker)) {
                // If the request carries no Referer, null is passed on.
                String referer = request.getRequestHeaders().get("Referer");
                mainHandler.post(() -> report(requestUrl, referer));
            }
            // Returning null lets the WebView fetch the request itself, so the page keeps loading
            // normally.
            return null;
        }
    }
}
