/*
 * Drives Fsapi2 against written pages and checks three outputs: links, URLs handed on for the app
 * to resolve, and messages. search() builds the MovieInfo, records every callback, and can destroy
 * the provider from inside a hand-on. buttons(), hydrax() and gdriveServers() write page chains
 * that several tests share. The large movie test follows every kind of button to its final streams
 * and checks labels, qualities, referers and sizes. The other tests cover the tv page path, an
 * empty id, which redirect targets are followed, a sources request captured by the WebView, the
 * sources JSON reader, and destroy part way through a search.
 */
package com.brarerio.fsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebView;

import com.brarerio.SiteTest;
import com.brarerio.model.Link;
import com.brarerio.moviesfive.MovieInfo;
import com.brarerio.task.PageLoadTaskTest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class Fsapi2Test extends SiteTest {

    /**
     * Each hand-on is kept as a "host url type" string, so one sorted list comparison checks all
     * three arguments.
     */
    private final List<String> handedOn = Collections.synchronizedList(new ArrayList<>());
    private final List<String> messages = new ArrayList<>();
    private Fsapi2 fsapi2;
    /**
     * When set, the first getfsapilink call destroys the provider from inside its own callback, to
     * check that the chains still pending stop.
     */
    private boolean destroyOnHandOn;

    private void search(String type, String imdbId, int season, int episode) {
        MovieInfo movieInfo = new MovieInfo();
        movieInfo.setmType(type);
        movieInfo.setImdbId(imdbId);
        movieInfo.setSeason(season);
        movieInfo.setEpisode(episode);
        fsapi2 = new Fsapi2(movieInfo, new WeakReference<>(activity));
        fsapi2.setCallback(new CallbackFsapi() {
            public void setLink(Link link) {
                links.add(link);
            }

            public void getfsapilink(String url, String host, int type) {
                handedOn.add(host + " " + url + " " + type);
                if (destroyOnHandOn) {
                    fsapi2.destroy();
                }
            }

            public void onMessage(String message) {
                messages.add(message);
            }
        });
        fsapi2.SearchFsapi();
    }

    /**
     * Arguments are pairs of href and button text. Every page also gets a trailing "New tab"
     * button without target="iframe_a". In the movie test that button redirects to the same embed
     * as the first button, yet each link from that embed is expected only once.
     */
    private void buttons(String page, String... hrefAndText) throws Exception {
        StringBuilder html = new StringBuilder("<div class=\"uk-grid\">");
        for (int i = 0; i < hrefAndText.length; i += 2) {
            html.append("<a class=\"play-video uk-button\" target=\"iframe_a\" href=\"").append(hrefAndText[i])
                    .append("\">").append(hrefAndText[i + 1]).append("</a>\n");
        }
        page(page, html + "<a class=\"play-video uk-button\" href=\"https://fsapi.xyz/go/tab\">New tab</a></div>");
    }

    /**
     * The chain is: the button's redirect, an iframe page, a protocol-relative redirect, and a
     * page whose script lists one HLS file. That file is the link the tests expect.
     */
    private void hydrax(String button) throws Exception {
        redirect(button, "https://api.123movie.cc/imdb.php?id=7");
        page("api.123movie.cc/imdb.php?id=7", "<iframe src=\"https://api.123movie.cc/hydrax.php?id=7\"></iframe>");
        redirect("api.123movie.cc/hydrax.php?id=7", "//hydrax.net/watch/7");
        page("hydrax.net/watch/7", "<script>player.setup({sources:[{file:'https://hydrax.net/hls/7.m3u8'}], autostart: true});</script>");
    }

    /**
     * The player page lists two servers. Nothing is expected from the first, neither a link nor a
     * hand-on. The second streaming.php page carries the given data-video entries as its servers.
     */
    private void gdriveServers(String... dataVideos) throws Exception {
        redirect("fsapi.xyz/go/gd", "https://database.gdriveplayer.us/player.php?imdb=tt0111161");
        page("database.gdriveplayer.us/player.php?imdb=tt0111161", "<ul class=\"list-server-items\">"
                + "<a href=\"https://mixdrop.co/f/skip\">Mixdrop</a>"
                + "<a href=\"//vidembed.cc/streaming.php?id=42\">Vidembed</a></ul>");
        StringBuilder servers = new StringBuilder();
        for (String dataVideo : dataVideos) {
            servers.append("<li class=\"linkserver\" data-video=\"").append(dataVideo).append("\">Server</li>\n");
        }
        page("vidembed.cc/streaming.php?id=42", "<ul class=\"list-server-items\">" + servers + "</ul>");
    }

    @Test
    public void movieFollowsEachPlayButtonToItsHost() throws Exception {
        // Four buttons, each starting a different chain. The nine links and three hand-ons
        // expected below come from all of them together.
        buttons("fsapi.xyz/movie/tt0111161", "https://fsapi.xyz/go/vs", "Vidsrc", "https://fsapi.xyz/go/hx", "Hydrax Pro",
                "https://fsapi.xyz/go/gd", "Gdrive", "https://fsapi.xyz/go/2e", "2embed");
        // vidsrc.me: each data-hash is redirected to a vidsrc.xyz video or a mixdrop embed
        redirect("fsapi.xyz/go/vs", "https://v2.vidsrc.me/embed/tt0111161/");
        redirect("fsapi.xyz/go/tab", "https://v2.vidsrc.me/embed/tt0111161/");
        page("v2.vidsrc.me/embed/tt0111161/", "<div class=\"source\" data-hash=\"h1\">VidSrc</div><div class=\"source\" data-hash=\"h2\">Mixdrop</div>");
        redirect("v2.vidsrc.me/src/h1", "https://vidsrc.xyz/v/abc");
        redirect("v2.vidsrc.me/src/h2", "https://mixdrop.co/e/mx1");
        // The labelled file is expected twice: once under its own URL and once as the CDN URL its
        // redirect points to. The unlabelled file has no redirect page and is not expected at all.
        page("vidsrc.xyz/api/source/abc", "{\"success\":true,\"data\":[{\"file\":\"https://vidsrc.xyz/stream/abc-720\",\"label\":\"720p\"},{\"file\":\"https://vidsrc.xyz/stream/nolabel\"}]}");
        redirect("vidsrc.xyz/stream/abc-720", "https://cdn.vidsrc.xyz/abc-720.mp4");
        // api.123movie.cc: the iframe's protocol-relative redirect leads to the sources
        hydrax("fsapi.xyz/go/hx");
        // gdriveplayer.us: the first streaming.php server, and each of its servers
        gdriveServers("https://sbplay.org/embed-sb42.html", "https://fplayer.info/v/fp42", "//mixdrop.co/e/mix42",
                "https://vidembed.cc/embedplus?id=42");
        // The play page path is built from the embed id, with auto=1 and an empty referer
        // parameter. Its master playlist lists two variants, and each is expected as a separate
        // link.
        page("sbplay.org/play/sb42?auto=1&referer=&", "jwplayer().setup({sources: [{file:\"https://sbplay.org/hls/sb42/master.m3u8\"}],image:\"x.jpg\"});");
        page("sbplay.org/hls/sb42/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n"
                + "https://s1.sbcdnvideo.com/hls/sb42/index-v1-a1.m3u8?t=5\n#EXT-X-STREAM-INF:BANDWIDTH=1800000\n"
                + "https://s1.sbcdnvideo.com/hls/sb42/index-v2-a1.m3u8\n");
        page("fplayer.info/api/source/fp42", "{\"success\":true,\"data\":[{\"file\":\"https://fplayer.info/stream/fp42-480\",\"label\":\"480p\"},{\"file\":\"https://fplayer.info/stream/fp42\"}]}");
        redirect("fplayer.info/stream/fp42-480", "https://cdn.fplayer.info/fp42-480.mp4");
        // A relative Location is not expected to become a link. Only the 480p file's absolute
        // redirect is.
        redirect("fplayer.info/stream/fp42", "/relative/fp42.mp4");
        page("vidembed.cc/embedplus?id=42", "playerInstance.setup({sources:[{file:'https://vidembed.cc/hls/42.m3u8',label:'auto'}],tracks:[]});");
        // 2embed.ru: each server's ajax player link
        redirect("fsapi.xyz/go/2e", "https://www.2embed.ru/embed/imdb/movie?id=tt0111161");
        // Four servers. The one with an empty data-id is expected to make no request, and the
        // Mixdrop server's answer is handed on rather than resolved.
        page("www.2embed.ru/embed/imdb/movie?id=tt0111161", "<div class=\"dropdown-menu\">"
                + "<a class=\"dropdown-item item-server\" data-id=\"d1\">Doodstream</a>"
                + "<a class=\"dropdown-item item-server\" data-id=\"m1\">Mixdrop</a>"
                + "<a class=\"dropdown-item item-server\" data-id=\"v1\">Voe</a>"
                + "<a class=\"dropdown-item item-server\" data-id=\"\">Soon</a></div>");
        page("www.2embed.ru/ajax/embed/play?id=d1&_token=", "{\"type\":\"iframe\",\"link\":\"https://dood.so/e/dd1\"}");
        page("www.2embed.ru/ajax/embed/play?id=m1&_token=", "{\"type\":\"iframe\",\"link\":\"https://mixdrop.co/e/mx2\"}");
        page("www.2embed.ru/ajax/embed/play?id=v1&_token=", "{\"type\":\"iframe\",\"link\":\"https://voe.sx/e/voe1\"}");
        // The expected path is: the embed id moves from /e/ to /d/, the download button's relative
        // href is followed, and the URL inside window.open becomes the final link.
        page("dood.so/d/dd1", "<div class=\"download-content\"><a class=\"btn btn-primary d-flex\" href=\"/download/dd1\">Download</a></div>");
        page("dood.so/download/dd1", "<a onclick=\"window.open('https://abc.dood.video/dd1?token=t1&expiry=1700000000', '_self')\">Go</a>");
        page("voe.sx/e/voe1", "<script>\nlet sources = {\n    \"hls\": \"https://delivery.voe.sx/engine/hls/voe1/1080/master.m3u8\",\n    \"video_height\": 1080\n};</script>");

        search("movie", "tt0111161", 0, 0);
        // Nine links in total. The wait ends as soon as they are all in, plus 300 ms for any
        // extras.
        awaitLinks(9);

        assertEquals(Arrays.asList(
                "FP - Dood https://abc.dood.video/dd1?token=t1&expiry=1700000000",
                "FP - Embedsito https://cdn.fplayer.info/fp42-480.mp4",
                "FP - FMB https://vidsrc.xyz/stream/abc-720",
                "FP - Hydrax https://hydrax.net/hls/7.m3u8",
                "FP - Sbp https://s1.sbcdnvideo.com/hls/sb42/index-v1-a1.m3u8",
                "FP - Sbp https://s1.sbcdnvideo.com/hls/sb42/index-v2-a1.m3u8",
                "FP - Vidembed https://vidembed.cc/hls/42.m3u8",
                "FP - Vidsrc https://cdn.vidsrc.xyz/abc-720.mp4",
                "FP - Voe https://delivery.voe.sx/engine/hls/voe1/1080/master.m3u8"), hosts());
        // Sorted under the list's own lock, so the order of arrival does not matter.
        synchronized (handedOn) {
            Collections.sort(handedOn);
        }
        // Every hand-on is expected with type 6. The one found through the data-hash page is
        // labelled with both host names.
        assertEquals(Arrays.asList("Mixdrop https://mixdrop.co/e/mix42 6", "Mixdrop https://mixdrop.co/e/mx2 6",
                "Vidsrc Mixdrop https://mixdrop.co/e/mx1 6"), handedOn);
        assertEquals(Collections.emptyList(), messages);

        Link vidsrc = link("FP - Vidsrc");
        assertEquals("720p", vidsrc.getQuality());
        assertEquals("https://vidsrc.xyz/", vidsrc.getReferer());
        assertEquals(1.5, vidsrc.getRealSize(), 0);
        assertEquals("https://vidsrc.xyz/", link("FP - FMB").getReferer());
        assertEquals("https://vidembed.cc/", link("FP - Hydrax").getReferer());
        assertEquals("720", link("FP - Sbp").getQuality());
        // The playlist links are expected to have an empty referer, while the 480p redirect link
        // is expected to have none (null), so the two states must stay distinct.
        assertEquals("", link("FP - Sbp").getReferer());
        assertEquals("480p", link("FP - Embedsito").getQuality());
        assertNull(link("FP - Embedsito").getReferer());
        assertEquals("https://dood.so/", link("FP - Dood").getReferer());
        Link voe = link("FP - Voe");
        assertEquals("1080p", voe.getQuality());
        assertEquals(2.2, voe.getRealSize(), 0);
        assertEquals("https://voe.sx/", voe.getReferer());
    }

    @Test
    public void episodeUsesTheTvImdbPage() throws Exception {
        // A tv search uses tv-imdb/{id}-{season}-{episode}, here tt0944947-2-5.
        buttons("fsapi.xyz/tv-imdb/tt0944947-2-5", "https://fsapi.xyz/go/ep", "Hydrax");
        hydrax("fsapi.xyz/go/ep");

        search("tv", "tt0944947", 2, 5);
        awaitLinks(1);

        assertEquals(Collections.singletonList("FP - Hydrax https://hydrax.net/hls/7.m3u8"), hosts());
    }

    @Test
    public void emptyImdbIdMakesNoRequest() throws Exception {
        // The path an empty id would produce is served, so an empty result shows that no request
        // was made, not that one failed.
        buttons("fsapi.xyz/tv-imdb/-2-5", "https://fsapi.xyz/go/ep", "Hydrax");
        hydrax("fsapi.xyz/go/ep");

        search("tv", "", 2, 5);
        idleFor(1500);

        assertEquals(Collections.emptyList(), hosts());
    }

    @Test
    public void onlyButtonsRedirectedToAKnownHostAreFollowed() throws Exception {
        // Four buttons, each ending differently. Only the button whose redirect reaches the known
        // iframe chain is expected to produce a link.
        buttons("fsapi.xyz/movie/tt1", "https://fsapi.xyz/go/ok", "Page", "https://fsapi.xyz/go/rel", "Relative",
                "https://fsapi.xyz/go/other", "Other", "https://fsapi.xyz/go/hx", "Hydrax");
        // Answers with a page instead of a redirect, even though its iframe leads to working
        // sources.
        page("fsapi.xyz/go/ok", "<iframe src=\"https://api.123movie.cc/hydrax.php?id=7\"></iframe>");
        // A relative Location whose path merely names a known host.
        redirect("fsapi.xyz/go/rel", "/vidsrc.me/embed/tt1");
        // An absolute redirect to a host outside the known set, whose page would otherwise lead to
        // sources.
        redirect("fsapi.xyz/go/other", "https://unknown.stub/embed/tt1");
        page("unknown.stub/embed/tt1", "<iframe src=\"https://api.123movie.cc/hydrax.php?id=7\"></iframe>");
        hydrax("fsapi.xyz/go/hx");

        search("movie", "tt1", 0, 0);
        awaitLinks(1);
        // Extra wait after the first link, so any link from the other three buttons would show up
        // before the check.
        idleFor(700);

        assertEquals(Collections.singletonList("FP - Hydrax https://hydrax.net/hls/7.m3u8"), hosts());
    }

    @Test
    public void sbplay2ServerIsReadThroughThePagesSourcesRequest() throws Exception {
        buttons("fsapi.xyz/movie/tt0111161", "https://fsapi.xyz/go/gd", "Gdrive");
        // The server's /e/ embed has no page of its own, so its sources have to come from the
        // request the WebView sees.
        gdriveServers("https://sbplay2.xyz/e/sb2abc");
        page("sbplay2.xyz/sources48/sb2abc", "{\"stream_data\":{\"file\":\"https://sbplay2.xyz/hls/main.m3u8\",\"backup\":\"https://sbplay2.xyz/hls/backup.m3u8\"},\"status_code\":200}");

        search("movie", "tt0111161", 0, 0);
        // Waits for PageLoadTask to attach its WebView to the activity before feeding it requests.
        idleUntil(() -> PageLoadTaskTest.webViewIn(activity) != null);
        WebView webView = PageLoadTaskTest.webViewIn(activity);
        // The first simulated request does not contain "/sources" and is ignored. The second does,
        // and is reported with its referer.
        PageLoadTaskTest.pageRequests(webView, "https://sbplay2.xyz/js/app.js", "https://sbplay2.xyz/e/sb2abc");
        PageLoadTaskTest.pageRequests(webView, "https://sbplay2.xyz/sources48/sb2abc", "https://sbplay2.xyz/e/sb2abc");
        awaitLinks(2);

        // The stream_data file and its backup each become a link, told apart by "main" and
        // "backup" in the host label.
        assertEquals(Arrays.asList("FP - Sbp backup https://sbplay2.xyz/hls/backup.m3u8",
                "FP - Sbp main https://sbplay2.xyz/hls/main.m3u8"), hosts());
        Link main = link("FP - Sbp main");
        assertEquals("720", main.getQuality());
        assertEquals(2.9, main.getRealSize(), 0);
        assertEquals("", main.getReferer());
    }

    @Test
    public void fsapiSourcesAndBackupsBecomeVidcloudLinks() throws Exception {
        // One source and two backups. The backup with an empty file is expected to be skipped,
        // which leaves two links.
        page("vidcloud.stub/ajax/getSources?id=9", "{\"sources\":[{\"file\":\"https://vidcloud.stub/hls/9.m3u8\",\"type\":\"hls\"}],"
                + "\"sourcesBackup\":[{\"file\":\"https://backup.stub/hls/9.m3u8\"},{\"file\":\"\"}],\"track\":[]}");
        Fsapi2 fsapi2 = new Fsapi2(new MovieInfo(), new WeakReference<>(activity));
        fsapi2.setCallback(new CallbackFsapi() {
            public void setLink(Link link) {
                links.add(link);
            }

            public void getfsapilink(String url, String host, int type) {
            }

            public void onMessage(String message) {
            }
        });

        // Called directly with a sources URL and its referer, the pair PageLoadTask would report,
        // so no WebView is involved.
        fsapi2.resolveFsapiSources("https://vidcloud.stub/ajax/getSources?id=9", "https://vidcloud.stub/embed/9");
        awaitLinks(2);

        assertEquals(Arrays.asList("FP - Vidcloud https://backup.stub/hls/9.m3u8", "FP - Vidcloud https://vidcloud.stub/hls/9.m3u8"), hosts());
        // Both links share one label, so link() returns the first to arrive. No page gives a
        // quality or size, yet 1080p and 2.5 are expected.
        assertEquals("1080p", link("FP - Vidcloud").getQuality());
        assertEquals(2.5, link("FP - Vidcloud").getRealSize(), 0);
    }

    @Test
    public void destroyStopsTheChainsStillPending() throws Exception {
        // One button leading to two servers. The first is handed on, which triggers destroy; the
        // second would produce a link if its chain went on.
        buttons("fsapi.xyz/movie/tt0111161", "https://fsapi.xyz/go/2e", "2embed");
        redirect("fsapi.xyz/go/2e", "https://www.2embed.ru/embed/imdb/movie?id=tt0111161");
        page("www.2embed.ru/embed/imdb/movie?id=tt0111161", "<a class=\"dropdown-item item-server\" data-id=\"m1\">Mixdrop</a>"
                + "<a class=\"dropdown-item item-server\" data-id=\"v1\">Voe</a>");
        page("www.2embed.ru/ajax/embed/play?id=m1&_token=", "{\"link\":\"https://mixdrop.co/e/mx2\"}");
        page("www.2embed.ru/ajax/embed/play?id=v1&_token=", "{\"link\":\"https://voe.sx/e/voe1\"}");
        page("voe.sx/e/voe1", "let sources = {\n \"hls\": \"https://delivery.voe.sx/voe1/master.m3u8\",");
        destroyOnHandOn = true;

        search("movie", "tt0111161", 0, 0);
        // Waits for the hand-on that destroys the provider, then a full second for anything still
        // in flight.
        idleUntil(() -> !handedOn.isEmpty());
        idleFor(1000);

        // Exactly one hand-on and no links: destroy must stop the second server's chain even
        // though its pages are served.
        assertEquals(1, handedOn.size());
        assertEquals(Collections.emptyList(), hosts());
    }
}
