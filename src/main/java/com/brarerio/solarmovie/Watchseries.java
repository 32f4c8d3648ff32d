/*
 * Collects playable video links for a movie or a series episode by scraping a site's watch page,
 * and reports each stream it finds to Callbackwatchseries as a Link. SearchLink builds the page
 * URL from the title, then movieslinks or episodelinks parse the player buttons, normalize each
 * URL, keep the accepted hosts and emit Links. Other routes resolve stream URLs from host pages or
 * JSON APIs. runTask hands a page to PageLoadTask, whose result goes through ActivityCallback to
 * loadSbplay2, then sbplay2Link, then loadSbplayStream, then createLink; extractFembed and
 * SbplayLink emit their Links directly. Requests run on RxJava's io scheduler and are held in
 * Disposable fields so that destroy can cancel most of them.
 */
package com.brarerio.solarmovie;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;

import com.brarerio.commons.TinDB;
import com.brarerio.commons.Utils;
import com.brarerio.model.Link;
import com.brarerio.model.ProviderModel;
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
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The search inputs are fixed at construction, and the Disposable fields hold whichever requests
 * are in flight so that destroy can cancel them.
 */
public class Watchseries {

    private final MovieInfo movieInfo;
    /**
     * Held weakly so that pending requests do not keep a closed Activity reachable; runTask and
     * loadSbplay2 do nothing when it has been cleared or the Activity is finishing.
     */
    private WeakReference<Activity> activityWeakReference;
    /**
     * Receives every Link that is found; when it is null, Links are still built and then dropped.
     */
    private Callbackwatchseries callbackwatchseries;
    /**
     * Site root that page paths are appended to with plain concat, so it must end with "/" for the
     * built URLs to have a separator, for example root plus "slug/watching.html?ep=0".
     */
    private String websiteAddress;
    /**
     * Prefix joined directly to the detected server name in each scraped Link's host label, with
     * no separator added.
     */
    private String linkprovider;

    /**
     * Each Disposable field keeps only the latest subscription of its kind; starting the same
     * request again replaces the reference without disposing the earlier one.
     */
    private Disposable searchLink;
    private Disposable searchEpisodeLink;
    private Disposable sbplayLink;
    private Disposable sbplay2Link;
    private Disposable fembedSubscription;
    private Disposable sbplayExtract;
    /**
     * Created lazily by loadSbplayStream so that the main and backup stream requests are held
     * together and cancelled as one in destroy.
     */
    private CompositeDisposable sbplayAdd;
    /**
     * Kept in a field so the page loader stays strongly referenced while it works and reports back
     * through ActivityCallback.
     */
    private PageLoadTask loader;

    public Watchseries(MovieInfo movieInfo,
                       WeakReference<Activity> activityWeakReference,
                       Callbackwatchseries callbackwatchseries,
                       String siteString,
                       String linkprovider) {
        this.movieInfo = movieInfo;
        this.activityWeakReference = activityWeakReference;
        this.callbackwatchseries = callbackwatchseries;
        this.websiteAddress = siteString;
        this.linkprovider = linkprovider;
    }

    /**
     * Builds the watch-page URL from the title and media type, then starts the matching scrape.
     * Example: "Hello, World: Two" loses ":" and ",", spaces become "-", and lowercasing gives
     * "hello-world-two". Removed characters leave the spaces around them, so "A & B" becomes
     * "a--b".
     */
    public void SearchLink() {
        String slug = movieInfo.getTitle()
                .replaceAll(":", "")
                .replaceAll(";", "")
                .replaceAll("&", "")
                .replaceAll("'", "")
                .replaceAll("/", "")
                .replaceAll(",", "")
                .replaceAll(" ", "-").toLowerCase();
        // Three titles whose site slug differs from what the generic rule produces get a hand-set
        // slug; the checks use contains, so longer titles that hold these strings match too.
        if (movieInfo.getTitle().contains("She-Hulk: Attorney at Law")) {
            slug = "she-hulk-attorney-at-law";
        } else if (movieInfo.getTitle().contains("Dahmer \u2013 Monster: The Jeffrey Dahmer Story")) {
            slug = "monster-the-jeffrey-dahmer-story";
        } else if (movieInfo.getTitle().contains("R.I.P.D. 2: Rise of the Damned")) {
            slug = "ripd-2-rise-of-the-damned";
        }

        // Any type ending in "movie" takes the single-page route with ep=0; every other type is
        // treated as a series episode.
        if (movieInfo.getmType().endsWith("movie")) {
            movieslinks(websiteAddress.concat(slug).concat("/watching.html?ep=0"));
        } else {
            // Example: slug "hello-world-two", season 2, episode 5 gives root +
            // "hello-world-two-season-2/watching.html?ep=5"; the episode number is also passed on
            // to pick the matching button from the page.
            episodelinks(
                    websiteAddress.concat(slug).concat("-season-".concat(String.valueOf(movieInfo.getSeason())))
                            .concat("/watching.html?ep=")
                            .concat(String.valueOf(movieInfo.getEpisode())),
                    movieInfo.getEpisode()
            );
        }
    }

