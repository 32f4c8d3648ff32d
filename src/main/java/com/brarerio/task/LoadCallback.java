/*
 * A single-method listener. PageLoadTask calls it on the main thread, at most once per task.
 */
package com.brarerio.task;

/**
 * Receives the request a page made for its sources, with that request's Referer.
 */
public interface LoadCallback {
    void onResult(String url, String header);
}
