/*
 * Fsapi2 reports through this interface. A caller must implement all three methods even when, as
 * in Fsapi2Test, some of them do nothing.
 */
package com.brarerio.fsapi;

import com.brarerio.model.Link;

/**
 * Receives what Fsapi2 finds: each link, each url it hands on for the app to resolve (a Mixdrop
 * embed, with its host label and type), and a message when the fsapi page could not be read.
 */
public interface CallbackFsapi {
    void setLink(Link link);

    void getfsapilink(String url, String host, int type);

    void onMessage(String message);
}
