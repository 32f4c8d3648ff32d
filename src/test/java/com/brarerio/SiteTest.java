/*
 * The base class for provider tests. Before each test it starts StubSites on a fresh temporary
 * folder and builds a resumed Activity. Tests then write pages with page() and redirect(), start a
 * provider whose callback adds to links, and wait with the idle helpers, which keep running
 * main-looper tasks. hosts() and link() read the collected links for the assertions.
 */
package com.brarerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brarerio.model.Link;
import com.brarerio.stubs.StubSites;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a provider as the app does: a live Activity, the stand-in sites serving the pages a test
 * writes, and the main looper idled while links arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {

    /**
     * A new folder for each test, deleted afterwards, so pages from one test never answer in
     * another.
     */
    @Rule
    public TemporaryFolder sites = new TemporaryFolder();

    protected Activity activity;
    /**
     * Wrapped so that each add and read is locked. Iterating still needs an explicit lock on the
     * list, which link() and hosts() take.
     */
    protected final List<Link> links = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startSites() throws Exception {
        StubSites.start(sites.getRoot());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Writes the page that answers https://{hostAndPath}. */
    protected void page(String hostAndPath, String body) throws Exception {
        // The path is used as given, query included. For example, "pelisplay.cc/play?id=p1"
        // becomes a file named play?id=p1 inside the folder pelisplay.cc.
        File file = new File(sites.getRoot(), hostAndPath);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), body);
    }

    protected void redirect(String hostAndPath, String location) throws Exception {
        // The body is a single Location line holding the target. The tests use it for every hop
        // that should send the client on to another URL.
        page(hostAndPath, "Location: " + location);
    }

    /** Idles the main looper until done holds, for ten seconds at most. */
    protected void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A ten-second cap, so a provider that never reports makes the later assertion fail
        // instead of hanging the test.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle() runs every task already queued on the main looper, such as PageLoadTask's
            // posted reports. The 20 ms sleep then gives other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for count links, then a little longer so that any extra one shows too. */
    protected void awaitLinks(int count) throws InterruptedException {
        idleUntil(() -> links.size() >= count);
        // The extra 300 ms lets any surplus link arrive, so an assertEquals on hosts() catches it.
        idleFor(300);
    }

    protected void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Reuses idleUntil so the looper keeps running during a plain wait.
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    protected Link link(String host) {
        synchronized (links) {
            for (Link link : links) {
                if (host.equals(link.getHost())) {
                    return link;
                }
            }
        }
        // The message lists every host and URL pair that did arrive.
        throw new AssertionError("no link from " + host + " in " + hosts());
    }

    protected List<String> hosts() {
        List<String> hosts = new ArrayList<>();
        synchronized (links) {
            for (Link link : links) {
                // Host and URL are joined by a space and then sorted, so assertions do not depend
                // on arrival order.
                hosts.add(link.getHost() + " " + link.getUrl());
            }
        }
        Collections.sort(hosts);
        return hosts;
    }
}
