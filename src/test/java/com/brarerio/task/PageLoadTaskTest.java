/*
 * Runs PageLoadTask inside a Robolectric activity and plays the page's scripts by handing requests
 * to the WebViewClient of the task's WebView. start() sets the type, the activity and URL, and a
 * callback that records "url referer" into results, then prepares and loads, in that order.
 * webViewIn finds that WebView among the content view's children. Each test feeds requests, idles
 * the main looper so anything the task posted runs, then checks results.
 */
package com.brarerio.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageLoadTaskTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();

    private PageLoadTask start(String type, String url) {
        PageLoadTask task = new PageLoadTask();
        task.setType(type);
        task.init(new WeakReference<>(activity), url);
        task.setCallback((sourcesUrl, referer) -> results.add(sourcesUrl + " " + referer));
        task.prepare();
        task.load();
        return task;
    }

    /** What the page's script asks for, as the WebView hands it to the task's client. */
    public static void pageRequests(WebView webView, String url, String referer) {
        // Calls the client's shouldInterceptRequest as the WebView would for a sub-resource: not
        // the main frame, no redirect, no gesture, and a GET whose only header is the given
        // Referer.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.singletonMap("Referer", referer);
            }
        });
    }

    public static WebView webViewIn(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only the direct children of android.R.id.content are searched; the result is null when
        // no WebView is there, as after destroy().
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void reportsTheSourcesRequestOnceWithItsReferer() {
        start("sbplay1", "https://sbplay2.xyz/e/abc");
        WebView webView = webViewIn(activity);
        // load() must point the WebView at the task's URL.
        assertEquals("https://sbplay2.xyz/e/abc", shadowOf(webView).getLastLoadedUrl());

        // player.js is ignored and only the first sources48 request is reported, with the Referer
        // it was sent with; the second one is dropped.
        pageRequests(webView, "https://sbplay2.xyz/js/player.js", "https://sbplay2.xyz/e/abc");
        pageRequests(webView, "https://sbplay2.xyz/sources48/6162/abc", "https://sbplay2.xyz/e/abc");
        pageRequests(webView, "https://sbplay2.xyz/sources48/6162/again", "https://sbplay2.xyz/e/abc");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("https://sbplay2.xyz/sources48/6162/abc https://sbplay2.xyz/e/abc"), results);
    }

    @Test
    public void fsapiTypeWatchesGetSources() {
        start("fsapi", "https://vidcloud.stub/embed/1");
        WebView webView = webViewIn(activity);

        // For the fsapi type a /sources/ URL is not reported, but a getSources request is.
        pageRequests(webView, "https://vidcloud.stub/sources/1", "https://vidcloud.stub/embed/1");
        pageRequests(webView, "https://vidcloud.stub/ajax/getSources?id=1", "https://vidcloud.stub/embed/1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("https://vidcloud.stub/ajax/getSources?id=1 https://vidcloud.stub/embed/1"), results);
    }

    @Test
    public void destroyRemovesTheWebViewAndReportsNothingAfter() {
        PageLoadTask task = start("sbplay1", "https://sbplay2.xyz/e/abc");
        WebView webView = webViewIn(activity);

        // This sources request comes before destroy(), yet once the looper runs nothing is
        // reported. So destroy() must drop a report that is still pending and take the WebView off
        // the content view.
        pageRequests(webView, "https://sbplay2.xyz/sources48/6162/abc", "https://sbplay2.xyz/e/abc");
        task.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.emptyList(), results);
        assertNull(webViewIn(activity));
    }
}
