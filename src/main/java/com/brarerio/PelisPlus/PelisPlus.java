/*
 * Finds playable stream links for one movie or episode by scraping a site. It follows the search
 * page, then a season page for series, then the video page whose list items carry embed URLs. Each
 * embed URL is sent to a resolver for its host: a JSON source API, or an m3u8 regex on a player
 * page. Each resolved stream becomes a Link that is pushed to the registered callback. Requests
 * run on the io scheduler and are handled on the Android main thread. Their handles are kept so
 * destroy() can cancel them. Call setCallback before searchLink(), or resolved links are dropped.
 */
package com.brarerio.PelisPlus;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.brarerio.commons.TinDB;
import com.brarerio.commons.Utils;
import com.brarerio.model.Link;
import com.brarerio.model.ProviderModel;
import com.brarerio.moviesfive.MovieInfo;
import com.brarerio.network.TraktMovieApi;
import com.brarerio.task.PageLoadTask;
import com.brarerio.task.LoadCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PelisPlus {

    /**
     * Base URL that the site-relative hrefs from the search and season pages are appended to.
     */
    private static final String DomainLink = "https://pelisplay.cc";
    /**
     * Prefix of every Link host label, e.g. "PelisPlus - Fembed".
     */
    private static final String provider = "PelisPlus";
    /**
     * Static, so a domain stored by any instance's constructor is seen by every instance.
     */
    private static String sbplayDomain = "https://sbplay2.xyz";

    /**
     * Settings stored under "sbplay". Null when nothing is stored or the activity was gone at
     * construction. The sb resolver then falls back to a default referer and sends no extra
     * header.
     */
    public ProviderModel providerModel;

    /**
     * Held weakly so pending requests do not keep a finished Activity alive. Work that needs a
     * Context checks it first.
     */
    private final WeakReference<Activity> activityWeakReference;

    /**
     * Receives every resolved Link. Until setCallback is called it is null, and links produced
     * meanwhile are discarded.
     */
    private CallbackPelisPlus callBackPelisPlus;

    private final MovieInfo movieInfo;

    private String movieTitle;

    /**
     * Single-request handles. Reassigning one drops the old handle, so destroy() can cancel only
     * the latest request of each kind.
     */
    private Disposable searchLink, searchTemporada, sbDisposable, embedDisposable, doodDisposable;
    /**
     * Composites collect every request of a kind, because getVideoLink, getFembedLink and
     * PelisPlayLink can each run many times per search.
     */
    private final CompositeDisposable getVideoLink = new CompositeDisposable(), fembedDisposable = new CompositeDisposable(), pelisLink = new CompositeDisposable();
    private PageLoadTask pageLoadTask;

    public PelisPlus(MovieInfo movieInfo, WeakReference<Activity> activityWeakReference) {
        this.movieInfo = movieInfo;
        this.activityWeakReference = activityWeakReference;

        // Provider settings are read only when a live Activity is available to open TinDB.
        Activity activity = activityWeakReference.get();
        if (activity != null && !activity.isFinishing()) {
            TinDB tinDB = new TinDB(activity);
            providerModel = Utils.providerModel(tinDB, "sbplay");
            if (providerModel != null) {
                sbplayDomain = providerModel.getDomain();
            }
        }

    }

    /**
     * Fetches a player page and pulls a direct m3u8 URL out of its raw script text. A stream found
     * here is reported through createPlayLink, with this page as its referer.
     */
    private void PelisPlayLink(String link) {
        pelisLink.add(TraktMovieApi.getHtmlNoEncode(link)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    try {
                        // The greedy ".*" runs from "sources:" to the last ".m3u8" on the same
                        // line, because "." does not cross line breaks.
                        Pattern pattern = Pattern.compile("sources\\:.*(file).*(\\.m3u8)");
                        Matcher matcher = pattern.matcher(s);
                        while (matcher.find()) {
                            String group = matcher.group();
                            if (!TextUtils.isEmpty(group)) {
                                // Only a match that starts exactly with "sources:[{file:" is used.
                                // Stripping that prefix, whitespace and single quotes leaves the
                                // bare file URL ending in ".m3u8".
                                if (group.startsWith("sources:[{file:")) {
                                    group = group.replace("sources:[{file:", "").replaceAll("\\s", "").replaceAll("'", "");
                                    if (!TextUtils.isEmpty(group)) {
                                        createPlayLink(group, link, "Pelisplay");
                                    }
                                    // The first usable match wins, so a page reports at most one
                                    // stream.
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A scan failure is only logged, so a bad page yields no link and does not
                        // affect other requests.
                        e.printStackTrace();
                    }
                }, throwable -> {
                }));
    }

    /**
     * Builds one Link per source entry. An empty label falls back to "720p". The referer is chosen
     * by a substring of the provider name, and any other provider gets no referer.
     */
    private void createFembedLink(String url, String data, String provider) {
        Link link = new Link();
        link.setQuality(TextUtils.isEmpty(data) ? "720p" : data);
        link.setUrl(url);

        if (provider.contains("Fembed")) {
            link.setReferer("https://fembed-hd.com/");
        } else if (provider.contains("Fplayer")) {
            link.setReferer("https://fplayer.info/");
        }

        link.setInfoTwo("[ speed: high, quality: high ]");
        link.setColorCode(Color.WHITE);
        link.setColorTwo(Color.WHITE);
        link.setHost(PelisPlus.provider + " - " + provider);

        if (callBackPelisPlus != null) {
            callBackPelisPlus.setLink(link);
        }

    }

    /**
     * Turns a player URL into its JSON source API URL, e.g. ".../v/abc" becomes
     * ".../api/source/abc", and sends the player URL as Referer. A URL without "/v/" is requested
     * unchanged.
     */
    private void getFembedLink(String link, String provider) {
        String apiLink = link;
        if (link.contains("/v/")) {
            apiLink = link.replace("/v/", "/api/source/");
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", link);
        fembedDisposable.add(TraktMovieApi.getJsonWithHeaders(apiLink, headers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(el -> {

                    JsonObject jsonObject = el.getAsJsonObject();

                    // Streams are read only when "success" is true and "data" holds a non-empty
                    // array.
                    if (jsonObject.has("success") && jsonObject.get("success").getAsBoolean()) {
                        if (jsonObject.has("data")) {
                            JsonArray array = jsonObject.get("data").getAsJsonArray();
                            if (array != null && array.size() > 0) {
                                // Each entry needs both "file" and "label". If one is missing, the
                                // exception goes to the empty error handler and ends this
                                // subscription, so the later entries are lost.
                                for (JsonElement jsonElement : array) {
                                    JsonObject object = jsonElement.getAsJsonObject();
                                    String file = object.get("file").getAsString();
                                    String label = object.get("label").getAsString();
                                    if (!TextUtils.isEmpty(file)) {
                                        createFembedLink(file, label, provider);
                                    }
                                }
                            }
                        }
                    }

                }, throwable -> {
                }));

    }

    /**
     * Maps an embed URL to its download page by swapping "/e/" for "/d/". It then follows the
     * first ".btn.btn-primary.d-flex" button to the page that holds the tokenised stream.
     */
    private void resolveDownloadPage(String link, String url) {

        if (link.contains("/e/")) {
            link = link.replace("/e/", "/d/");
        }

        embedDisposable = TraktMovieApi.getHtmlNoEncode(link)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    Document document = Jsoup.parse(s);
                    if (document != null) {
                        Element element = document.selectFirst(".btn.btn-primary.d-flex");
                        if (element != null) {
                            String href = element.attr("href");
                            if (!TextUtils.isEmpty(href)) {
                                // Only relative hrefs are followed. They are joined to url with no
                                // added slash, so url must be the bare origin, e.g. the origin
                                // plus "/download/x". An absolute href is ignored.
                                if (!href.startsWith("http")) {
                                    openDoodPage(url.concat(href), url);
                                }
                            }
                        }
                    }
                }, new IgnoreErrors());
    }

    /**
     * Runs a PageLoadTask for the link, which needs a live Activity. The calls setType, init,
     * setCallback, prepare and load must come in this order. Its result reaches getSbLink through
     * PageLoadCallback. A new call overwrites pageLoadTask, so destroy() stops only the latest
     * task.
     */
    private void startPageLoad(String link, String label, String source) {
        if (activityWeakReference != null) {
            Activity activity = activityWeakReference.get();
            if (activity != null && !activity.isFinishing()) {
                pageLoadTask = new PageLoadTask();
                pageLoadTask.setType(source);
                pageLoadTask.init(new WeakReference<>(activity), link);
                pageLoadTask.setCallback(new PageLoadCallback());
                pageLoadTask.prepare();
                pageLoadTask.load();
            }
        }
    }

    /**
     * Bridges the page-load result into the sb JSON request. The referer it receives is not used.
     */
    class PageLoadCallback implements LoadCallback {

        @Override
        public void onResult(String url, String referer) {
            getSbLink(url);
        }
    }

    /**
     * Expects a JSON object whose "stream_data" object holds "file" and/or "backup". Each
     * non-empty one is reported as a separate Link with quality "720" and size 1.5.
     */
    class SbpLinkConsumer implements Consumer<JsonElement> {

        @Override
        public void accept(JsonElement s) throws Throwable {
            if (s != null) {

                try {
                    JsonObject sbJson = s.getAsJsonObject();
                    // Default referer, used only when no provider settings were loaded.
                    String referer = "https://sbplay2.xyz/";
                    if (providerModel != null) {
                        referer = providerModel.getReferer();
                    }
                    JsonObject allJson = null;
                    if (sbJson != null) {
                        if (sbJson.has("stream_data")) {
                            allJson = sbJson.get("stream_data").getAsJsonObject();
                        }
                        if (allJson != null) {
                            if (allJson.has("file")) {
                                String link = allJson.get("file").getAsString();
                                if (!TextUtils.isEmpty(link)) {
                                    Link link1 = new Link();
                                    link1.setQuality("720");
                                    link1.setUrl(link);
                                    link1.setRealSize(1.5);
                                    link1.setReferer(referer);
                                    link1.setInfoTwo("[ speed: high, quality: high ]");
                                    link1.setColorCode(Color.WHITE);
                                    link1.setColorTwo(Color.WHITE);
                                    link1.setHost("PelisPlus - Sbp main");
                                    if (callBackPelisPlus != null) {
                                        callBackPelisPlus.setLink(link1);
                                    }
                                }
                            }
                            // Checked separately from "file", so one response can yield a main
                            // link, a backup link, both or neither.
                            if (allJson.has("backup")) {
                                String link = allJson.get("backup").getAsString();
                                if (!TextUtils.isEmpty(link)) {
                                    Link link1 = new Link();
                                    link1.setQuality("720");
                                    link1.setUrl(link);
                                    link1.setRealSize(1.5);
                                    link1.setReferer(referer);
                                    link1.setInfoTwo("[ speed: high, quality: high ]");
                                    link1.setColorCode(Color.WHITE);
                                    link1.setColorTwo(Color.WHITE);
                                    link1.setHost("PelisPlus - Sbp backup");
                                    if (callBackPelisPlus != null) {
                                        callBackPelisPlus.setLink(link1);
                                    }
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Swallows request errors, so a failed host leaves no link instead of reaching Rx's global
     * error handler.
     */
    class IgnoreErrors implements Consumer<Throwable> {

        @Override
        public void accept(Throwable throwable) throws Throwable {

        }
    }

    /**
     * Fetches the download page and hands it to DoodConsumer. The referer is the origin that the
     * page URL was built from.
     */
    private void openDoodPage(String url, String referer) {
        doodDisposable = TraktMovieApi.getHtmlNoEncode(url).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DoodConsumer("(?:window.open).*(dood.video).*(token).*(expiry=.*[0-9])", referer), new IgnoreErrors2());
    }

    static void ignoreError1(Throwable throwable) throws Exception {
    }

    class IgnoreErrors2 implements Consumer<Throwable> {

        @Override
        public void accept(Throwable throwable) throws Throwable {

        }
    }

    static void ignoreError2(Throwable throwable) throws Exception {
    }

    static void ignoreError3(Throwable throwable) throws Exception {
    }

    /**
     * Scans a page for a window.open call and reports the first absolute URL it finds. The pattern
     * is compiled on each page, and "." does not span line breaks, so the whole call must sit on
     * one line.
     */
    class DoodConsumer implements Consumer<String> {

        final String pattern;
        final String referer;

        DoodConsumer(String pattern, String referer) {
            this.pattern = pattern;
            this.referer = referer;
        }

        @Override
        public void accept(String html) throws Throwable {
            if (!TextUtils.isEmpty(html)) {
                try {
                    Pattern pattern = Pattern.compile(this.pattern);
                    Matcher matcher = pattern.matcher(html);
                    while (matcher.find()) {
                        String group = matcher.group();
                        if (!TextUtils.isEmpty(group)) {
                            // The prefix is removed and the rest must start with "http". A match
                            // that fails either check is skipped, and the scan moves to the next
                            // match.
                            if (group.startsWith("window.open('")) {
                                group = group.replace("window.open('", "");
                                if (group.startsWith("http")) {
                                    Link link = new Link();
                                    link.setQuality("720p");
                                    link.setUrl(group);
                                    // The referer is the origin plus a trailing slash; an origin
                                    // with no trailing slash gets exactly one "/".
                                    link.setReferer(referer.concat("/"));
                                    link.setHost(PelisPlus.provider + " - Dood");
                                    link.setInfoTwo("[ speed: high, quality: normal ]");
                                    link.setColorCode(Color.WHITE);
                                    link.setColorTwo(Color.WHITE);
                                    if (callBackPelisPlus != null) {
                                        callBackPelisPlus.setLink(link);
                                    }
                                    // Stops after the first reported URL, so each page gives at
                                    // most one link.
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Requests the sb JSON stream data. It returns early if the Activity is gone or finishing.
     */
    private void getSbLink(String link) {
        if (activityWeakReference == null) {
            return;
        }
        Activity activity = activityWeakReference.get();

        if (activity == null || activity.isFinishing()) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        if (providerModel != null) {
            String header = providerModel.getHeader();
            if (!TextUtils.isEmpty(header)) {
                // The stored header has the form "Name: value" and is split at the first colon
                // only, so "X-Key: a:b" gives key "X-Key" and value "a:b". A header with no colon
                // is not sent.
                if (header.contains(":")) {
                    String[] nameAndValue = header.split(":", 2);
                    if (nameAndValue != null) {
                        String key = nameAndValue[0].trim();
                        String val = nameAndValue[1].trim();
                        headers.put(key, val);
                    }
                }
            }

        }
        // Overwrites sbDisposable, so only the most recent sb request is cancelled by destroy().
        sbDisposable = TraktMovieApi.getJsonWithHeaders(link, headers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SbpLinkConsumer(), throwable -> {
                });

    }

    /**
     * Looks through a season listing for the wanted episode. Season 2 episode 5 matches a link
     * ending "temporada-2-capitulo-5" or a name ending "Temporada 2 Capítulo 5".
     */
    private void searchTemporada(String s) {
        searchTemporada = TraktMovieApi.getHtmlNoEncode(s)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s1 -> {
                    try {
                        Document document = Jsoup.parse(s1);
                        Element listings =
                                document.selectFirst(".listing.items.lists");
                        if (listings != null) {
                            Elements elements = listings.select(".video-block");
                            if (elements != null) {
                                for (Element element : elements) {
                                    Element href = element.selectFirst("a");
                                    String link = "";
                                    if (href != null) {
                                        link = href.attr("href");
                                    }
                                    Element name = href != null ? href.selectFirst(".name") : null;
                                    String originalTitle = name != null ? name.text() : "";
                                    String originalTitleTv = "Temporada ".concat(String.valueOf(movieInfo.getSeason())).concat(" Capítulo ").concat(String.valueOf(movieInfo.getEpisode()));
                                    if (!TextUtils.isEmpty(link)) {

                                        // Either the URL slug or the visible name may match. The
                                        // first block that matches is opened and the loop stops.
                                        if (link.endsWith("temporada-".concat(String.valueOf(movieInfo.getSeason())).concat("-capitulo-").concat(String.valueOf(movieInfo.getEpisode())).toLowerCase()) || originalTitle.endsWith(originalTitleTv)) {

                                            getVideoLink(DomainLink.concat(link));
                                            break;

                                        }

                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }, throwable -> {
                });
    }

    /**
     * Reports a direct stream. Its referer is the page the stream was found on, so the player can
     * send it when fetching.
     */
    public void createPlayLink(String link, String url, String provider) {
        Link link1 = new Link();
        link1.setQuality("720p");
        link1.setUrl(link);
        link1.setRealSize(3.2);
        link1.setReferer(url);
        link1.setInfoTwo("[ speed: high, quality: high ]");
        link1.setColorCode(Color.WHITE);
        link1.setColorTwo(Color.WHITE);
        link1.setHost(PelisPlus.provider + " - " + provider);

        if (callBackPelisPlus != null) {
            callBackPelisPlus.setLink(link1);
        }
    }

    /**
     * Cancels every pending request and stops the page-load task. A disposed composite disposes
     * anything added later, so this instance should not be searched with again.
     */
    public void destroy() {
        if (searchLink != null) {
            searchLink.dispose();
        }
        if (searchTemporada != null) {
            searchTemporada.dispose();
        }
        if (getVideoLink != null) {
            getVideoLink.dispose();
        }

        if (fembedDisposable != null) {
            fembedDisposable.dispose();
        }

        if (sbDisposable != null) {
            sbDisposable.dispose();
        }

        if (pageLoadTask != null) {
            pageLoadTask.destroy();
        }
        if (embedDisposable != null) {
            embedDisposable.dispose();
        }
        if (doodDisposable != null) {
            doodDisposable.dispose();
        }
        if (pelisLink != null) {
            pelisLink.dispose();
        }
    }

    /**
     * Reads the embed URLs from every li whose role contains "presentation" on a video page. Each
     * one is sent to a resolver by host. Every resolver makes its own request, so links reach the
     * callback in no fixed order.
     */
    public void getVideoLink(String s) {
        getVideoLink.add(TraktMovieApi.getHtmlNoEncode(s)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s1 -> {

                    try {
                        Document document = Jsoup.parse(s1);
                        if (document != null) {
                            Elements elements = document.select("li[role*=presentation]");
                            if (elements != null) {
                                for (Element element : elements) {
                                    if (element != null) {
                                        String data = element.attr("data-video");

                                        if (!TextUtils.isEmpty(data)) {
                                            // Protocol-relative URLs such as "//host/v/abc" get
                                            // "https:" so they can be requested.
                                            if (data.startsWith("//")) {
                                                data = "https:".concat(data);
                                            }
                                            // Fembed URLs must also contain "/v/" for the API swap
                                            // to apply. URLs matching none of the three hosts are
                                            // ignored.
                                            if (data.contains("fembed") && data.contains("/v/")) {
                                                getFembedLink(data, "Fembed");
                                            } else if (data.contains("fplayer.info")) {
                                                getFembedLink(data, "Fplayer");
                                            } else if (data.contains("pelisplay.cc/play")) {
                                                PelisPlayLink(data);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                }, throwable -> {
                }));
    }

    public void setCallback(CallbackPelisPlus callbackPelisPlus) {
        this.callBackPelisPlus = callbackPelisPlus;
    }

    /**
     * Entry point of the chain. Some English titles are replaced by the site's Spanish titles
     * before searching. getTitle() must not be null; getYear() is read only when the title
     * contains "Beast".
     */
    public void searchLink() {
        movieTitle = movieInfo.getTitle();
        if (movieInfo.getTitle().contains("Beast") && movieInfo.getYear().equals("2022")) {
            movieTitle = "La bestia";
        } else if (movieInfo.getTitle().contains("Bullet Train")) {
            movieTitle = "Tren Bala";
        } else if (movieInfo.getTitle().contains("Minions: The Rise of Gru")) {
            movieTitle = "Minions: El origen de Gru";
        } else if (movieInfo.getTitle().contains("Sonic the Hedgehog 2")) {
            movieTitle = "Sonic 2: La Película";
        }
        String searchLink = DomainLink.concat("/search.html?keyword=").concat(Uri.encode(movieTitle));
        this.searchLink = TraktMovieApi.getHtmlNoEncode(searchLink)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    try {
                        Document document = Jsoup.parse(s);
                        if (document != null) {
                            Elements elements = document.select(".video-block");
                            if (elements != null) {
                                for (Element element : elements) {
                                    //get title from .name
                                    Element href = element.selectFirst("a");
                                    Element title = element.selectFirst(".name");
                                    String link = "";
                                    String pelisTitle = "";
                                    if (href != null) {
                                        link = href.attr("href");
                                    }
                                    if (title != null) {
                                        pelisTitle = title.text().trim();
                                    }
                                    if (!TextUtils.isEmpty(pelisTitle) && !TextUtils.isEmpty(link)) {
                                        // Movie titles are compared after turning dashes into
                                        // spaces, removing colons and lowercasing. So "Minions: El
                                        // origen de Gru" equals "minions el origen de gru". Every
                                        // matching block is followed, not just the first.
                                        if (movieInfo.getmType().endsWith("movie")) {

                                            if (pelisTitle.replaceAll("-", " ").replaceAll(":", "").toLowerCase().equals(movieTitle.replaceAll("-", " ").replaceAll(":", "").toLowerCase())) {
                                                getVideoLink(DomainLink.concat(link));
                                            }
                                        } else {
                                            // Series are matched against the original title, not
                                            // the substituted one, followed by " Temporada". The
                                            // return stops the scan at the first matching season
                                            // page.
                                            if (pelisTitle.startsWith(movieInfo.getTitle().concat(" ").concat("Temporada"))) {
                                                searchTemporada(DomainLink.concat(link));
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }, throwable -> {
                });
    }
}
