/*
 * Drives Watchseries against served pages and checks the links it reports through links::add, a
 * callback the helper passes in with a base URL and the "WS - " label prefix. Each test serves a
 * page and starts either a search or a stream lookup. It then waits for a set number of links and
 * compares hosts() and one link's fields.
 */
package com.brarerio.solarmovie;

import static org.junit.Assert.assertEquals;

import com.brarerio.SiteTest;
import com.brarerio.commons.TinDB;
import com.brarerio.commons.Utils;
import com.brarerio.model.Link;
import com.brarerio.moviesfive.MovieInfo;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class WatchseriesTest extends SiteTest {

    private Watchseries watchseries(String title, String type, int season, int episode) {
        MovieInfo movieInfo = new MovieInfo();
        movieInfo.setTitle(title);
        movieInfo.setmType(type);
        movieInfo.setSeason(season);
        movieInfo.setEpisode(episode);
        return new Watchseries(movieInfo, new WeakReference<>(activity), links::add, "https://watchseries.stub/", "WS - ");
    }

    @Test
    public void movieReportsTheEmbedHostsOfItsPage() throws Exception {
        // The served path shows the slug the search must build: "Law & Order: SVU" becomes
        // "law--order-svu", where the dropped "&" leaves two hyphens, and a movie asks for ep=0.
        page("watchseries.stub/law--order-svu/watching.html?ep=0",
                "<div class=\"les-content\"><a player-data=\"//membed.net/streaming.php?id=m1\" title=\"Server\">1</a></div>"
                        + "<div class=\"les-content\"><a player-data=\"https://mixdrop.co/f/mx1\" title=\"Mixdrop\">2</a></div>"
                        + "<div class=\"les-content\"><a player-data=\"https://embedsito.com/v/e1\" title=\"Fembed\">3</a></div>"
                        + "<div class=\"les-content\"><a player-data=\"https://membed.net/embed/x1\" title=\"Other\">4</a></div>"
                        + "<div class=\"les-content\"><a title=\"Soon\">5</a></div>");

        watchseries("Law & Order: SVU", "movie", 0, 0).SearchLink();
        awaitLinks(3);

        // Only three links arrive. The protocol-relative //membed.net URL gains https:, the
        // embedsito host is reported as fembed.com, and a membed.net/embed/ URL is labelled Fembed
        // whatever its title. Neither the Mixdrop entry nor the anchor without player-data is
        // reported.
        assertEquals(Arrays.asList("WS - Fembed https://fembed.com/v/e1", "WS - Fembed https://membed.net/embed/x1",
                "WS - Server https://membed.net/streaming.php?id=m1"), hosts());
        Link link = link("WS - Server");
        assertEquals("720p", link.getQuality());
        assertEquals(3.4, link.getRealSize(), 0);
    }

    @Test
    public void episodeReportsThatEpisodesButtonsFromEveryServer() throws Exception {
        // Season 2 goes into the slug and episode 5 into the query. Of every server's buttons only
        // those whose episode-data is exactly 5 count, so "15" and "4" give nothing, and
        // fcdn.stream is reported as fembed.com.
        page("watchseries.stub/the-office-season-2/watching.html?ep=5",
                "<div class=\"le-server\"><div class=\"les-title\">Server 1</div>"
                        + "<a class=\"btn-eps\" episode-data=\"4\" player-data=\"https://membed.net/streaming.php?id=e4\">4</a>"
                        + "<a class=\"btn-eps\" episode-data=\"5\" player-data=\"https://membed.net/streaming.php?id=e5\">5</a></div>"
                        + "<div class=\"le-server\"><div class=\"les-title\">Server 2</div>"
                        + "<a class=\"btn-eps\" episode-data=\"15\" player-data=\"//fcdn.stream/v/f15\">15</a>"
                        + "<a class=\"btn-eps\" episode-data=\"5\" player-data=\"//fcdn.stream/v/f5\">5</a></div>");

        watchseries("The Office", "tv", 2, 5).SearchLink();
        awaitLinks(2);

        assertEquals(Arrays.asList("WS - Fembed https://fembed.com/v/f5", "WS - Server https://membed.net/streaming.php?id=e5"), hosts());
    }

    @Test
    public void sbplay2LinkReportsEachStreamLineWithTheProvidersReferer() throws Exception {
        TinDB tinDB = new TinDB(activity);
        // The sbplay provider settings are stored as JSON under this key and read back through
        // Utils.providerModel; their referer must be carried on each reported link.
        tinDB.putString("sbplay", "{\"domain\":\"https://sbplay2.xyz\",\"referer\":\"https://sbplay2.stub/\"}");
        page("sbplay2.xyz/hls/main.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n"
                + "https://cdn.sbplay2.xyz/hls/x/index-v1-a1.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1600000\n"
                + "https://cdn.sbplay2.xyz/hls/x/index-v2-a1.m3u8?t=1\n");

        watchseries("Loki", "tv", 1, 1).sbplay2Link(Utils.providerModel(tinDB, "sbplay"), JsonParser.parseString(
                "{\"stream_data\":{\"file\":\"https://sbplay2.xyz/hls/main.m3u8\",\"backup\":\"https://sbplay2.xyz/hls/gone.m3u8\"}}"));
        awaitLinks(3);

        // a stream whose request fails is reported as it is
        assertEquals(Arrays.asList("Wed - Sbp backup https://sbplay2.xyz/hls/gone.m3u8",
                "Wed - Sbp main https://cdn.sbplay2.xyz/hls/x/index-v1-a1.m3u8",
                "Wed - Sbp main https://cdn.sbplay2.xyz/hls/x/index-v2-a1.m3u8?t=1"), hosts());
        // These labels start with "Wed - ", not the "WS - " prefix given to this Watchseries.
        // main.m3u8 is fetched and each of its two stream lines is reported, while the backup URL
        // is never served.
        Link main = link("Wed - Sbp main");
        assertEquals("https://sbplay2.stub/", main.getReferer());
        assertEquals(3.1, main.getRealSize(), 0);
    }

    @Test
    public void destroyWhileTheSearchIsPendingReportsNothing() throws Exception {
        // destroy() is called right after SearchLink() returns, and nothing may be reported even
        // after idleFor(1000).
        page("watchseries.stub/the-matrix/watching.html?ep=0",
                "<div class=\"les-content\"><a player-data=\"//membed.net/streaming.php?id=m1\">1</a></div>");

        Watchseries watchseries = watchseries("The Matrix", "movie", 0, 0);
        watchseries.SearchLink();
        watchseries.destroy();
        idleFor(1000);

        assertEquals(Collections.emptyList(), hosts());
    }
}
