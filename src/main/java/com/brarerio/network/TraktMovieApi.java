/*
 * Wraps OkHttp calls as cold RxJava Observables for the providers. Every public method builds a
 * Request: a GET with an optional Referer, a GET with a header map, or a POST with an empty body.
 * It passes that Request to request(), which runs it synchronously on the subscribing thread. A
 * reader then turns the Response into body text, parsed JSON, or the Response itself. The two
 * clients share one connection pool and the same settings; only the redirect helpers use the one
 * that does not follow redirects.
 */
package com.brarerio.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The network layer. Each method returns an Observable that makes its request when subscribed and
 * emits one value; disposing it cancels the request. A page or JSON request that answers with a
 * status other than 2xx emits an error. URLs are used as given.
 */
public class TraktMovieApi {

    private static final OkHttpClient client = new OkHttpClient();
    /**
     * newBuilder() copies the base client, so this one differs only in handing back 3xx answers
     * instead of following them, including http-to-https ones.
     */
    private static final OkHttpClient noRedirects = client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    public static Observable<String> getHtmlNoEncode(String url) {
        return request(client, get(url, null), TraktMovieApi::body);
    }

    public static Observable<String> requestLink(String url, String referer) {
        return request(client, get(url, referer), TraktMovieApi::body);
    }

    /**
     * The header map is read as soon as this method is called, not when the Observable is
     * subscribed.
     */
    public static Observable<String> sbplayLink(String url, Map<String, String> headers) {
        return request(client, withHeaders(url, headers), TraktMovieApi::body);
    }

    public static Observable<JsonElement> getJson(String url) {
        return request(client, get(url, null), TraktMovieApi::json);
    }

    public static Observable<JsonElement> getJsonWithReferer(String url, String referer) {
        return request(client, get(url, referer), TraktMovieApi::json);
    }

    public static Observable<JsonElement> getJsonWithHeaders(String url, Map<String, String> headers) {
        return request(client, withHeaders(url, headers), TraktMovieApi::json);
    }

    /**
     * POSTs an empty body, as the /api/source/ endpoints ask, and parses the answer.
     */
    public static Observable<JsonElement> getFembed(String url) {
        return request(client, post(url, null), TraktMovieApi::json);
    }

    public static Observable<JsonElement> FembedVidsrc(String url, String referer) {
        return request(client, post(url, referer), TraktMovieApi::json);
    }

    /**
     * GETs without following redirects and emits the response itself, so the caller reads its
     * code and Location header. Its body is closed.
     */
    public static Observable<Response> getRedirect(String url) {
        // The Response is not passed through body(), so a 3xx reaches the caller instead of
        // becoming an error. The status code and headers remain readable after request() closes
        // the response.
        return request(noRedirects, get(url, null), response -> response);
    }

    public static Observable<Response> getRedirectWithReferer(String url, String referer) {
        return request(noRedirects, get(url, referer), response -> response);
    }

    /**
     * A null referer sends no Referer header. An empty string still sends one, with an empty
     * value.
     */
    private static Request get(String url, String referer) {
        Request.Builder builder = new Request.Builder().url(url);
        if (referer != null) {
            builder.header("Referer", referer);
        }
        return builder.build();
    }

    private static Request post(String url, String referer) {
        // Built from get() so that both share the Referer rule. OkHttp requires a body for POST,
        // so a zero-length one is attached.
        return get(url, referer).newBuilder().post(RequestBody.create(new byte[0])).build();
    }

    /**
     * Each entry is applied with header(), which replaces any earlier value under the same name. A
     * null map throws NullPointerException here, before any Observable exists.
     */
    private static Request withHeaders(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    private static String body(Response response) throws IOException {
        // A status outside 2xx becomes an IOException naming the code and URL, which request()
        // then delivers as onError.
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " for " + response.request().url());
        }
        return response.body().string();
    }

    private static JsonElement json(Response response) throws IOException {
        return JsonParser.parseString(body(response));
    }

    private static <T> Observable<T> request(OkHttpClient httpClient, Request request, Function<Response, T> read) {
        // Nothing runs until subscription, and each subscriber makes its own call.
        return Observable.create(emitter -> {
            Call call = httpClient.newCall(request);
            // Disposing the subscription cancels the call, which makes execute() throw. tryOnError
            // then drops that error instead of passing it to RxJava's global error handler,
            // because the emitter is already disposed.
            emitter.setCancellable(call::cancel);
            // execute() blocks, so the request runs on the subscribing thread. Try-with-resources
            // closes the response after the reader has used it, including when the reader throws.
            try (Response response = call.execute()) {
                emitter.onNext(read.apply(response));
                emitter.onComplete();
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        });
    }
}
