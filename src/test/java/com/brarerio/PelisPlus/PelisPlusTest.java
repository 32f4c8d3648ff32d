/*
 * Drives PelisPlus against pages written into the SiteTest folder and checks which links it
 * reports. pelisPlus() builds a MovieInfo with year 2022 and collects links into the shared list;
 * results() writes a search or season listing. The tests expect the search URL keyword=Tren Bala
 * for the title Bullet Train, so that page is written under exactly that path. Together they
 * expect the provider to choose the exact matching result, follow every player on a movie page,
 * walk a season listing to the requested episode, and report nothing when the title is absent or
 * destroy comes first.
 */
package com.brarerio.PelisPlus;

import static org.junit.Assert.assertEquals;

import com.brarerio.SiteTest;
import com.brarerio.model.Link;
import com.brarerio.moviesfive.MovieInfo;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PelisPlusTest extends SiteTest {

    /**
     * Each call makes a fresh provider. links::add fits because setCallback takes a single-method
     * listener.
     */
    private PelisPlus pelisPlus(String title, String type, int season, int episode) {
        MovieInfo movieInfo = new MovieInfo();
        movieInfo.setTitle(title);
        movieInfo.setYear("2022");
        movieInfo.setmType(type);
        movieInfo.setSeason(season);
        movieInfo.setEpisode(episode);
        PelisPlus pelisPlus = new PelisPlus(movieInfo, new WeakReference<>(activity));
        pelisPlus.setCallback(links::add);
        return pelisPlus;
    }

    /**
     * Arguments come in pairs, href then visible name: results("/a", "A", "/b", "B") gives two
     * list items. An odd count throws ArrayIndexOutOfBoundsException on the last pair.
     */
    private static String results(String... hrefAndName) {
        StringBuilder html = new StringBuilder("<ul class=\"listing items lists\">");
        for (int i = 0; i < hrefAndName.length; i += 2) {
            html.append("<li class=\"video-block\"><a href=\"").append(hrefAndName[i]).append("\"><div class=\"picture\"></div>")
                    .append("<div class=\"name\">").append(hrefAndName[i + 1]).append("</div></a></li>\n");
        }
        return html + "</ul>";
    }

    @Test
    public void movieReportsTheLinksOfItsPlayers() throws Exception {
        // Only /pelicula/tren-bala has a page, so each expected link shows the provider chose the
        // "Tren-Bala" entry over the first-listed "Tren Bala 2".
        page("pelisplay.cc/search.html?keyword=Tren Bala", results("/pelicula/tren-bala-2", "Tren Bala 2", "/pelicula/tren-bala", "Tren-Bala"));
        // Three players covering the ways data-video appears: an absolute URL, a protocol-relative
        // one starting with //, and one on the same site.
        page("pelisplay.cc/pelicula/tren-bala", "<ul class=\"list-server-items\">"
                + "<li role=\"presentation\" data-video=\"https://fembed-hd.com/v/fe1\">Fembed</li>"
                + "<li role=\"presentation\" data-video=\"//fplayer.info/v/fp1\">Fplayer</li>"
                + "<li role=\"presentation\" data-video=\"https://pelisplay.cc/play?id=p1\">Pelisplay</li></ul>");
        // Each player's /v/ id is expected to become an /api/source/ request on its own host; for
        // example, .../v/fe1 leads to .../api/source/fe1, which answers with two files.
        page("fembed-hd.com/api/source/fe1", "{\"success\":true,\"data\":[{\"file\":\"https://fvs.stub/fe1-480.mp4\",\"label\":\"480p\",\"type\":\"mp4\"},"
                + "{\"file\":\"https://fvs.stub/fe1-720.mp4\",\"label\":\"720p\",\"type\":\"mp4\"}]}");
        // The label is empty, yet 720p is expected for this link, so the provider must supply a
        // quality of its own when the label is blank.
        page("fplayer.info/api/source/fp1", "{\"success\":true,\"data\":[{\"file\":\"https://fvs.stub/fp1.mp4\",\"label\":\"\"}]}");
        // This same-site player has no api; its file is expected to come from the sources list
        // inside its script.
        page("pelisplay.cc/play?id=p1", "<script>playerInstance.setup({\nsources:[{file: 'https://pelisplay.cc/hls/p1/playlist.m3u8',type:'hls'}],\n});</script>");

        pelisPlus("Bullet Train", "movie", 0, 0).searchLink();
        // Four links are expected: two from the first player and one from each of the other two.
        awaitLinks(4);

        assertEquals(Arrays.asList("PelisPlus - Fembed https://fvs.stub/fe1-480.mp4", "PelisPlus - Fembed https://fvs.stub/fe1-720.mp4",
                "PelisPlus - Fplayer https://fvs.stub/fp1.mp4", "PelisPlus - Pelisplay https://pelisplay.cc/hls/p1/playlist.m3u8"), hosts());
        // The api players are expected to carry their host's root as referer, while the same-site
        // player carries its full play page URL.
        assertEquals("https://fembed-hd.com/", link("PelisPlus - Fembed").getReferer());
        // link() returns the first match in arrival order, so expecting 480p here means the two
        // files are reported in the JSON's order.
        assertEquals("480p", link("PelisPlus - Fembed").getQuality());
        assertEquals("720p", link("PelisPlus - Fplayer").getQuality());
        assertEquals("https://fplayer.info/", link("PelisPlus - Fplayer").getReferer());
        Link play = link("PelisPlus - Pelisplay");
        assertEquals("https://pelisplay.cc/play?id=p1", play.getReferer());
        // No page served here gives a size, so this exact value has to come from the provider
        // itself.
        assertEquals(3.2, play.getRealSize(), 0);
    }

    @Test
    public void seriesFollowsTheSeasonListingToTheEpisode() throws Exception {
        // The search leads to the season page, which is itself a results listing of episodes.
        page("pelisplay.cc/search.html?keyword=Loki", results("/serie/loki-temporada-2", "Loki Temporada 2"));
        // Episode 12 is listed before episode 2, and its name also starts with "Capítulo" followed
        // by 2, so a prefix match would pick the wrong one. Only episode 2 is expected.
        page("pelisplay.cc/serie/loki-temporada-2", results("/ver/loki-temporada-2-capitulo-12", "Loki Temporada 2 Capítulo 12",
                "/ver/loki-temporada-2-capitulo-2", "Loki Temporada 2 Capítulo 2"));
        page("pelisplay.cc/ver/loki-temporada-2-capitulo-12", "<li role=\"presentation\" data-video=\"https://pelisplay.cc/play?id=e12\"></li>");
        page("pelisplay.cc/ver/loki-temporada-2-capitulo-2", "<li role=\"presentation\" data-video=\"https://pelisplay.cc/play?id=e2\"></li>");
        page("pelisplay.cc/play?id=e12", "sources:[{file:'https://pelisplay.cc/hls/e12.m3u8'}]");
        page("pelisplay.cc/play?id=e2", "sources:[{file:'https://pelisplay.cc/hls/e2.m3u8'}]");

        pelisPlus("Loki", "tv", 2, 2).searchLink();
        awaitLinks(1);

        // A singleton list shows that episode 12 was not followed as well.
        assertEquals(Collections.singletonList("PelisPlus - Pelisplay https://pelisplay.cc/hls/e2.m3u8"), hosts());
    }

    @Test
    public void searchWithoutThatTitleReportsNothing() throws Exception {
        // Only the sequel is listed, and its pages are served, so an empty result shows the
        // provider rejects a near match rather than failing to reach it.
        page("pelisplay.cc/search.html?keyword=Tren Bala", results("/pelicula/tren-bala-2", "Tren Bala 2"));
        page("pelisplay.cc/pelicula/tren-bala-2", "<li role=\"presentation\" data-video=\"https://pelisplay.cc/play?id=p2\"></li>");
        page("pelisplay.cc/play?id=p2", "sources:[{file:'https://pelisplay.cc/hls/p2.m3u8'}]");

        pelisPlus("Bullet Train", "movie", 0, 0).searchLink();
        // There is no link count to wait for, so the test idles a fixed 1.5 s and then checks that
        // nothing arrived.
        idleFor(1500);

        assertEquals(Collections.emptyList(), hosts());
    }

    @Test
    public void destroyWhileTheSearchIsPendingReportsNothing() throws Exception {
        page("pelisplay.cc/search.html?keyword=Loki", results("/serie/loki-temporada-2", "Loki Temporada 2"));
        page("pelisplay.cc/serie/loki-temporada-2", results("/ver/loki-temporada-2-capitulo-2", "Loki Temporada 2 Capítulo 2"));
        page("pelisplay.cc/ver/loki-temporada-2-capitulo-2", "<li role=\"presentation\" data-video=\"https://pelisplay.cc/play?id=e2\"></li>");
        page("pelisplay.cc/play?id=e2", "sources:[{file:'https://pelisplay.cc/hls/e2.m3u8'}]");

        PelisPlus pelisPlus = pelisPlus("Loki", "tv", 2, 2);
        pelisPlus.searchLink();
        // Called right after searchLink returns and before the looper is idled, so every later
        // step of the chain is still pending.
        pelisPlus.destroy();
        idleFor(1500);

        assertEquals(Collections.emptyList(), hosts());
    }
}
