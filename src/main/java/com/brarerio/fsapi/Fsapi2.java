package com.brarerio.fsapi;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;

import com.brarerio.commons.TinDB;
import com.brarerio.commons.Utils;
import com.brarerio.model.Link;
import com.brarerio.moviesfive.MovieInfo;
import com.brarerio.network.TraktMovieApi;
import com.brarerio.task.LoadCallback;
import com.brarerio.task.PageLoadTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Collects playable stream links for one movie or episode. It starts from the fsapi.xyz page for
 * the IMDb id and follows each host the page redirects to. Every result is handed to callbackFsapi
 * as a Link. Chains without observeOn(mainThread) run their callbacks, including setLink, on an
 * RxJava io thread.
 */
public class Fsapi2 {
    private CallbackFsapi callbackFsapi;
    private MovieInfo movieInfo;
    /**
     * Prefix of every host label, for example "FP - Vidsrc".
     */
    private static String provider = "FP";

    private PageLoadTask webResolveTask;

    private Disposable searchLink;
    private Disposable fileLinkDisposable;
    private Disposable fsapiSourcesDisposable;
    private Disposable gdriveDisposable;
    private Disposable hydraxDisposable;
    private Disposable getiframeapi;
    private final CompositeDisposable sbcdnDisposable = new CompositeDisposable();
    private final CompositeDisposable sbpStreamDisposable = new CompositeDisposable();
    private Disposable sourceDisposable;
    private Disposable sourcesJsonDisposable;
    private final CompositeDisposable vidembedDisposable = new CompositeDisposable();
    private final CompositeDisposable embedsitoDisposable = new CompositeDisposable();
    private Disposable vidsrcLink;
    private Disposable linkServerDisposable;
    private final CompositeDisposable sbplayDisposable = new CompositeDisposable();
    private Disposable episodeDisposable;
    private final CompositeDisposable doodPageDisposable = new CompositeDisposable();
    private final CompositeDisposable doodEmbedDisposable = new CompositeDisposable();
    private Disposable twoEmbedServersDisposable;
    private final CompositeDisposable fembedResolver = new CompositeDisposable();

    /**
     * The activity is held weakly. Steps that need it check for null and for isFinishing before
     * they start.
     */
    private WeakReference<Activity> activityWeakReference;
    private CompositeDisposable addLink;
    private CompositeDisposable vidsrcHostLinks;
    private CompositeDisposable getHostLink;
    private final CompositeDisposable redirectDisposables = new CompositeDisposable();
    private CompositeDisposable twoEmbedDisposables;
    public Fsapi2(MovieInfo movieInfo, WeakReference<Activity> activityWeakReference) {
        this.movieInfo = movieInfo;
        this.activityWeakReference = activityWeakReference;
    }

