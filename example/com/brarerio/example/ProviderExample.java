/*
 * Runs one provider end to end under Robolectric and prints everything it reports. run() reads -D
 * properties into a MovieInfo, builds the chosen provider with a weak reference to a live
 * Activity, wires its callbacks to print(), and starts its search. It then idles the main looper
 * until three seconds pass with no printed line, calls that provider's destroy, and prints DONE.
 * print() is the only place that resets lastNews, so every callback line keeps the run going.
 */
package com.brarerio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brarerio.PelisPlus.PelisPlus;
import com.brarerio.fsapi.CallbackFsapi;
import com.brarerio.fsapi.Fsapi2;
import com.brarerio.model.Link;
import com.brarerio.moviesfive.MovieInfo;
import com.brarerio.solarmovie.Watchseries;
import com.brarerio.stubs.StubSites;
import com.brarerio.trailerstwo.TrailersTwo;

import java.io.File;
import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the app's part for one provider, under Robolectric: an Activity, a MovieInfo from the -D
 * properties, a callback that prints what the provider reports, the search, and destroy() once a
 * few seconds pass with nothing new. The README gives the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderExample {

    /**
     * Written by print() and read by the polling loop in run(); volatile so that a write made on a
     * callback's thread is seen by the loop.
     */
    private volatile long lastNews = System.currentTimeMillis();

    /**
     * Every line both prints and pushes back the idle deadline in run(), so any output extends the
     * wait by another three seconds.
     */
    private synchronized void print(String line) {
        System.out.println(line);
        lastNews = System.currentTimeMillis();
    }

    /**
     * Prints one line per link: LINK host | quality | size n | url | referer r. The size is a
     * double, so it shows as 0.0 when the provider never set it.
     */
    private void printLink(Link link) {
        print("LINK " + link.getHost() + " | " + link.getQuality() + " | size " + link.getRealSize() + " | "
                + link.getUrl() + " | referer " + link.getReferer());
    }

    @Test
    public void run() throws Exception {
        // With -Dsites, StubSites is started on that folder, as SiteTest does with its temporary
        // folder. Without it, nothing is started here.
        if (System.getProperty("sites") != null) {
            StubSites.start(new File(System.getProperty("sites")));
        }
        // setup() takes the Activity through create, start and resume. PageLoadTask.prepare gives
        // up when its Activity is finishing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeakReference<Activity> activityReference = new WeakReference<>(activity);
        MovieInfo movieInfo = new MovieInfo();
        // A missing property becomes an empty string, type defaults to "movie", and season and
        // episode default to 0. A non-numeric season or episode makes parseInt throw
        // NumberFormatException before any provider starts.
        movieInfo.setTitle(System.getProperty("title", ""));
        movieInfo.setYear(System.getProperty("year", ""));
        movieInfo.setmType(System.getProperty("type", "movie"));
        movieInfo.setSeason(Integer.parseInt(System.getProperty("season", "0")));
        movieInfo.setEpisode(Integer.parseInt(System.getProperty("episode", "0")));
        movieInfo.setImdbId(System.getProperty("imdb", ""));

        Runnable destroy;
        // Each case builds a provider, attaches printing callbacks, starts its search and keeps
        // its destroy method for after the wait. A missing or unknown provider ends the test with
        // IllegalArgumentException naming the accepted values.
        switch (System.getProperty("provider", "")) {
            case "fsapi":
                Fsapi2 fsapi2 = new Fsapi2(movieInfo, activityReference);
                fsapi2.setCallback(new CallbackFsapi() {
                    @Override
                    public void setLink(Link link) {
                        printLink(link);
                    }

                    @Override
                    public void getfsapilink(String url, String host, int type) {
                        print("HANDED ON " + host + " | " + url + " | type " + type);
                    }

                    @Override
                    public void onMessage(String message) {
                        print("MESSAGE " + message);
                    }
                });
                fsapi2.SearchFsapi();
                destroy = fsapi2::destroy;
                break;
            case "watchseries":
                // This provider takes its callback in the constructor, together with -Dsite (null
                // when unset) and -Dlabel (empty by default).
                Watchseries watchseries = new Watchseries(movieInfo, activityReference, this::printLink,
                        System.getProperty("site"), System.getProperty("label", ""));
                watchseries.SearchLink();
                destroy = watchseries::destroy;
                break;
            case "pelisplus":
                PelisPlus pelisPlus = new PelisPlus(movieInfo, activityReference);
                pelisPlus.setCallback(this::printLink);
                pelisPlus.searchLink();
                destroy = pelisPlus::destroy;
                break;
            case "trailers":
                TrailersTwo trailersTwo = new TrailersTwo(movieInfo, activityReference);
                trailersTwo.setcallback(this::printLink);
                trailersTwo.setSearchLink();
                destroy = trailersTwo::destroy;
                break;
            default:
                throw new IllegalArgumentException("-Dprovider=fsapi|watchseries|pelisplus|trailers");
        }
        // Reset once the search has started, so the three-second window is counted from here and
        // not from when the field was created.
        lastNews = System.currentTimeMillis();
        // The loop ends only after 3000 ms with no print(). Each pass runs the tasks queued on the
        // main looper, such as results PageLoadTask posts from a WebView thread, then sleeps 50
        // ms. A provider that keeps printing keeps the loop alive with no upper limit.
        while (System.currentTimeMillis() - lastNews < 3000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        destroy.run();
        print("DONE");
    }
}
