/*
 * Checks TrailersTwo's search: each result anchor on the served search page becomes one link, and
 * calling destroy() before the search answers leaves nothing reported. The helper sets only the
 * title, wires links::add as the callback and starts the search.
 */
package com.brarerio.trailerstwo;

import static org.junit.Assert.assertEquals;

import com.brarerio.SiteTest;
import com.brarerio.model.Link;
import com.brarerio.moviesfive.MovieInfo;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TrailersTwoTest extends SiteTest {

    private TrailersTwo search(String title) {
        MovieInfo movieInfo = new MovieInfo();
        movieInfo.setTitle(title);
        TrailersTwo trailersTwo = new TrailersTwo(movieInfo, new WeakReference<>(activity));
        trailersTwo.setcallback(links::add);
        trailersTwo.setSearchLink();
        return trailersTwo;
    }

    @Test
    public void reportsOneLinkPerResult() throws Exception {
        page("trailers.to/en/popular/movies-tvshows-collections?q=Oceans+Eleven",
                "<div class=col-lg-8><a href=\"/movie/1/oceans-eleven\">Ocean's Eleven</a></div>"
                        + "<div class=col-lg-8><a href=\"/movie/2/oceans-twelve\">Ocean's Twelve</a></div>");
        search("Ocean's Eleven");
        awaitLinks(2);

        assertEquals(Arrays.asList("T2 -  https://trailers.to/movie/1/oceans-eleven",
                "T2 -  https://trailers.to/movie/2/oceans-twelve"), hosts());
        Link link = link("T2 - ");
        assertEquals("1080p", link.getQuality());
        assertEquals(3.3, link.getRealSize(), 0);
    }

    @Test
    public void destroyWhileTheSearchIsPendingReportsNothing() throws Exception {
        page("trailers.to/en/popular/movies-tvshows-collections?q=Heat", "<div class=col-lg-8><a href=\"/movie/3/heat\">Heat</a></div>");

        // The search reports on the io thread, so it is held there until destroy() has run, as a
        // slow site would hold it; else a fast answer could be reported before destroy() is called.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            search("Heat").destroy();
            // Runs the queued io work only now, after destroy(). The reset in finally puts the
            // real schedulers back even if a step throws.
            io.triggerActions();
        } finally {
            RxJavaPlugins.reset();
        }
        idleFor(1000);

        assertEquals(Collections.emptyList(), hosts());
    }
}