    /**
     * Fetches the movie watch page and emits one Link for each player anchor whose normalized URL
     * points at an accepted embed host. Because of observeOn, parsing and the callbacks run on the
     * main thread. Network errors are swallowed, which gives no links and no signal.
     */
    private void movieslinks(String url) {

        searchLink = TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // The try wraps the whole loop, so an exception from any block ends processing
                    // of all the blocks after it.
                    try {
                        // keeps the previous server name when a link matches none of the known hosts
                        String server_name = "";
                        // A null or empty body skips parsing and emits nothing.
                        if (!TextUtils.isEmpty(s)) {
                            Document document = Jsoup.parse(s);
                            Elements elements = document.select(".les-content");
                            if (elements != null) {
                                for (Element element : elements) {
                                    if (element != null) {
                                        // selectFirst returns null when a block has no anchor; the
                                        // attr call that follows then throws into the catch below.
                                        Element link = element.selectFirst("a");
                                        String dataLink = link.attr("player-data");
                                        String title = link.attr("title");
                                        if (!TextUtils.isEmpty(dataLink)) {
                                            if (dataLink.startsWith("//")) {
                                                dataLink = "https:".concat(dataLink);
                                            }
                                            // For one host, the file-page path "/f/" is turned
                                            // into its embed path "/e/".
                                            if (dataLink.contains("mixdrop.co/f")) {
                                                dataLink = dataLink.replace("/f/", "/e/");
                                            }
                                            // Three mirror domains are rewritten to one canonical
                                            // domain so that the filter and the naming below treat
                                            // them alike.
                                            if (dataLink.contains("fcdn.stream") ||
                                                    dataLink.contains("embedsito.com") ||
                                                    dataLink.contains("fplayer.info")
                                            ) {
                                                dataLink = dataLink.replace("fcdn.stream", "fembed.com")
                                                        .replace("embedsito.com", "fembed.com")
                                                        .replace("fplayer.info", "fembed.com");
                                            }
                                            // Only URLs containing "membed" or the canonical
                                            // domain are emitted; every other host is skipped
                                            // without a Link.
                                            if ((dataLink.contains("membed") ||
                                                    dataLink.contains("fembed.com"))) {
                                                // Picks the label from the URL pattern: the
                                                // streaming.php variants become "Server", load.php
                                                // and embedplus become "Vidnode", and the later
                                                // checks go by domain. When nothing matches,
                                                // server_name keeps its value from an earlier block,
                                                // or "" for the first one.
                                                if (dataLink.contains("vidembed.net/streaming.php") ||
                                                        dataLink.contains("vidembed.cc/streaming.php") ||
                                                        dataLink.contains("vidembed.io/streaming.php") ||
                                                        dataLink.contains("vidembed.me/streaming.php") ||
                                                        dataLink.contains("membed.net/streaming.php")
                                                ) {

                                                    server_name = "Server";

                                                } else if (dataLink.contains("vidembed.net/load.php") ||
                                                        dataLink.contains("vidembed.cc/embedplus") ||
                                                        dataLink.contains("vidembed.io/embedplus")
                                                ) {
                                                    server_name = "Vidnode";
                                                } else if (dataLink.contains("fembed")) {
                                                    server_name = "Fembed";
                                                } else if (dataLink.contains("mixdrop")) {
                                                    server_name = "Mixdrop";
                                                } else if (dataLink.contains("sbplay")) {
                                                    server_name = "Sbplay";
                                                }
                                                // Every scraped Link gets the same fixed quality,
                                                // size, info text and colours; size 3.4 is set
                                                // because "720p" contains "720", which holds on
                                                // every pass here.
                                                Link linkModel = new Link();
                                                linkModel.setQuality("720p");
                                                linkModel.setUrl(dataLink);
                                                if (linkModel.getQuality().contains("720")) {
                                                    linkModel.setRealSize(3.4);
                                                }
                                                linkModel.setInfoTwo("[ speed: high, quality: high ]");
                                                linkModel.setColorCode(Color.WHITE);
                                                linkModel.setColorTwo(Color.WHITE);
                                                // Example: provider "P" plus label "Server" gives
                                                // the host "PServer".
                                                linkModel.setHost(linkprovider + server_name);
                                                if (callbackwatchseries != null) {
                                                    callbackwatchseries.setLink(linkModel);
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, throwable -> {

                });
    }

    /**
     * Fetches the season watch page and emits Links only for episode buttons whose episode-data
     * equals episodesNumber. It scans every server block, so one episode can yield one Link per
     * server. Normalization and filtering are the same as in movieslinks. Results arrive on the
     * main thread, and network or parse failures are silently ignored.
     */
    private void episodelinks(String url, int episodesNumber) {
        searchEpisodeLink = TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // keeps the previous server name when a link matches none of the known hosts
                    String server_name = "";
                    try {
                        // Jsoup.parse throws on a null body, and the catch below absorbs it.
                        Document doc = Jsoup.parse(s);
                        if (doc != null) {
                            Elements servers = doc.select(".le-server");
                            // A page without server blocks yields no links.
                            if (servers != null && servers.size() > 0) {
                                for (Element server : servers) {
                                    if (server != null) {
                                        Elements episodes = server.select(".btn-eps");
                                        // selectFirst returns null when a block has no title
                                        // element; the text call then throws, which ends the whole
                                        // scan through the catch.
                                        String serverName = server.selectFirst(".les-title").text();
                                        for (Element epElement : episodes) {
                                            // Buttons without episode-data are skipped. A
                                            // non-numeric value makes parseInt throw, which ends
                                            // the whole scan, not just this button. Example: "05"
                                            // parses to 5 and matches episode 5.
                                            String episodeNumber = epElement.attr("episode-data");
                                            if (!TextUtils.isEmpty(episodeNumber)) {
                                                if (Integer.parseInt(episodeNumber) == episodesNumber) {
                                                    String dataLink = epElement.attr("player-data");
                                                    if (!TextUtils.isEmpty(dataLink)) {
                                                        if (dataLink.startsWith("//")) {
                                                            dataLink = "https:".concat(dataLink);
                                                        }
                                                        if (dataLink.contains("mixdrop.co/f")) {
                                                            dataLink = dataLink.replace("/f/", "/e/");
                                                        }
                                                        if (dataLink.contains("fcdn.stream") ||
                                                                dataLink.contains("embedsito.com") ||
                                                                dataLink.contains("fplayer.info")
                                                        ) {
                                                            dataLink = dataLink.replace("fcdn.stream", "fembed.com")
                                                                    .replace("embedsito.com", "fembed.com")
                                                                    .replace("fplayer.info", "fembed.com");
                                                        }
                                                        // Same host filter and labels as in movieslinks;
                                                        // server_name carries over between buttons and
                                                        // between server blocks when a URL matches no label.
                                                        if ((dataLink.contains("membed") ||
                                                                dataLink.contains("fembed.com"))) {
                                                            if (dataLink.contains("vidembed.net/streaming.php") ||
                                                                    dataLink.contains("vidembed.cc/streaming.php") ||
                                                                    dataLink.contains("vidembed.io/streaming.php") ||
                                                                    dataLink.contains("vidembed.me/streaming.php") ||
                                                                    dataLink.contains("membed.net/streaming.php")
                                                            ) {

                                                                server_name = "Server";

                                                            } else if (dataLink.contains("vidembed.net/load.php") ||
                                                                    dataLink.contains("vidembed.cc/embedplus") ||
                                                                    dataLink.contains("vidembed.io/embedplus")
                                                            ) {
                                                                server_name = "Vidnode";
                                                            } else if (dataLink.contains("fembed")) {
                                                                server_name = "Fembed";
                                                            } else if (dataLink.contains("mixdrop")) {
                                                                server_name = "Mixdrop";
                                                            } else if (dataLink.contains("sbplay")) {
                                                                server_name = "Sbplay";
                                                            }
                                                            Link linkModel = new Link();
                                                            linkModel.setQuality("720p");
                                                            linkModel.setUrl(dataLink);
                                                            if (linkModel.getQuality().contains("720")) {
                                                                linkModel.setRealSize(3.4);
                                                            }
                                                            linkModel.setInfoTwo("[ speed: high, quality: high ]");
                                                            linkModel.setColorCode(Color.WHITE);
                                                            linkModel.setColorTwo(Color.WHITE);
                                                            linkModel.setHost(linkprovider + server_name);
                                                            if (callbackwatchseries != null) {
                                                                callbackwatchseries.setLink(linkModel);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }, throwable -> {

                });

    }

    /**
     * Emits an already resolved stream URL as a Link that carries the given referer, with the host
     * "Wed - " plus serverName. loadSbplayStream uses it for each playlist it finds and as its
     * fallback.
     */
    public void createLink(String url, String referer, String serverName) {
        Link linkModel = new Link();
        linkModel.setQuality("720p");
        linkModel.setUrl(url);
        // The sizes are fixed values: 3.1 here, 3.4 for scraped page links, 1.5 in SbplayLink and
        // 1.3 for the JSON source entries.
        linkModel.setRealSize(3.1);
        linkModel.setReferer(referer);
        linkModel.setInfoTwo("[ speed: high, quality: high ]");
        linkModel.setColorCode(Color.WHITE);
        linkModel.setColorTwo(Color.WHITE);
        linkModel.setHost("Wed - " + serverName);
        if (callbackwatchseries != null) {
            callbackwatchseries.setLink(linkModel);
        }
    }

    /**
     * Cancels the search, episode and stream requests held in fields. Dispose can be called more
     * than once without harm. Once sbplayAdd is disposed, anything added to it later is disposed
     * at once, so a loadSbplayStream call after destroy does no work.
     */
    public void destroy() {
        if (searchLink != null) {
            searchLink.dispose();
        }
        if (searchEpisodeLink != null) {
            searchEpisodeLink.dispose();
        }
        if (sbplayAdd != null) {
            sbplayAdd.dispose();
        }
        if (sbplayLink != null) {
            sbplayLink.dispose();
        }
        if (sbplayExtract != null) {
            sbplayExtract.dispose();
        }
        if (sbplay2Link != null) {
            sbplay2Link.dispose();
        }
    }

    /**
     * Implemented by the caller. setLink is called once for each Link found, on the main thread or
     * on an io thread depending on the route.
     */
    public interface Callbackwatchseries {
        void setLink(Link linkModel);
    }

    private void SbplayExtractor(String s) {
        if (s.contains("embed-")) {
            s = s.replace("embed-", "play/");
        }
        // Only the first ".html" occurrence is replaced, because replaceFirst is used below.
        Pattern pattern = Pattern.compile("(\\.html|\\.html\\?)");
        Matcher matcher = pattern.matcher(s);

        if (matcher.find()) {
            s = matcher.replaceFirst("?auto=1&referer=&");
        }

        sbplayExtract = TraktMovieApi.getHtmlNoEncode(s)
                .subscribeOn(Schedulers.io())
                .subscribe(s1 -> {
                    if (!TextUtils.isEmpty(s1)) {
                        try {
                            // Matches text like sources: [{file:"URL"}] followed by "]" or "$";
                            // the greedy group runs to the last quote-brace on the line.
                            Pattern script = Pattern.compile("sources\\:\\s\\[\\{file:\\\"(.*)\\\"\\}[]$]");
                            Matcher m2 = script.matcher(s1);
                            while (m2.find()) {
                                String match = m2.group();
                                if (!TextUtils.isEmpty(match) && match.startsWith("sources") && match.endsWith("]")) {

                                    // Rewrites the match into JSON: strip "sources:", drop the
                                    // spaces, turn single quotes into double quotes and quote the
                                    // key, which gives [{"file":"URL"}] for org.json to parse.
                                    match = match.replaceFirst("sources:", "").replaceAll(" ", "");
                                    match = match.replaceAll("'", "\"");
                                    match = match.replace("file", "\"file\"");
                                    JSONArray jsonArray = new JSONArray(match);
                                    if (jsonArray.length() > 0) {
                                        JSONObject object = jsonArray.getJSONObject(0);
                                        if (object != null && object.has("file")) {
                                            // Only absolute http(s) URLs go on to SbplayLink;
                                            // anything else is dropped.
                                            String videoUrl = object.getString("file");
                                            if (!TextUtils.isEmpty(videoUrl) && videoUrl.startsWith("http")) {
                                                SbplayLink(videoUrl);
                                            }
                                        }
                                    }
                                    // Stops after the first match that passed the prefix and
                                    // suffix checks, even when that match gave no usable URL.
                                    break;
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
     * Fetches the page at url and emits a Link for each playlist URL in it that contains the fixed
     * CDN marker and "index". These Links carry an empty referer and the host label "WEHD - Sbp".
     * There is no observeOn, so the callback runs on the io thread.
     */
    private void SbplayLink(String url) {
        sbplayLink = TraktMovieApi.getHtmlNoEncode(url)
                .subscribeOn(Schedulers.io())
                .subscribe(s -> {
                    if (!TextUtils.isEmpty(s)) {
                        try {
                            // The ".+" parts are greedy within a line, so each match runs from the
                            // first http on a line to the last qualifying character on it; the
                            // final class matches any one of the listed characters, not the
                            // literal suffix.
                            Pattern script = Pattern.compile("(https|http)\\:\\/\\/.+(sbcdnvideo).+(index).+[(.m3u8)$]");
                            Matcher m2 = script.matcher(s);
                            while (m2.find()) {
                                String match = m2.group();
                                if (!TextUtils.isEmpty(match) && match.startsWith("http")) {
                                    Link linkModel = new Link();
                                    linkModel.setQuality("720");
                                    linkModel.setUrl(match);
                                    linkModel.setRealSize(1.5);
                                    linkModel.setReferer("");
                                    linkModel.setInfoTwo("[ speed: high, quality: high ]");
                                    linkModel.setColorCode(Color.WHITE);
                                    linkModel.setColorTwo(Color.WHITE);
                                    linkModel.setHost("WEHD - Sbp");
                                    if (callbackwatchseries != null) {
                                        callbackwatchseries.setLink(linkModel);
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
     * Starts a PageLoadTask for the page URL only while the Activity is alive; the host argument
     * becomes the loader's type. The loader's result reaches ActivityCallback, which continues
     * with loadSbplay2.
     */
    private void runTask(String videoUrl, String referrer, String host) {
        Activity activity = activityWeakReference.get();
        if (activity != null && !activity.isFinishing()) {
            loader = new PageLoadTask();
            loader.setType(host);
            loader.init(new WeakReference<>(activity), videoUrl);
            loader.setCallback(new ActivityCallback(activity));
            loader.prepare();
            loader.load();
        }
    }


    /**
     * Reads stream_data.file and stream_data.backup from the JSON answer and starts a stream
     * lookup for each non-empty one, labelled "Sbp main" and "Sbp backup". With no provider, the
     * fixed default referer is kept; a provider replaces it with its stored value. Malformed JSON,
     * such as a non-object, is caught and printed, so no exception leaves the method.
     */
    public void sbplay2Link(ProviderModel providerModel, JsonElement jsonElement) throws Exception {
        if (jsonElement != null) {
            try {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                String referer = "https://sbplay2.xyz/";
                if (providerModel != null) {
                    referer = providerModel.getReferer();
                }
                if (jsonObject.has("stream_data")) {
                    JsonObject streamDataObject = jsonObject.get("stream_data").getAsJsonObject();
                    if (streamDataObject != null) {
                        if (streamDataObject.has("file")) {
                            String file = streamDataObject.get("file").getAsString();
                            if (!TextUtils.isEmpty(file)) {
                                loadSbplayStream(file, referer, "Sbp main");
                            }
                        }
                        if (streamDataObject.has("backup")) {
                            String backup = streamDataObject.get("backup").getAsString();
                            if (!TextUtils.isEmpty(backup)) {
                                loadSbplayStream(backup, referer, "Sbp backup");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches the stream page with a Referer header set to the stream URL itself, then emits a
     * Link for each playlist URL found; the referrer argument only goes into those Links. A
     * parsing exception or a network error falls back to emitting the unresolved url, while an
     * empty body emits nothing. Results arrive on the main thread.
     */
    private void loadSbplayStream(String url, String referrer, String host) {
        // Lazy creation lets the main and backup requests share one container.
        if (sbplayAdd == null) {
            sbplayAdd = new CompositeDisposable();
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", url);
        sbplayAdd.add(TraktMovieApi.sbplayLink(url, headers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    // Matches http(s) text containing "index" followed by one of
                                    // the listed characters; the trailing ".*" takes the rest of
                                    // the line into the URL.
                                    Pattern script = Pattern.compile("(https|http)\\:\\/\\/.+(index).+[(.m3u8)].*");
                                    Matcher m2 = script.matcher(s);
                                    while (m2.find()) {
                                        String match = m2.group();
                                        if (!TextUtils.isEmpty(match) && match.startsWith("http")) {
                                            if (!TextUtils.isEmpty(match)) {
                                                createLink(match, referrer, host);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    createLink(url, referrer, host);
                                    ex.printStackTrace();
                                }
                            }
                        }
                        , throwable -> createLink(url, referrer, host))
        );
    }

    private void extractFembed(String url, String serverName) {
        if (url.contains("#caption")) {
            url = url.substring(0, url.indexOf("#caption"));
        }
        if (url.contains(".com/v")) {
            url = url.replace(".com/v", ".com/api/source");
        }
        if (url.contains(".info/v")) {
            url = url.replace(".info/v", ".info/api/source");
        }
        fembedSubscription = TraktMovieApi.getFembed(url)
                .subscribeOn(Schedulers.io())
                .subscribe(jsonElement -> {
                    if (jsonElement != null) {
                        try {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            if (jsonObject.has("data")) {
                                JsonArray jsonDataArray = jsonObject.get("data").getAsJsonArray();
                                if (jsonDataArray != null && jsonDataArray.size() > 0) {
                                    for (JsonElement element : jsonDataArray) {
                                        JsonObject jsonObjectData = element.getAsJsonObject();
                                        String quality = "HQ";
                                        if (jsonObjectData.has("label")) {
                                            quality = jsonObjectData.get("label").getAsString();
                                        }
                                        if (jsonObjectData.has("file")) {
                                            String file = jsonObjectData.get("file").getAsString();
                                            Link linkModel = new Link();
                                            linkModel.setQuality(quality);
                                            linkModel.setUrl(file);
                                            linkModel.setRealSize(1.3);
                                            linkModel.setInfoTwo("[ speed: high, quality: high ]");
                                            linkModel.setColorCode(Color.WHITE);
                                            linkModel.setColorTwo(Color.WHITE);
                                            linkModel.setHost("Wed - " + serverName);
                                            if (callbackwatchseries != null) {
                                                callbackwatchseries.setLink(linkModel);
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
                });
    }

    /**
     * Bridges PageLoadTask results back into this class. It holds the Activity strongly, unlike
     * the outer weak reference.
     */
    class ActivityCallback implements LoadCallback {
        final Activity activity;

        ActivityCallback(Activity activity) {

            this.activity = activity;
        }

        class EmptyRunnable implements Runnable {

            @Override
            public void run() {

            }
        }

        @Override
        public void onResult(String url, String referer) {
            // The sources URL is the next request's URL. The referer is not used.
            loadSbplay2(url);
        }

    }

    /**
     * Fetches the sources JSON with an optional header taken from the stored provider settings,
     * then hands the answer and the provider to sbplay2Link on the main thread. Nothing happens
     * when the reference is null or cleared, or the Activity is finishing, because TinDB is built
     * from the Activity.
     */
    private void loadSbplay2(String videoUrl) {
        if (activityWeakReference != null) {
            Activity activity = activityWeakReference.get();
            if (activity != null && !activity.isFinishing()) {
                TinDB tinDB = new TinDB(activity);
                // Looks up the stored provider entry keyed "sbplay"; a null result leaves the
                // headers empty.
                ProviderModel providerModel = Utils.providerModel(tinDB, "sbplay");
                HashMap<String, String> headers = new HashMap<>();
                if (providerModel != null) {
                    String header = providerModel.getHeader();
                    if (!TextUtils.isEmpty(header)) {
                        if (header.contains(":")) {
                            // The stored header must have the form "Name: value". For example,
                            // "X-Token: abc" adds X-Token = abc. The value is all the text after
                            // the first ":".
                            String[] nameAndValue = header.split(":", 2);
                            if (nameAndValue != null) {
                                headers.put(nameAndValue[0].trim(), nameAndValue[1].trim());
                            }
                        }
                    }
                }
                // providerModel may be null here; sbplay2Link then falls back to its default
                // referer.
                sbplay2Link = TraktMovieApi.getJsonWithHeaders(videoUrl, headers)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(jsonElement -> {
                            sbplay2Link(providerModel, jsonElement);
                        }, throwable -> {
                        });
            }
        }
    }
}