    /**
     * Requests the vidsrc api/source URL for one video and reads its "data" array. An entry with
     * both "file" and "label" produces two links. One comes after addLink has checked the file
     * URL's redirect, and one is reported right away under host "FP - FMB".
     */
    private void FembedResolver(String urlStream, String videoUrl, String host) {
        fembedResolver.add(TraktMovieApi.FembedVidsrc(urlStream, videoUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    if (data != null) {
                        try {
                            final JsonObject jsonObject = data.getAsJsonObject();

                            if (jsonObject != null && jsonObject.has("data")) {
                                JsonArray jsonArray = jsonObject.get("data").getAsJsonArray();
                                if (jsonArray != null && jsonArray.size() > 0) {
                                    for (JsonElement jsonElement : jsonArray) {
                                        if (jsonElement != null) {
                                            final JsonObject object = jsonElement.getAsJsonObject();
                                            String url = "";
                                            String label = "";
                                            if (object.has("file")) {
                                                url = object.get("file").getAsString();
                                            }
                                            if (object.has("label")) {
                                                label = object.get("label").getAsString();
                                            }

                                            // Both file and label must be non-empty. Entries
                                            // missing either one are skipped.
                                            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(label)) {
                                                addLink(url, "https://vidsrc.xyz/", label, host);
                                            }

                                            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(label)) {
                                                Link link = new Link();
                                                link.setQuality(label);
                                                link.setUrl(url);
                                                link.setRealSize(1.5);
                                                link.setInfoTwo("[ speed: high, quality: high ]");
                                                link.setColorCode(Color.WHITE);
                                                link.setColorTwo(Color.WHITE);
                                                link.setReferer("https://vidsrc.xyz/");
                                                link.setHost("FP - FMB");
                                                if (callbackFsapi != null) callbackFsapi.setLink(link);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {
                }));
    }

    /**
     * Requests the stream URL without following redirects. A 301 or 302 reports the Location
     * target. A 200 reports the URL itself. Any other status, including other redirect codes,
     * reports nothing. A CompositeDisposable is used because this runs once per source entry, so
     * several requests can be in flight together.
     */
    private void addLink(String urlStream, String referer, final String label, final String host) {
        if (addLink == null) addLink = new CompositeDisposable();
        addLink.add(TraktMovieApi.getRedirectWithReferer(urlStream, referer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        // Only 301 and 302 count as redirects here.
                        if (response.code() == 301 || response.code() == 302) {
                            String location = response.headers().get("Location");
                            if (!TextUtils.isEmpty(location)) {
                                Link link = new Link();
                                link.setQuality(label);
                                link.setUrl(location);
                                link.setRealSize(1.5);
                                link.setInfoTwo("[ speed: high, quality: high ]");
                                link.setColorCode(Color.WHITE);
                                link.setColorTwo(Color.WHITE);
                                link.setReferer("https://vidsrc.xyz/");
                                link.setHost(provider + " - " + host);
                                if (callbackFsapi != null) callbackFsapi.setLink(link);
                            }
                        } else if (response.code() == 200) {
                            Link link = new Link();
                            link.setQuality(label);
                            link.setUrl(urlStream);
                            link.setRealSize(1.5);
                            link.setInfoTwo("[ speed: high, quality: high ]");
                            link.setColorCode(Color.WHITE);
                            link.setColorTwo(Color.WHITE);
                            link.setReferer("https://vidsrc.xyz/");
                            link.setHost(provider + " - " + host);
                            if (callbackFsapi != null) callbackFsapi.setLink(link);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, throwable -> {
                }));
    }


    /**
     * Routes a PageLoadTask result by the task type. "fsapi" goes to resolveFsapiSources, with the
     * request header used as the referer. Every other type, for example "sbplay1", goes to
     * addSbpStreams.
     */
    class SourceListener implements LoadCallback {
        final String sourceType ;
        final String label ;

        /**
         * resolveWithWebView passes the host name as label, so addSbpStreams receives the host
         * here.
         */
        SourceListener(String sourceType, String label) {
            this.sourceType = sourceType ;
            this.label = label ;
        }

        @Override
        public void onResult(String url, String requestHeader) {
            if (sourceType.equals("fsapi")) {
                resolveFsapiSources(url, requestHeader);
            } else {
                addSbpStreams(url, label);
            }
        }
    }

    /**
     * Requests one fsapi play-button link without following it. The Location host decides the
     * resolver. Matching is by substring, and the first branch that matches wins. The button text
     * becomes the host label, except for api.123movie.cc, which is always labelled "Hydrax".
     */
    private void gethrefLink(String episodeLink, final String host) {
        final Activity activity = activityWeakReference.get();
        // Needs a live activity to build TinDB. Once the activity is gone or finishing, the button
        // is skipped.
        if (activity != null && !activity.isFinishing()) {
            TinDB tinDB = new TinDB(activity);
            if (getHostLink == null) getHostLink = new CompositeDisposable();
            Utils.getCookieFromSite(tinDB, "https://fsapi.xyz");
            getHostLink.add(TraktMovieApi.getRedirect(episodeLink)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        try {
                            if (response.code() == 301 || response.code() == 302) {
                                String location = response.headers().get("Location");
                                // Only absolute http(s) locations are dispatched. A missing or
                                // relative Location produces nothing.
                                if (!TextUtils.isEmpty(location) && location.startsWith("http")) {
                                    if (location.contains("vidsrc.me")) {
                                        vidsrcLinks(location, host);
                                    } else if (location.contains("api.123movie.cc")) {
                                        getiframeapi(location, "Hydrax");
                                    } else if (location.contains("gdriveplayer.us")) {
                                        resolveGdrive(location, host);
                                    } else if (location.contains("2embed.ru/")) {
                                        resolve2embedServers(location, host);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }, throwable -> {
                    }));
        }
    }

    /**
     * Loads the page and follows the src of its first iframe. The page URL is passed on as the
     * referer. With no observeOn, the follow-up starts from the io thread.
     */
    private void getiframeapi(String url, final String name) {
        getiframeapi = TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .subscribe(htmlData -> {
                    try {
                        if (!TextUtils.isEmpty(htmlData)) {
                            Document document = Jsoup.parse(htmlData);
                            Element iframe = document.selectFirst("iframe");
                            if (iframe != null) {
                                String hydraxUrl = iframe.attr("src");
                                if (!TextUtils.isEmpty(hydraxUrl)) {
                                    resolveHydraxRedirect(hydraxUrl, name, url);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, throwable -> {
                });
    }

    /**
     * The starting size is 1.7. The quality checks run from 360 to 1080, and the last match wins.
     * "1080p" gives 2.5, and a quality with none of the numbers keeps 1.7.
     */
    private void addVidcloudLink(String url, String quality) {
        Link link = new Link();
        link.setQuality(quality);
        link.setUrl(url);
        link.setRealSize(1.7);

        if (quality.contains("360")) link.setRealSize(1.2);
        if (quality.contains("480")) link.setRealSize(1.5);
        if (quality.contains("720")) link.setRealSize(1.7);
        if (quality.contains("1080")) link.setRealSize(2.5);

        link.setHost("FP - Vidcloud");
        link.setInfoTwo("[ speed: high, quality: normal ]");
        link.setColorCode(Color.WHITE);
        link.setColorTwo(Color.WHITE);
        if (callbackFsapi != null) callbackFsapi.setLink(link);
    }

    /**
     * Loads the URL in a PageLoadTask tied to the activity. The result comes back through
     * SourceListener. A new call replaces webResolveTask. Nothing starts once the activity is gone
     * or finishing.
     */
    private void resolveWithWebView(String url, String host, String type) {
        Activity activity = activityWeakReference.get();
        if (activity != null && !activity.isFinishing()) {
            webResolveTask = new PageLoadTask();
            webResolveTask.setType(type);
            webResolveTask.init(new WeakReference<>(activity), url);
            webResolveTask.setCallback(new SourceListener(type, host));
            webResolveTask.prepare();
            webResolveTask.load();
        }
    }

    /**
     * Like addLink, but without a request referer and with no referer on the resulting link. A
     * redirect target must start with "http"; otherwise nothing is reported.
     */
    private void addRedirectLink(String url, final String label, final String host) {
            redirectDisposables.add(TraktMovieApi.getRedirect(url)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        try {
                            if (response.code() == 301 || response.code() == 302) {
                                String location = response.headers().get("Location");
                                if (!TextUtils.isEmpty(location) && location.startsWith("http")) {
                                    Link link = new Link();
                                    link.setQuality(label);
                                    link.setUrl(location);
                                    link.setRealSize(1.5);
                                    link.setInfoTwo("[ speed: high, quality: high ]");
                                    link.setColorCode(Color.WHITE);
                                    link.setColorTwo(Color.WHITE);
                                    link.setHost(provider + " - " + host);
                                    if (callbackFsapi != null) callbackFsapi.setLink(link);
                                }
                            } else if (response.code() == 200) {
                                Link link = new Link();
                                link.setQuality(label);
                                link.setUrl(url);
                                link.setRealSize(1.5);
                                link.setInfoTwo("[ speed: high, quality: high ]");
                                link.setColorCode(Color.WHITE);
                                link.setColorTwo(Color.WHITE);
                                link.setHost(provider + " - " + host);
                                if (callbackFsapi != null) callbackFsapi.setLink(link);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }, throwable -> {
                    }));
    }


    /**
     * Takes the first `file": ...m3u8` URL from the response and reports it as 1080p with the
     * vidsrc.xyz referer.
     */
    private void parseFileLinks(String url, String referer, String host) {
        fileLinkDisposable = TraktMovieApi.requestLink(url, referer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            // The greedy .* runs from the first `file":` to the last "m3u8" on the
                            // same line, since . does not match a newline.
                            final Pattern pattern = Pattern.compile("file\"\\:.*(http).*(m3u8)");
                            Matcher matcher = pattern.matcher(response);
                            while (matcher.find()) {
                                String temp = matcher.group();
                                if (!TextUtils.isEmpty(temp) && temp.startsWith("file\"") && temp.endsWith("m3u8")) {
                                    temp = temp.replace("file\":", "");
                                    temp = temp.replaceAll("\"", "");
                                    temp = temp.replaceAll(" ", "");
                                    if (!TextUtils.isEmpty(temp) && temp.startsWith("http")) {
                                        Link link = new Link();
                                        link.setQuality("1080p");
                                        link.setUrl(temp);
                                        link.setRealSize(1.5);
                                        link.setInfoTwo("[ speed: high, quality: high ]");
                                        link.setColorCode(Color.WHITE);
                                        link.setColorTwo(Color.WHITE);
                                        link.setReferer("https://vidsrc.xyz/");
                                        link.setHost(provider + " - " + host);
                                        if (callbackFsapi != null) callbackFsapi.setLink(link);
                                        // The return leaves the whole subscriber, so later matches
                                        // are ignored.
                                        return;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {
                });
    }

    /**
     * Reports every sbcdnvideo index URL found on the page as a 720 link with an empty referer.
     * Every match is reported, not just the first. Links are delivered on the io thread.
     */
    private void parseSbcdnLinks(String url, final String host) {
        sbcdnDisposable.add(TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            // The trailing [(.m3u8)$] is a one-character class. With the greedy .+
                            // the match ends at the last such character on the line.
                            final Pattern pattern = Pattern.compile("(https|http)\\:\\/\\/.+(sbcdnvideo).+(index).+[(.m3u8)$]");
                            Matcher matcher = pattern.matcher(response);
                            while (matcher.find()) {
                                String temp = matcher.group();

                                if (!TextUtils.isEmpty(temp) && temp.startsWith("http")) {
                                    Link link = new Link();
                                    link.setQuality("720");
                                    link.setUrl(temp);
                                    link.setRealSize(1.5);
                                    link.setReferer("");
                                    link.setInfoTwo("[ speed: high, quality: high ]");
                                    link.setColorCode(Color.WHITE);
                                    link.setColorTwo(Color.WHITE);
                                    link.setHost(provider + " - Sbp");
                                    if (callbackFsapi != null) callbackFsapi.setLink(link);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {
                }));
    }

    private void resolveEmbedsito(String url, final String host, final String referer) {
        String apiUrl = url;
        // Everything from "#caption" on is cut before the path is rewritten.
        if (url.contains("#caption")) {
            apiUrl = apiUrl.substring(0, url.indexOf("#caption"));
        }

        if (apiUrl.contains(".com/v")) {
            apiUrl = apiUrl.replace(".com/v", ".com/api/source");
        }

        if (apiUrl.contains(".info/v")) apiUrl = apiUrl.replace(".info/v", ".info/api/source");
        embedsitoDisposable.add(TraktMovieApi.getFembed(apiUrl)
                .subscribeOn(Schedulers.io())
                .subscribe(data -> {
                    if (data != null) {
                        try {
                            final JsonObject jsonObject = data.getAsJsonObject();
                            if (jsonObject.has("data")) {
                                JsonArray jsonArray = jsonObject.get("data").getAsJsonArray();
                                if (jsonArray != null && jsonArray.size() > 0) {
                                    for (JsonElement jsonElement : jsonArray) {
                                        final JsonObject jsonElementObject = jsonElement.getAsJsonObject();
                                        // Entries without a label are reported as "HQ".
                                        String label = "HQ";
                                        if (jsonElementObject.has("label")) {
                                            label = jsonElementObject.get("label").getAsString();
                                        }
                                        if (jsonElementObject.has("file")) {
                                            addRedirectLink(jsonElementObject.get("file").getAsString(), label, host);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {
                }));
    }

    /**
     * Loads the gdrive page and follows a supported streaming.php server from .list-server-items.
     * The gdrive URL becomes the referer for later steps.
     */
    private void resolveGdrive(String url, final String host) {
        gdriveDisposable = TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .subscribe(html -> {
                    try {
                        if (!TextUtils.isEmpty(html)) {
                            Element serverList = Jsoup.parse(html).selectFirst(".list-server-items");
                            if (serverList != null) {
                                Elements elements = serverList.select("a");
                                if (elements != null && elements.size() > 0) {
                                    for (Element element : elements) {
                                        String href = element.attr("href");
                                        // Protocol-relative hrefs get "https:" so the contains
                                        // checks and the request see a full URL.
                                        if (href.startsWith("//")) {
                                            href = "https:".concat(href);
                                        }
                                        // only the first supported streaming server is followed
                                        if (!TextUtils.isEmpty(href) && (href.contains("vidnext.net/streaming.php")
                                                || href.contains("vidcloud9.com/streaming.php")
                                                || href.contains("vidnode.net/streaming.php")
                                                || href.contains("vidembed.net/streaming.php")
                                                || href.contains("vidembed.cc/streaming.php")
                                                || href.contains("vidembed.me/streaming.php"))) {
                                            resolveLinkServers(href, host, url);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, throwable -> {
                });
    }

    /**
     * Fetches a page with the given referer and extracts the first "sources:[{file...}]" entry as
     * a 720p link with the vidembed.cc referer. It runs without observeOn, so setLink is called on
     * the io thread.
     */
    private void resolveSourcesJson(String url, String referer, final String host) {
        sourcesJsonDisposable = TraktMovieApi.requestLink(url, referer)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            // [^]$] is not what this is: "[]$]" is a one-character class matching
                            // "]" or "$". With the greedy .* the match ends at the last such
                            // character on the line, and the endsWith check keeps only matches
                            // ending in "]".
                            final Pattern pattern = Pattern.compile("sources\\:\\[\\{file.*[]$]");
                            Matcher matcher = pattern.matcher(response);
                            while (matcher.find()) {
                                String temp = matcher.group();

                                if (!TextUtils.isEmpty(temp) && temp.startsWith("sources") && temp.endsWith("]")) {
                                    temp = temp.replaceFirst("sources:", "");
                                    temp = temp.replaceAll(" ", "");
                                    temp = temp.replaceAll("'", "\"");
                                    temp = temp.replace("file", "\"file\"");
                                    final JSONArray jsonArray = new JSONArray(temp);

                                    if (jsonArray.length() > 0) {
                                        // Only the first array element is used. Further sources in
                                        // the same array are ignored.
                                        final JSONObject jsonObject = jsonArray.getJSONObject(0);
                                        if (jsonObject != null && jsonObject.has("file")) {
                                            String fileUrl = jsonObject.getString("file");
                                            if (!TextUtils.isEmpty(fileUrl) && fileUrl.startsWith("http")) {
                                                Link link = new Link();
                                                link.setQuality("720p");
                                                link.setUrl(fileUrl);
                                                link.setRealSize(1.5);
                                                link.setInfoTwo("[ speed: high, quality: high ]");
                                                link.setColorCode(Color.WHITE);
                                                link.setColorTwo(Color.WHITE);
                                                link.setReferer("https://vidembed.cc/");
                                                link.setHost(provider + " - " + host);
                                                if (callbackFsapi != null) callbackFsapi.setLink(link);
                                            }
                                        }
                                    }
                                    // Stops at the first candidate that passes the checks, even
                                    // when it produced no link.
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {
                });
    }

    /**
     * Same extraction as resolveSourcesJson. It uses a plain page request, though, and the link
     * carries no referer. setLink runs on the io thread.
     */
    private void resolveVidembed(String url, final String host) {
        vidembedDisposable.add(TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            final Pattern pattern = Pattern.compile("sources\\:\\[\\{file.*[]$]");
                            Matcher matcher = pattern.matcher(response);
                            while (matcher.find()) {
                                String temp = matcher.group();

                                if (!TextUtils.isEmpty(temp) && temp.startsWith("sources") && temp.endsWith("]")) {
                                    temp = temp.replaceFirst("sources:", "");
                                    temp = temp.replaceAll(" ", "");
                                    temp = temp.replaceAll("'", "\"");
                                    temp = temp.replace("file", "\"file\"");
                                    final JSONArray jsonArray = new JSONArray(temp);

                                    if (jsonArray.length() > 0) {
                                        final JSONObject jsonObject = jsonArray.getJSONObject(0);
                                        if (jsonObject != null && jsonObject.has("file")) {
                                            String fileUrl = jsonObject.getString("file");
                                            if (!TextUtils.isEmpty(fileUrl) && fileUrl.startsWith("http")) {
                                                Link link = new Link();
                                                link.setQuality("720p");
                                                link.setUrl(fileUrl);
                                                link.setRealSize(1.5);
                                                link.setInfoTwo("[ speed: high, quality: high ]");
                                                link.setColorCode(Color.WHITE);
                                                link.setColorTwo(Color.WHITE);
                                                link.setHost(provider + " - " + host);
                                                if (callbackFsapi != null) callbackFsapi.setLink(link);
                                            }
                                        }
                                    }
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {
                }));
    }

    /**
     * Only a protocol-relative Location such as "//host/path" is followed, after "https:" is
     * prefixed. Absolute or missing locations yield nothing. The next step always sends the
     * api.123movie.cc referer.
     */
    private void resolveHydraxRedirect(String url, String host, String referer) {
        hydraxDisposable = TraktMovieApi.getRedirectWithReferer(url, referer)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    try {
                        if (response.code() == 301 || response.code() == 302) {
                            String location = response.headers().get("Location");
                            if (!TextUtils.isEmpty(location) && location.startsWith("//")) {
                                location = "https:".concat(location);
                                resolveSourcesJson(location, "https://api.123movie.cc/", host);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, throwable -> {
                });

    }

    /**
     * Reads stream_data.file and stream_data.backup from the JSON response. Each non-empty value
     * becomes a 720 link of size 2.9, labelled "Sbp main" or "Sbp backup".
     */
    private void addSbpStreams(String url, final String host) {
        sbpStreamDisposable.add(TraktMovieApi.getJson(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    if (data != null) {
                        try {
                            final JsonObject jsonObject = data.getAsJsonObject();
                            if (jsonObject != null && jsonObject.has("stream_data")) {
                                JsonObject object = jsonObject.get("stream_data").getAsJsonObject();
                                if (object != null) {

                                    if (object.has("file")) {
                                        String file = object.get("file").getAsString();
                                        if (!TextUtils.isEmpty(file)) {
                                            Link link = new Link();
                                            link.setQuality("720");
                                            link.setUrl(file);
                                            link.setRealSize(2.9);
                                            link.setReferer("");
                                            link.setInfoTwo("[ speed: high, quality: high ]");
                                            link.setColorCode(Color.WHITE);
                                            link.setColorTwo(Color.WHITE);
                                            link.setHost(provider + " - Sbp main");
                                            if (callbackFsapi != null) callbackFsapi.setLink(link);
                                        }
                                    }

                                    if (object.has("backup")) {
                                        String backup = object.get("backup").getAsString();
                                        if (!TextUtils.isEmpty(backup)) {
                                            Link link = new Link();
                                            link.setQuality("720");
                                            link.setUrl(backup);
                                            link.setRealSize(2.9);
                                            link.setReferer("");
                                            link.setInfoTwo("[ speed: high, quality: high ]");
                                            link.setColorCode(Color.WHITE);
                                            link.setColorTwo(Color.WHITE);
                                            link.setHost(provider + " - Sbp backup");
                                            if (callbackFsapi != null) callbackFsapi.setLink(link);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {
                }));
    }

    private void resolveSbplay(String url, final String host, String referer) {
        String playUrl = url;
        if (playUrl.contains("embed-")) {
            playUrl = playUrl.replace("embed-", "play/");
            playUrl = playUrl.replaceAll("(\\.html\\?|\\.html)", "?auto=1&referer=&");
        }
        sbplayDisposable.add(TraktMovieApi.getHtmlNoEncode(playUrl)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            // Expects "sources: [{file:\"...\"}" followed by "]" or "$". The first
                            // file URL found is passed to parseSbcdnLinks, and the loop then
                            // stops.
                            final Pattern pattern = Pattern.compile("sources\\:\\s\\[\\{file:\\\"(.*)\\\"\\}[]$]");
                            Matcher matcher = pattern.matcher(response);
                            while (matcher.find()) {
                                String temp = matcher.group();
                                if (!TextUtils.isEmpty(temp) && temp.startsWith("sources") && temp.endsWith("]")) {
                                    temp = temp.replaceFirst("sources:", "");
                                    temp = temp.replaceAll(" ", "");
                                    temp = temp.replaceAll("'", "\"");
                                    temp = temp.replace("file", "\"file\"");
                                    final JSONArray jsonArray = new JSONArray(temp);

                                    if (jsonArray.length() > 0) {
                                        final JSONObject jsonObject = jsonArray.getJSONObject(0);
                                        if (jsonObject != null && jsonObject.has("file")) {
                                            String fileUrl = jsonObject.getString("file");
                                            if (!TextUtils.isEmpty(fileUrl) && fileUrl.startsWith("http")) {
                                                parseSbcdnLinks(fileUrl, host);
                                            }
                                        }
                                    }
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {
                }));
    }

    /**
     * Walks every .linkserver data-video URL on a streaming.php page. Every non-empty URL is also
     * tried by resolveVidembed, loadserver and embedplus ones included. Every non-Mixdrop URL is
     * also tried by resolveEmbedsito, sbplay ones included. A page that does not fit a resolver
     * produces no link, because each resolver swallows its errors.
     */
    private void resolveLinkServers(String url, final String host, String referer) {
        linkServerDisposable = TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> {
                    if (!TextUtils.isEmpty(text)) {
                        try {
                            final Document document = Jsoup.parse(text);
                            Elements elements = document.select(".linkserver");
                            if (elements != null && elements.size() > 0) {
                                for (Element element : elements) {
                                    if (element != null) {
                                        String url1 = element.attr("data-video");
                                        if (!TextUtils.isEmpty(url1)) {
                                            if (url1.startsWith("//")) {
                                                url1 = "https:".concat(url1);
                                            }
                                            // loadserver and embedplus URLs skip the host-specific
                                            // resolvers below. They still reach resolveVidembed
                                            // after this block.
                                            if (!url1.contains("//vidembed.net/loadserver.php") && !url1.contains("//vidembed.cc/embedplus")) {
                                                if (!url1.contains("mixdrop.co/e")) {
                                                    if (!url1.contains("embedsito") && !url1.contains("fplayer.info/v/")) {
                                                        if (url1.contains("sbplay.org/embed")) {
                                                            resolveSbplay(url1, "Sbplay", referer);
                                                        } else if (url1.contains("sbplay2.com/e") || url1.contains("sbplay2.xyz/e")) {
                                                            resolveWithWebView(url1, "Sbplay", "sbplay1");
                                                        }
                                                    }
                                                    // This sits outside the embedsito/fplayer check, so
                                                    // it runs for every URL that is not Mixdrop.
                                                    resolveEmbedsito(url1, "Embedsito", referer);
                                                } else if (callbackFsapi != null) {
                                                    callbackFsapi.getfsapilink(url1, "Mixdrop", 6);
                                                }
                                            }
                                            // Runs for every server URL, whatever branch was taken
                                            // above.
                                            resolveVidembed(url1, "Vidembed");
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {
                });
    }

    /**
     * Requests a playlist with the vidembed.cc referer. Only relative "ep.<digit>...m3u8" entries
     * become links. Entries starting with "http" are skipped.
     */
    private void resolveEpisodeLinks(String url, final String host) {
        episodeDisposable = TraktMovieApi.requestLink(url, "https://vidembed.cc/")
                .subscribeOn(Schedulers.io())
                .subscribe(data -> {
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            final Pattern pattern = Pattern.compile("(ep\\.[0-9].*[(m3u8)$])");
                            Matcher matcher = pattern.matcher(data);
                            while (matcher.find()) {
                                String temp = matcher.group(1);
                                if (!TextUtils.isEmpty(temp) && !temp.startsWith("http")) {
                                    String baseLink = data.substring(0, data.lastIndexOf("/"));
                                    addQualityLink(baseLink.concat("/").concat(temp), host, "https://vidembed.cc/");
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {
                });
    }


    private void vidsrcHostLinks(String videoHash, final String host) {
        if (vidsrcHostLinks == null) vidsrcHostLinks = new CompositeDisposable();
        vidsrcHostLinks.add(TraktMovieApi.getRedirectWithReferer("https://v2.vidsrc.me/src/".concat(videoHash), "https://v2.vidsrc.me/loc/".concat(videoHash))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            try {
                                if (response.code() == 301 || response.code() == 302) {
                                    String location = response.headers().get("Location");
                                    // A missing Location header throws here, and the catch below
                                    // swallows it.
                                    if (location.contains("vidsrc.xyz/v/")) {
                                        // The API URL is the target with "/v/" replaced by
                                        // "/api/source/". The original target serves as the
                                        // referer.
                                        FembedResolver(location.replace("/v/", "/api/source/"), location, host);
                                    } else if (location.contains("mixdrop.co/e") && callbackFsapi != null)
                                        callbackFsapi.getfsapilink(location, host + " Mixdrop", 6);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }, throwable -> {
                        }));
    }

    /**
     * Resolves every .source element's data-hash. All of them use the fixed host name "Vidsrc".
     */
    private void vidsrcLinks(String vidsrcLink, final String host) {
        this.vidsrcLink = TraktMovieApi.getHtmlNoEncode(vidsrcLink)
                .subscribeOn(Schedulers.io())
                .subscribe(data -> {
                    try {
                        if (!TextUtils.isEmpty(data)) {
                            Document document = Jsoup.parse(data);
                            Elements elements = document.select(".source");
                            if (elements != null) {

                                for (Element element : elements) {
                                    if (element != null) {
                                        String hash = element.attr("data-hash");
                                        vidsrcHostLinks(hash, "Vidsrc");
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, throwable -> {
                });
    }

    public void SearchFsapi() {
        if (!TextUtils.isEmpty(movieInfo.getImdbId())) {
            String fsapiLink;
            if (movieInfo.getmType().endsWith("movie")) {
                fsapiLink = "https://fsapi.xyz/movie/".concat(movieInfo.getImdbId());
            } else {
                fsapiLink = "https://fsapi.xyz/tv-imdb/".concat(movieInfo.getImdbId()).concat("-") + movieInfo.getSeason() + "-" + movieInfo.getEpisode();
            }

            searchLink = TraktMovieApi.getHtmlNoEncode(fsapiLink)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(htmlText -> {
                        try {
                            if (!TextUtils.isEmpty(htmlText)) {
                                Document document = Jsoup.parse(htmlText);
                                // Each play button whose target is the iframe is followed. Its
                                // href is the redirect link, and its text becomes the host label.
                                Elements elements = document.select(".play-video.uk-button[target=\"iframe_a\"]");
                                if (elements != null && elements.size() > 0) {
                                    for (Element element : elements) {

                                        final String href = element.attr("href");
                                        gethrefLink(href, element.text());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // onMessage is sent only when parsing the page throws. Network errors
                            // reach the empty handler and report nothing. The message is the id,
                            // for example "tt123" or "tt123 - s2e5".
                            if (callbackFsapi != null) {
                                if (movieInfo.getmType().endsWith("movie")) {
                                    callbackFsapi.onMessage(movieInfo.getImdbId());
                                } else {
                                    callbackFsapi.onMessage(movieInfo.getImdbId() + " - s" + movieInfo.getSeason() + "e" + movieInfo.getEpisode());
                                }
                            }
                        }
                    }, throwable -> {

                    });
        }

    }

    /**
     * Cancels pending requests and the WebView task. A disposed CompositeDisposable cancels
     * anything added to it later. Requests routed through addLink, vidsrcHostLinks or gethrefLink
     * after this call therefore never run.
     */
    public void destroy() {
        if (sbpStreamDisposable != null) sbpStreamDisposable.dispose();
        if (addLink != null) addLink.dispose();
        if (vidsrcHostLinks != null) vidsrcHostLinks.dispose();
        if (fembedResolver != null) fembedResolver.dispose();
        if (fsapiSourcesDisposable != null) fsapiSourcesDisposable.dispose();
        if (vidsrcLink != null) vidsrcLink.dispose();

        // Only the most recent PageLoadTask is held, so only that one is destroyed here.
        if (webResolveTask != null) webResolveTask.destroy();

        if (episodeDisposable != null) episodeDisposable.dispose();
        if (sbplayDisposable != null) sbplayDisposable.dispose();
        if (searchLink != null) searchLink.dispose();
        if (sourceDisposable != null) sourceDisposable.dispose();
        if (getHostLink != null) getHostLink.dispose();
        if (fileLinkDisposable != null) fileLinkDisposable.dispose();

        if (hydraxDisposable != null) hydraxDisposable.dispose();
        if (getiframeapi != null) getiframeapi.dispose();
        if (sourcesJsonDisposable != null) sourcesJsonDisposable.dispose();
        if (vidembedDisposable != null) vidembedDisposable.dispose();
        if (embedsitoDisposable != null) embedsitoDisposable.dispose();

        if (linkServerDisposable != null) linkServerDisposable.dispose();
        if (gdriveDisposable != null) gdriveDisposable.dispose();
        if (sbcdnDisposable != null) sbcdnDisposable.dispose();
        if (redirectDisposables != null) redirectDisposables.dispose();
        if (twoEmbedServersDisposable != null) twoEmbedServersDisposable.dispose();
        if (twoEmbedDisposables != null) twoEmbedDisposables.dispose();
        if (doodEmbedDisposable != null) doodEmbedDisposable.dispose();
        if (doodPageDisposable != null) doodPageDisposable.dispose();
    }

    // 2embed

    public void resolveVoe(final String url) {
        // Relies on twoEmbedDisposables already existing. resolve2embedPlayer creates it before it
        // calls this method.
        twoEmbedDisposables.add(TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    try {
                        if (!TextUtils.isEmpty(responseBody)) {
                            final Pattern patternVoe = Pattern.compile("sources\\s=.*\\n.*[hptts].*[\"]");
                            Matcher matcherVoe = patternVoe.matcher(responseBody);
                            if (matcherVoe.find()) {
                                String fileVoe = matcherVoe.group();
                                if (!TextUtils.isEmpty(fileVoe) && fileVoe.contains("https")) {
                                    fileVoe = fileVoe.substring(fileVoe.indexOf("https"), fileVoe.length());
                                }

                                if (!TextUtils.isEmpty(fileVoe)) {
                                    fileVoe = fileVoe.replace("\"", "");
                                }
                                // The referer is fixed to the voe.sx root. Quality and size come
                                // from the URL text.
                                addQualityLink(fileVoe, "Voe", "https://voe.sx/");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, throwable -> {
                }));
    }

    /**
     * Each ".dropdown-item.item-server" with a non-empty data-id is resolved. The item text serves
     * as its server name. The field keeps only the latest call's handle.
     */
    public void resolve2embedServers(String url, final String host) {
        twoEmbedServersDisposable = TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(html -> {
                    try {
                        if (!TextUtils.isEmpty(html)) {
                            Document document = Jsoup.parse(html);
                            if (document != null) {
                                final Elements elements = document.select(".dropdown-item.item-server");
                                if (elements != null) {
                                    for (Element element : elements) {
                                        String serverName = element.text();
                                        String dataId = element.attr("data-id");
                                        if (!TextUtils.isEmpty(dataId)) {
                                            resolve2embedPlayer(dataId, serverName);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, throwable -> {

                });

    }

    /**
     * Asks the 2embed ajax endpoint for the player link of one server, with an empty token. A
     * Dood, Mixdrop or Voe link goes to its resolver. Any other host is ignored. A response
     * without "link" throws and is swallowed.
     */
    public void resolve2embedPlayer(String dataId, final String server) {
        if (twoEmbedDisposables == null) twoEmbedDisposables = new CompositeDisposable();
        twoEmbedDisposables.add(TraktMovieApi.getJson("https://www.2embed.ru/ajax/embed/play?id=".concat(dataId).concat("&_token="))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    if (data != null) {
                        try {
                            final JsonObject object = data.getAsJsonObject();
                            String url = object.get("link").getAsString();
                            if (!TextUtils.isEmpty(url)) {
                                if (url.contains("dood.ws") || url.contains("dood.so") || url.contains("dood.to") || url.contains("dood.watch")) {
                                    String baseUrl = "https://dood.so";
                                    if (url.contains("dood.ws")) baseUrl = "https://dood.ws";
                                    if (url.contains("dood.watch")) {
                                        baseUrl = "https://dood.watch";
                                    }
                                    if (url.contains("dood.to")) baseUrl = "https://dood.to";
                                    if (url.contains("dood.so")) baseUrl = "https://dood.so";
                                    resolveDoodEmbed(url, baseUrl);
                                } else if (url.contains("mixdrop.co/e")) {
                                    if (callbackFsapi != null) callbackFsapi.getfsapilink(url, "Mixdrop", 6);
                                } else if (url.contains("voe.sx/e/")) {
                                    resolveVoe(url);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {

                }));
    }


    /**
     * Derives quality and size from the URL text. The default is 720p with size 1.3. The checks
     * run 720, 1080, 480, 360, so the last match wins. For example, ".../1080/360.m3u8" ends as
     * 360p with size 0.9.
     */
    public void addQualityLink(final String url, final String host, final String referer) {
        double size = 1.3;
        String quality = "720p";
        if (url.contains("720")) {
            size = 1.5;
            quality = "720p";
        }
        if (url.contains("1080")) {
            size = 2.2;
            quality = "1080p";
        }
        if (url.contains("480")) {
            size = 1.3;
            quality = "480p";
        }
        if (url.contains("360")) {
            size = 0.9;
            quality = "360p";
        }
        Link link = new Link();
        link.setQuality(quality);
        link.setUrl(url);
        link.setRealSize(size);
        link.setInfoTwo("[ speed: high, quality: high ]");
        link.setColorCode(Color.WHITE);
        link.setColorTwo(Color.WHITE);
        link.setReferer(referer);
        link.setHost("FP - " + host);
        if (callbackFsapi != null) callbackFsapi.setLink(link);
    }

    /**
     * Reads "sources" and then "sourcesBackup". Every non-empty file goes to addVidcloudLink as
     * "1080p", so its size is 2.5. There is no try/catch here. An element without "file" throws,
     * the error goes to the empty error handler, and the remaining entries are skipped.
     */
    public void resolveFsapiSources(String url, String referer) {
        fsapiSourcesDisposable = TraktMovieApi.getJsonWithReferer(url, referer)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    if (data != null) {
                        final JsonObject jsonObject = data.getAsJsonObject();
                        if (jsonObject != null && jsonObject.has("sources")) {
                            JsonArray jsonArray = jsonObject.get("sources").getAsJsonArray();
                            if (jsonArray != null && jsonArray.size() > 0) {
                                for (JsonElement jsonElement : jsonArray) {
                                    JsonObject source = jsonElement.getAsJsonObject();
                                    if (source != null) {
                                        String file = source.get("file").getAsString();
                                        if (!TextUtils.isEmpty(file)) {
                                            addVidcloudLink(file, "1080p");
                                        }
                                    }
                                }
                            }
                        }

                        if (jsonObject != null && jsonObject.has("sourcesBackup")) {
                            JsonArray jsonArray = jsonObject.get("sourcesBackup").getAsJsonArray();
                            if (jsonArray != null && jsonArray.size() > 0) {
                                for (JsonElement jsonElement : jsonArray) {
                                    JsonObject source = jsonElement.getAsJsonObject();
                                    if (source != null) {
                                        String file = source.get("file").getAsString();
                                        if (!TextUtils.isEmpty(file)) {
                                            addVidcloudLink(file, "1080p");
                                        }

                                    }
                                }
                            }
                        }
                    }
                }, throwable -> {
                });
    }


    public void resolveDoodEmbed(String url, final String baseUrl) {

        String embedUrl = url;

        if (embedUrl.contains("/e/")) embedUrl = embedUrl.replace("/e/", "/d/");

        doodEmbedDisposable.add(TraktMovieApi.getHtmlNoEncode(embedUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(html -> {
                    Document document = Jsoup.parse(html);
                    if (document != null) {
                        final Element doodLink = document.selectFirst(".btn.btn-primary.d-flex");
                        if (doodLink != null) {
                            String doodPageUrl = doodLink.attr("href");
                            // Only relative hrefs are followed, after the base URL is prefixed.
                            // Absolute or empty hrefs yield nothing.
                            if (!TextUtils.isEmpty(doodPageUrl) && !doodPageUrl.startsWith("http")) {
                                doodPageUrl = baseUrl.concat(doodPageUrl);
                                resolveDoodPage(doodPageUrl, baseUrl);
                            }
                        }
                    }
                }, throwable -> {

                }));
    }

    /**
     * Finds the window.open URL with a dood.video token and expiry, and reports the first one that
     * starts with "http". The greedy pattern ends at the last digit on that line. The referer is
     * the base URL plus "/".
     */
    public void resolveDoodPage(String doodUrl, final String baseUrl) {
        doodPageDisposable.add(TraktMovieApi.getHtmlNoEncode(doodUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            final Pattern pattern = Pattern.compile("(?:window.open).*(dood.video).*(token).*(expiry=.*[0-9])");
                            Matcher matcher = pattern.matcher(data);
                            while (matcher.find()) {
                                String temp = matcher.group();
                                if (!TextUtils.isEmpty(temp) && temp.startsWith("window.open('")) {
                                    temp = temp.replace("window.open('", "");
                                    if (temp.startsWith("http")) {
                                        Link link = new Link();
                                        link.setQuality("720p");
                                        link.setUrl(temp);
                                        link.setReferer(baseUrl.concat("/"));
                                        link.setHost("FP - Dood");
                                        link.setInfoTwo("[ speed: high, quality: normal ]");
                                        link.setColorCode(Color.WHITE);
                                        link.setColorTwo(Color.WHITE);
                                        if (callbackFsapi != null) callbackFsapi.setLink(link);
                                        return;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, throwable -> {

                }));
    }

    /**
     * Until a callback is set, every resolved link is dropped, because each delivery checks
     * callbackFsapi for null.
     */
    public void setCallback(CallbackFsapi callbackFsapi) {
        this.callbackFsapi = callbackFsapi;
    }
}
