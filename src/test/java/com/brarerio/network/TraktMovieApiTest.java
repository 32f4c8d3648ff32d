/*
 * Checks what request each TraktMovieApi call sends and what it emits, against a MockWebServer
 * that the JUnit rule starts before each test and shuts down after it. Every test queues one
 * canned response and takes the call's first value or its error. It then reads the recorded
 * request back to check its method, body and headers.
 */
package com.brarerio.network;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;

public class TraktMovieApiTest {

    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * Resolves path against the server's host and random port, so expected URLs are built through
     * here too instead of being written out.
     */
    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void redirectIsNotFollowedAndItsLocationIsRead() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", url("/target")));

        // blockingFirst waits for the first value, so the 302 response itself must be emitted
        // rather than followed or turned into an error.
        Response response = TraktMovieApi.getRedirectWithReferer(url("/src/h1"), "https://v2.vidsrc.me/loc/h1").blockingFirst();

        assertEquals(302, response.code());
        assertEquals(url("/target"), response.header("Location"));
        // A single request in all shows that /target was never fetched.
        assertEquals(1, server.getRequestCount());
        assertEquals("https://v2.vidsrc.me/loc/h1", server.takeRequest().getHeader("Referer"));
    }

    @Test
    public void apiSourceIsPostedAndItsJsonParsed() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":[{\"file\":\"https://cdn/1.mp4\",\"label\":\"720p\"}]}"));

        JsonElement json = TraktMovieApi.FembedVidsrc(url("/api/source/abc"), "https://vidsrc.xyz/v/abc").blockingFirst();

        assertEquals("720p", json.getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("label").getAsString());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // A POST with nothing in it: the recorded body is zero bytes.
        assertEquals(0, request.getBodySize());
        assertEquals("https://vidsrc.xyz/v/abc", request.getHeader("Referer"));
    }

    @Test
    public void givenHeadersAreSent() throws Exception {
        server.enqueue(new MockResponse().setBody("#EXTM3U"));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://sbplay2.xyz/");
        headers.put("watchsb", "streamsb");

        assertEquals("#EXTM3U", TraktMovieApi.sbplayLink(url("/hls/master.m3u8"), headers).blockingFirst());

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("https://sbplay2.xyz/", request.getHeader("Referer"));
        assertEquals("streamsb", request.getHeader("watchsb"));
    }

    @Test
    public void aPageThatIsNotFoundIsAnError() {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not here"));

        // awaitDone blocks for up to 5 seconds; a 404 must end the stream with an IOException and
        // no value, so the "not here" body is never emitted.
        TraktMovieApi.getHtmlNoEncode(url("/movie/tt0")).test()
                .awaitDone(5, TimeUnit.SECONDS)
                .assertNoValues()
                .assertError(IOException.class);
    }
}
