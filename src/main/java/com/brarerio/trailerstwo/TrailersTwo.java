/*
 * Searches trailers.to for a movie title and reports each result as a Link. setSearchLink fetches
 * the search page on the io scheduler, parses it with Jsoup and hands one Link per result block to
 * the callback registered by setcallback, so setcallback must be called first. getvideolink
 * fetches a page the same way, delivers it on the main thread and reads the source elements of its
 * video players. Both subscriptions are kept in fields so destroy can cancel whichever one has
 * started.
 */
package com.brarerio.trailerstwo;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brarerio.model.Link;
import com.brarerio.moviesfive.MovieInfo;
import com.brarerio.network.TraktMovieApi;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TrailersTwo {

    /**
     * Site root; the search path and each result href are appended to it.
     */
    private String Website = "https://trailers.to";
    private MovieInfo movieInfo;
    /**
     * Held so destroy can dispose the requests; each stays null until its request is started.
     */
    private Disposable searchLink, videolink;
    private CallbackTrailersTwo callbackTrailersTwo;
    private WeakReference<Activity> activityWeakReference;

    public TrailersTwo(MovieInfo movieInfo, WeakReference<Activity> activityWeakReference) {
        this.movieInfo = movieInfo;
        this.activityWeakReference = activityWeakReference;
    }

    /**
     * Network errors reach the empty error consumer and parsing exceptions are swallowed, so a
     * failure produces no output.
     */
    private void getvideolink(String url) {
        videolink = TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        if (!TextUtils.isEmpty(s)) {
                            try {
                                Document document = Jsoup.parse(s);
                                if (document != null) {
                                    // Matches video-player elements nested anywhere inside an
                                    // element with class slider-image.
                                    Elements elements = document.select(".slider-image video-player");
                                    if (elements != null) {
                                        for (Element element : elements) {
                                            if (element != null) {
                                                // When an element has no source child, first()
                                                // returns null, and the resulting exception ends the
                                                // loop through the catch below.
                                                element.select("source").first().attr("src");
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });
    }

    /**
     * No observeOn is applied, so the parsing and every setLink call run on an io scheduler thread
     * rather than the main thread.
     */
    public void setSearchLink() {
        // Apostrophes are dropped, spaces become '+' and other characters are percent-encoded, so
        // "Ocean's Eleven" is sent as "Oceans+Eleven".
        searchLink = TraktMovieApi.getHtmlNoEncode(Website.concat("/en/popular/movies-tvshows-collections?q=").concat(Uri.encode(movieInfo.getTitle().replaceAll("'", ""), " ").replaceAll(" ", "+")))
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        if (!TextUtils.isEmpty(s)) {
                            try {
                                Document document = Jsoup.parse(s);
                                if (document != null) {
                                    // Each element with class col-lg-8 is treated as one search
                                    // result.
                                    Elements elements = document.select(".col-lg-8");
                                    if (elements != null) {
                                        if (elements.size() > 0) {
                                            for (Element element : elements) {
                                                // A result with no anchor is skipped.
                                                Element anchor = element.select("a").first();
                                                if (anchor == null) continue;
                                                String href = anchor.attr("href");
                                                Link link = new Link();
                                                link.setUrl(Website.concat(href));
                                                link.setHost("T2 - ");
                                                link.setColorCode(Color.WHITE);
                                                link.setColorTwo(Color.WHITE);
                                                // Quality is fixed at 1080p, so the check below
                                                // always passes and every link gets a real size of
                                                // 3.3.
                                                link.setQuality("1080p");
                                                if (link.getQuality().contains("1080")) {
                                                    link.setRealSize(3.3);
                                                }
                                                // If setcallback has not been called, the exception
                                                // thrown here is swallowed by the catch and the
                                                // remaining results are dropped.
                                                callbackTrailersTwo.setLink(link);
                                                Log.d("TRAI2HREF", Website.concat(href));
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Network errors are ignored, so a failed search yields no links.
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });
    }

    public void setcallback(CallbackTrailersTwo callbackTrailersTwo) {
        this.callbackTrailersTwo = callbackTrailersTwo;
    }

    /**
     * Disposing stops a pending response from reaching its consumer; the null checks cover
     * requests that were never started.
     */
    public void destroy() {
        if (searchLink != null) {
            searchLink.dispose();
        }
        if (videolink != null) {
            videolink.dispose();
        }
    }
}
